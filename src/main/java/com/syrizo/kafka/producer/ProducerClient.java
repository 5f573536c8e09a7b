/*
 * Wraps a Kafka producer whose settings are fixed when it is constructed. Two constructors fill in
 * defaults with String serializers, and the third uses a caller's Properties as given. Each
 * constructor rejects an empty bootstrap.servers before it creates the KafkaProducer. Both
 * sendMessage overloads check the topic, stamp the record with the current time and hand it to
 * send. send either blocks for the broker's answer or sends with a logging callback, depending on
 * producer.type.
 */
package com.syrizo.kafka.producer;

import com.syrizo.kafka.exception.KafkaClientException;

import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Kafka producer client
 *
 * @Package: com.syrizo.kafka.producer
 * @ClassName: ProducerClient
 */
public class ProducerClient<K,V> {
    private static final Logger log = LoggerFactory.getLogger(ProducerClient.class);

    private Properties props;

    private Producer<K,V> producer;

    public ProducerClient(String brokers) {
        props = new Properties();
        if (brokers == null || brokers.trim().length() == 0) {
            throw new KafkaClientException("bootstrap.servers must not be empty");
        }
        props.put("bootstrap.servers", brokers);
        // With acks=all and 3 retries, a send counts as done only when all in-sync replicas have
        // it. Batches hold up to 16384 bytes, and buffer.memory is 33554432 bytes (32 × 1024 ×
        // 1024, or 32 MiB).
        props.put("acks", "all");
        props.put("retries", 3);
        props.put("batch.size", 16384);
        props.put("linger.ms", 1);
        props.put("buffer.memory", 33554432);
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        // Neither defaulting constructor sets producer.type, so clients built this way always send
        // asynchronously.
        producer = new KafkaProducer<>(props);
    }

    public ProducerClient(String brokers, String partitioner) {
        props = new Properties();
        if (brokers == null || brokers.trim().length() == 0) {
            throw new KafkaClientException("bootstrap.servers must not be empty");
        }
        // A null or blank partitioner is skipped, which leaves Kafka's default partitioner in
        // place.
        if (partitioner != null && partitioner.trim().length() > 0){
            props.put("partitioner.class", partitioner);
        }
        props.put("bootstrap.servers", brokers);
        props.put("acks", "all");
        props.put("retries", 3);
        props.put("batch.size", 16384);
        props.put("linger.ms", 1);
        props.put("buffer.memory", 33554432);
        props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        producer = new KafkaProducer<>(props);
    }

    public ProducerClient(Properties props) {
        if (props.getProperty("bootstrap.servers") == null || props.getProperty("bootstrap.servers").trim().length() == 0) {
            throw new KafkaClientException("bootstrap.servers must not be empty");
        }
        // The caller's Properties object is kept by reference, so a later change to its
        // producer.type switches isSync between blocking and callback sends.
        this.props = props;
        producer = new KafkaProducer<>(props);
    }

    public void sendMessage(String topic, K key, V message) {
        if (topic == null || topic.trim().length() == 0) {
            throw new KafkaClientException("topic must not be empty");
        }
        // A null partition lets the configured partitioner choose one from the key.
        ProducerRecord<K, V> kMsg = new ProducerRecord<K, V>(topic, null, System.currentTimeMillis(), key, message);
        send(kMsg);
    }

    public void sendMessage(String topic, V message) {
        if (topic == null || topic.trim().length() == 0) {
            throw new KafkaClientException("topic must not be empty");
        }
        // A random UUID string serves as the key. The cast is unchecked, so this overload fits
        // clients whose key type is String, as with the StringSerializer that the first two
        // constructors configure.
        ProducerRecord<K, V> kMsg = new ProducerRecord<K, V>(topic, null, System.currentTimeMillis(), (K) UUID.randomUUID().toString(), message);
        send(kMsg);
    }

    public void close() {
        if (producer != null) {
            // KafkaProducer.close waits for records already handed over to finish sending, so
            // their callbacks run before it returns.
            producer.close();
        }
    }

    /**
     * A failed or interrupted blocking send, and a failure in handing the record to the producer,
     * reach the caller as a KafkaClientException, with the interrupt flag kept. An asynchronous
     * send's later failure is only logged by its callback.
     */
    private void send(ProducerRecord<K, V> kMsg) {
        try {
            if (isSync()) {
                RecordMetadata metadata = producer.send(kMsg).get();
                log.info("sync send successful,metadata: {} ,message: {} ", metadata, kMsg.toString());
            } else {
                // The callback runs on the producer's I/O thread once the broker answers, so the
                // caller returns as soon as the record is buffered.
                producer.send(kMsg, (metadata, exception) -> {
                    if (exception != null) {
                        log.error(String.format("Exception for sending message %s ", kMsg), exception);
                    } else {
                        log.info("async send successful,message: {},metadata:{} ", kMsg.toString(), metadata);
                    }
                });
            }
        } catch (Exception e) {
            log.error(String.format("Exception for sending message %s ", kMsg), e);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new KafkaClientException(String.format("Exception for sending message %s ", kMsg), e);
        }
    }

    private boolean isSync() {
        // Only the exact string sync turns on blocking sends; a missing or different value means
        // asynchronous sends.
        if ("sync".equals(props.getProperty("producer.type"))) {
            return true;
        }
        return false;
    }
}
