package com.syrizo.kafka.consumer;

import com.syrizo.kafka.exception.KafkaClientException;

import java.util.Collection;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * A ConsumerRecord consumer interface.
 */
public interface BatchConsumerRecordHandler<K,V> extends ConsumerRecordHandler<K,V> {
    /**
     * 不应调用此方法
     */
    default void handle(ConsumerRecord<K, V> record) throws KafkaClientException {
        // ManualCommitConsumerClient checks for this interface and calls batchHandle instead.
        // ConsumerClient always calls handle per record, so there this throws, and the consume
        // loop ends.
        throw new UnsupportedOperationException("不应调用此方法");
    }
    /**
     * Consume a ConsumerRecord.
     *
     * @param records Batch record from Kafka consumer.
     */
    void batchHandle(Collection<ConsumerRecord<K, V>> records) throws KafkaClientException;
}
