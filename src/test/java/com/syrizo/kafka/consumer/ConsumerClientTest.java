/*
 * Tests the auto-commit and manual-commit consumer clients against the broker that LocalBroker
 * shares. Messages go in through ProducerClient. Because consume blocks, each consume call runs on
 * its own thread. The main thread waits until the handler has seen the expected records, then
 * calls shutdown and joins the consumer thread. A last test checks that blank servers, group,
 * topic or handler, and the no-argument builder, are refused with KafkaClientException.
 */
package com.syrizo.kafka.consumer;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.kafka.LocalBroker;
import com.syrizo.kafka.exception.KafkaClientException;
import com.syrizo.kafka.producer.ProducerClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.errors.WakeupException;
import org.junit.jupiter.api.Test;

class ConsumerClientTest {
    /**
     * LocalBroker caches the address it returns, so every test instance here talks to the same
     * broker.
     */
    private final String servers = LocalBroker.servers();

    @Test
    void autoCommitConsumerHandsEveryRecordToTheHandlerUntilShutdown() throws Exception {
        // The messages are sent before the consumer exists, so the assertion below holds only if a
        // new group reads messages that were sent before it joined.
        send("auto-commit-job", "a", "b", "c");
        ConsumerClient<String, String> client = new ConsumerClientBuilder<String, String>(servers, "auto-commit-job").buildConsumer();
        // The handler adds on the consumer thread while the main thread polls the size, hence a
        // concurrent list.
        List<Object> handled = new CopyOnWriteArrayList<>();

        Thread thread = new Thread(() -> client.consume("auto-commit-job", record -> handled.add(record.value())));
        thread.start();
        LocalBroker.await(() -> handled.size() == 3);
        // shutdown is called from the main thread. Without it consume would never return and the
        // join would time out.
        client.shutdown();
        thread.join(10_000);

        // The thread must have ended within the 10 second join, which shows that shutdown really
        // ends consume.
        assertFalse(thread.isAlive());
        assertEquals(asList("a", "b", "c"), handled);
    }

    @Test
    void manualCommitConsumerCommitsWhatItsHandlerOrBatchHandlerTook() throws Exception {
        String topic = "manual-commit-job";
        // The builder's second argument is the group, so both manual consumers built from it share
        // one group named after the topic.
        ConsumerClientBuilder<String, String> builder = new ConsumerClientBuilder<>(servers, topic);
        send(topic, "m1", "m2", "m3");
        List<Object> handled = new CopyOnWriteArrayList<>();
        consumeUntil(builder.buildManualCommitConsumer(), topic, record -> handled.add(record.value()), () -> handled.size() == 3);

        // The second consumer of the same group must get only m4 and m5. That shows the first
        // consumer committed m1 to m3 before it was closed.
        send(topic, "m4", "m5");
        List<List<Object>> batches = new CopyOnWriteArrayList<>();
        BatchConsumerRecordHandler<String, String> batchHandler = records -> {
            List<Object> values = new ArrayList<>();
            records.forEach(record -> values.add(record.value()));
            // Polls that return nothing still reach the batch handler here. Skipping them stops
            // the wait below from ending on an empty batch.
            if (!values.isEmpty()) {
                batches.add(values);
            }
        };
        // A BatchConsumerRecordHandler is passed where a ConsumerRecordHandler is expected, so the
        // batch type must extend the single-record type.
        consumeUntil(builder.buildManualCommitConsumer(), topic, batchHandler, () -> !batches.isEmpty());

        assertEquals(asList("m1", "m2", "m3"), handled);
        // Both records must arrive together as a single batch.
        assertEquals(singletonList(asList("m4", "m5")), batches);
    }

    @Test
    void blankServersGroupTopicOrHandlerAndTheNoArgumentBuilderAreRefused() {
        assertThrows(KafkaClientException.class, () -> new ConsumerClient<String, String>("", "group"));
        assertThrows(KafkaClientException.class, () -> new ConsumerClient<String, String>(servers, " "));
        assertThrows(KafkaClientException.class, () -> new ManualCommitConsumerClient<String, String>(null, "group"));
        assertThrows(KafkaClientException.class, () -> new ManualCommitConsumerClient<String, String>(servers, ""));
        assertThrows(KafkaClientException.class, () -> new ConsumerClientBuilder<String, String>(" ", "group").buildConsumer());
        assertThrows(KafkaClientException.class, () -> new ConsumerClientBuilder<String, String>(servers, " ").buildManualCommitConsumer());
        // The no-argument constructor itself throws, so the method reference serves directly as
        // the Executable.
        assertThrows(KafkaClientException.class, ConsumerClientBuilder::new);

        // With valid settings the client is built, and the blank topic and the null handler are
        // refused when consume is called.
        ConsumerClient<String, String> auto = new ConsumerClient<>(servers, "rules");
        assertThrows(KafkaClientException.class, () -> auto.consume(" ", record -> { }));
        auto.close();
        ManualCommitConsumerClient<String, String> manual = new ManualCommitConsumerClient<>(servers, "rules");
        assertThrows(KafkaClientException.class, () -> manual.consume("rules", null));
        manual.close();
    }

    private void send(String topic, String... values) {
        ProducerClient<String, String> producer = new ProducerClient<>(servers);
        for (String value : values) {
            // Every value uses the same key, so Kafka puts them all in one partition. That keeps
            // the order a, b, c that the first test asserts.
            producer.sendMessage(topic, "key", value);
        }
        producer.close();
    }

    /**
     * Runs consume on its own thread until done holds, then shuts it down and closes the client.
     */
    private static void consumeUntil(ManualCommitConsumerClient<String, String> client, String topic,
                                     ConsumerRecordHandler<String, String> handler, BooleanSupplier done) throws Exception {
        Thread thread = new Thread(() -> {
            try {
                // The manual client's consume ends by throwing WakeupException once shutdown is
                // called, so it is caught to let the thread finish quietly.
                client.consume(topic, handler);
            } catch (WakeupException e) {
                // shutdown() ends consume this way
            }
        });
        thread.start();
        LocalBroker.await(done);
        client.shutdown();
        thread.join(10_000);
        assertFalse(thread.isAlive());
        client.close();
    }
}
