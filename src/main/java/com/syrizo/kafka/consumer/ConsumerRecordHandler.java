package com.syrizo.kafka.consumer;

import com.syrizo.kafka.exception.KafkaClientException;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * A ConsumerRecord consumer interface.
 */
public interface ConsumerRecordHandler<K,V> {
    /**
     * Consume a ConsumerRecord.
     *
     * @param record One record from Kafka consumer.
     */
    void handle(ConsumerRecord<K, V> record) throws KafkaClientException;
}
