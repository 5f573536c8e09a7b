/*
 * Runs the example context with consumers enabled. Alarms are captured by a primary AlarmManage
 * bean that collects them in a list instead of delivering them. Order messages go out through a
 * sync producer, and the tests poll the record service until a record reaches a final status. The
 * tests cover success and failure records, repeated and blank messages, compensation replay, and
 * the receive-count limit for taking a failed record again. The context, record service and
 * producer are static and shared by all three tests, so each test uses its own message keys.
 */
package com.syrizo.kafka.consumer.template;

import static com.syrizo.kafka.constants.ConsumeStatus.CONSUME_FAILED;
import static com.syrizo.kafka.constants.ConsumeStatus.CONSUME_SUCC;
import static com.syrizo.kafka.example.ExampleApplication.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.syrizo.issue.dto.BaseAlarmDto;
import com.syrizo.issue.manage.AlarmManage;
import com.syrizo.kafka.LocalBroker;
import com.syrizo.kafka.example.ExampleApplication;
import com.syrizo.kafka.example.OrderConsumer;
import com.syrizo.kafka.producer.ProducerClient;
import com.syrizo.kafka.producer.ProducerClientBuilder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The template as Spring joins it for the example's caller, with consumers enabled, and the alarms
 * caught on their way to the alarm server.
 */
class AbstractNonSuspendMessageConsumerTest {
    private static final String TOPIC = OrderConsumer.TOPIC;
    /**
     * Written by whatever thread raises an alarm and read by the polling test thread.
     */
    private static final List<BaseAlarmDto> alarms = new CopyOnWriteArrayList<>();
    private static AnnotationConfigApplicationContext context;
    private static MessageConsumeRecordService records;
    private static ProducerClient<String, String> producer;

    @BeforeAll
    static void startCaller() {
        context = ExampleApplication.context(LocalBroker.servers(), "template-test", true);
        // The bean must be registered before refresh, and setPrimary(true) makes it win injection
        // by type over the AlarmManage found by the scan.
        context.registerBean("recordingAlarmManage", AlarmManage.class, () -> new AlarmManage() {
            @Override
            public void notice(BaseAlarmDto alarm) {
                alarms.add(alarm);
            }
        }, definition -> definition.setPrimary(true));
        // refresh creates the beans, and with consumers enabled it starts consuming the example
        // topic.
        context.refresh();
        records = context.getBean(MessageConsumeRecordService.class);
        producer = new ProducerClientBuilder<String, String>(LocalBroker.servers()).producerType("sync").build();
    }

    @AfterAll
    static void stopCaller() {
        producer.close();
        context.close();
    }

    @Test
    void eachMessageEndsAsARecordAndEachRefusalOrFailureAsAnAlarm() throws Exception {
        // 300 is under OrderConsumer's limit of 1000, so this order succeeds; 5000 is over it, so
        // consume throws "needs approval by hand", which ends up in the failed record's result.
        producer.sendMessage(TOPIC, "good", order("good", 300));
        producer.sendMessage(TOPIC, "bad", order("bad", 5000));
        MsgConsumeRecordDto good = awaitOutcome("good");
        MsgConsumeRecordDto bad = awaitOutcome("bad");

        assertEquals(CONSUME_SUCC.getStatus(), (int) good.getConsumeStatus());
        assertEquals(0, JSON.parseObject(good.getResult()).getIntValue("code"));
        assertEquals(CONSUME_FAILED.getStatus(), (int) bad.getConsumeStatus());
        assertTrue(bad.getResult().contains("needs approval by hand"));
        awaitAlarm("bad");

        // A second message with an already succeeded key raises an alarm instead of a second
        // consumption, and the stored record stays equal field by field.
        producer.sendMessage(TOPIC, "good", order("good", 300));
        awaitAlarm("good");
        assertEquals(good, records.getByTopicAndUnqTag(TOPIC, "good"));

        // An empty content raises an alarm and never creates a record.
        producer.sendMessage(TOPIC, "blank", "");
        awaitAlarm("blank");
        assertNull(records.getByTopicAndUnqTag(TOPIC, "blank"));
    }

    @Test
    void compensationReplaysTheFailedRecordThroughItsConsumer() throws Exception {
        // 2000 exceeds the limit of 1000, so the first consumption fails.
        String content = order("replayed", 2000);
        producer.sendMessage(TOPIC, "replayed", content);
        MsgConsumeRecordDto failed = awaitOutcome("replayed");
        assertEquals(CONSUME_FAILED.getStatus(), (int) failed.getConsumeStatus());

        // byId replays synchronously, so the assertions that follow need no wait.
        context.getBean(MessageCompensateHandler.class).byId(failed.getId());

        assertEquals(CONSUME_SUCC.getStatus(), (int) records.getById(failed.getId()).getConsumeStatus());
        assertTrue(context.getBean(OrderConsumer.class).compensated.contains(content));
    }

    @Test
    void aFailedRecordIsTakenAgainUntilItsReceiptsPassTheLimit() throws Exception {
        // Failed records are inserted before their messages arrive. The one received 8 times is
        // taken again, succeeds and ends at 9. The one already at 9 is refused with an alarm and
        // keeps status failed and count 9.
        long retried = records.insert(failedRecord("retried", 8));
        long exhausted = records.insert(failedRecord("exhausted", 9));
        producer.sendMessage(TOPIC, "retried", order("retried", 300));
        producer.sendMessage(TOPIC, "exhausted", order("exhausted", 300));

        LocalBroker.await(() -> records.getById(retried).getConsumeStatus() == CONSUME_SUCC.getStatus());
        assertEquals(9, (int) records.getById(retried).getRecvCount());
        awaitAlarm("exhausted");
        MsgConsumeRecordDto refused = records.getById(exhausted);
        assertEquals(CONSUME_FAILED.getStatus(), (int) refused.getConsumeStatus());
        assertEquals(9, (int) refused.getRecvCount());
    }

    private static MsgConsumeRecordDto awaitOutcome(String key) throws InterruptedException {
        // consumed is true once a record exists and its status is no longer UNCONSUME, whether it
        // succeeded or failed.
        LocalBroker.await(() -> ExampleApplication.consumed(records, key));
        return records.getByTopicAndUnqTag(TOPIC, key);
    }

    private static void awaitAlarm(String key) throws InterruptedException {
        // The trailing comma keeps a key from matching an alarm for a longer key that begins with
        // it.
        LocalBroker.await(() -> alarms.stream().anyMatch(alarm -> alarm.getContent().contains("key = " + key + ",")));
    }

    private static MsgConsumeRecordDto failedRecord(String key, int recvCount) {
        // No id or content is set; insert assigns the id.
        MsgConsumeRecordDto record = new MsgConsumeRecordDto();
        record.setTopic(TOPIC);
        record.setUnqTag(key);
        record.setConsumeStatus(CONSUME_FAILED.getStatus());
        record.setRecvCount(recvCount);
        return record;
    }
}
