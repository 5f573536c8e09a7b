/*
 * Sends through four producer variants and reads the messages back with a ConsumerClient. This
 * checks that a given key is kept and that each keyless message gets a key of its own. Further
 * tests check that a blank or null server address or topic, and the no-argument builder, are
 * refused. A sync send that fails or is interrupted must surface as KafkaClientException.
 */
package com.syrizo.kafka.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.kafka.LocalBroker;
import com.syrizo.kafka.consumer.ConsumerClient;
import com.syrizo.kafka.exception.KafkaClientException;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class ProducerClientTest {
    @Test
    void sendsKeepTheirKeyOrGiveEachMessageItsOwn() throws Exception {
        String servers = LocalBroker.servers();
        String topic = "producer-job";
        ProducerClient<String, String> sync = new ProducerClientBuilder<String, String>(servers).producerType("sync").build();
        ProducerClient<String, String> async = new ProducerClientBuilder<String, String>(servers).build();
        ProducerClient<String, String> plain = new ProducerClient<>(servers);
        // The partitioner is given by class name; RoundRobinPartitioner is one of Kafka's own.
        ProducerClient<String, String> partitioned = new ProducerClient<>(servers, "org.apache.kafka.clients.producer.RoundRobinPartitioner");
        sync.sendMessage(topic, "key-sync", "sync");
        async.sendMessage(topic, "key-async", "async");
        // Sent without a key. The asserts below expect a non-null key when the message is read,
        // and a different key for each message.
        plain.sendMessage(topic, "no-key-1");
        partitioned.sendMessage(topic, "no-key-2");
        for (ProducerClient<String, String> producer : new ProducerClient[] {sync, async, plain, partitioned}) {
            producer.close();
        }

        // Maps each value to its key. It is filled on the reader thread and read on this one.
        Map<Object, Object> keyByValue = new ConcurrentHashMap<>();
        ConsumerClient<String, String> reader = new ConsumerClient<>(servers, "producer-job-reader");
        Thread thread = new Thread(() -> reader.consume(topic, record -> keyByValue.put(record.value(), record.key())));
        thread.start();
        LocalBroker.await(() -> keyByValue.size() == 4);
        reader.shutdown();
        thread.join(10_000);

        assertEquals("key-sync", keyByValue.get("sync"));
        assertEquals("key-async", keyByValue.get("async"));
        assertNotNull(keyByValue.get("no-key-1"));
        // Two keyless sends through different producers must not share a key.
        assertNotEquals(keyByValue.get("no-key-1"), keyByValue.get("no-key-2"));
    }

    @Test
    void blankServersOrTopicAndTheNoArgumentBuilderAreRefused() {
        assertThrows(KafkaClientException.class, () -> new ProducerClient<String, String>(" "));
        assertThrows(KafkaClientException.class, () -> new ProducerClient<String, String>(null, "partitioner"));
        assertThrows(KafkaClientException.class, () -> new ProducerClientBuilder<String, String>("").build());
        assertThrows(KafkaClientException.class, ProducerClientBuilder::new);

        ProducerClient<String, String> client = new ProducerClient<>(LocalBroker.servers());
        assertThrows(KafkaClientException.class, () -> client.sendMessage(" ", "key", "value"));
        assertThrows(KafkaClientException.class, () -> client.sendMessage(null, "value"));
        client.close();
    }

    @Test
    void aFailedOrInterruptedSyncSendReachesTheCaller() {
        ProducerClient<String, String> sync = new ProducerClientBuilder<String, String>(LocalBroker.servers()).producerType("sync").build();
        // 2 MiB is more than the producer's default max.request.size of 1 MiB, so a sync send of
        // it fails.
        char[] overTheDefaultRequestSize = new char[2 * 1024 * 1024];
        Arrays.fill(overTheDefaultRequestSize, 'x');
        assertThrows(KafkaClientException.class, () -> sync.sendMessage("producer-failures", "key", new String(overTheDefaultRequestSize)));

        // With the interrupt flag already set, the sync send's wait fails at once.
        Thread.currentThread().interrupt();
        assertThrows(KafkaClientException.class, () -> sync.sendMessage("producer-failures", "key", "value"));
        // Thread.interrupted() shows that the flag is still set after the failure, and it clears
        // the flag so later tests on this thread are not affected.
        assertTrue(Thread.interrupted());
        sync.close();
    }
}
