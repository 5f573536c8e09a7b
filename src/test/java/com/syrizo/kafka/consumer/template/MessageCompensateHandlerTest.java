/*
 * Builds the example context with consumers disabled. It checks that no consumer thread starts and
 * that MessageCompensateHandler can still replay a failed record through OrderConsumer. It also
 * checks that byId refuses a null, unknown or succeeded id and a topic with no consumer, and that
 * byIds refuses an empty collection. Records are inserted straight into the record service, so no
 * message crosses the broker.
 */
package com.syrizo.kafka.consumer.template;

import static com.syrizo.kafka.constants.ConsumeStatus.CONSUME_FAILED;
import static com.syrizo.kafka.constants.ConsumeStatus.CONSUME_SUCC;
import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.kafka.LocalBroker;
import com.syrizo.kafka.example.ExampleApplication;
import com.syrizo.kafka.example.OrderConsumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The compensation rules, with the example's caller and its consumers disabled.
 */
class MessageCompensateHandlerTest {
    private static long consumerThreadsBefore;
    private static AnnotationConfigApplicationContext context;
    private static MessageConsumeRecordService records;
    private static MessageCompensateHandler handler;

    @BeforeAll
    static void startCaller() {
        // Counted before the context exists, so that the assertion can show that refreshing adds
        // no consumer thread.
        consumerThreadsBefore = consumerThreads();
        context = ExampleApplication.context(LocalBroker.servers(), "compensate-test", false);
        context.refresh();
        records = context.getBean(MessageConsumeRecordService.class);
        handler = context.getBean(MessageCompensateHandler.class);
    }

    @AfterAll
    static void stopCaller() {
        context.close();
    }

    @Test
    void withConsumersDisabledNoThreadStartsYetTheConsumerIsRegisteredForCompensation() {
        assertEquals(consumerThreadsBefore, consumerThreads());
        long id = records.insert(record(OrderConsumer.TOPIC, CONSUME_FAILED.getStatus()));

        // byId hands the stored content "stored content" to OrderConsumer.doCompensate and then
        // marks the record as succeeded.
        handler.byId(id);

        assertEquals(CONSUME_SUCC.getStatus(), (int) records.getById(id).getConsumeStatus());
        assertEquals(singletonList("stored content"), context.getBean(OrderConsumer.class).compensated);
    }

    @Test
    void byIdRefusesWhatCannotBeReplayedAndByIdsAnEmptyCollection() {
        long succeeded = records.insert(record(OrderConsumer.TOPIC, CONSUME_SUCC.getStatus()));
        long unregistered = records.insert(record("topic-without-consumer", CONSUME_FAILED.getStatus()));

        assertThrows(IllegalArgumentException.class, () -> handler.byId(null));
        // InMemoryRecordService numbers ids from 1, so -1 matches no record.
        assertThrows(IllegalArgumentException.class, () -> handler.byId(-1L));
        assertThrows(IllegalArgumentException.class, () -> handler.byId(succeeded));
        // The record exists and has failed, but no consumer is registered for its topic.
        assertThrows(IllegalArgumentException.class, () -> handler.byId(unregistered));
        assertThrows(IllegalArgumentException.class, () -> handler.byIds(emptyList()));
        // The refusal leaves the unregistered record's status unchanged.
        assertEquals(CONSUME_FAILED.getStatus(), (int) records.getById(unregistered).getConsumeStatus());
    }

    private static MsgConsumeRecordDto record(String topic, int consumeStatus) {
        MsgConsumeRecordDto record = new MsgConsumeRecordDto();
        record.setTopic(topic);
        record.setUnqTag("key");
        record.setConsumeStatus(consumeStatus);
        record.setContent("stored content");
        record.setRecvCount(1);
        return record;
    }

    private static long consumerThreads() {
        // The test counts live threads by the name the consumer's thread would carry.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("kafka-consumer-" + OrderConsumer.TOPIC)).count();
    }
}
