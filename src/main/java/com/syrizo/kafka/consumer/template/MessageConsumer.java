/*
 * Callback contract that handles a single Kafka record delivered from a topic.
 */
package com.syrizo.kafka.consumer.template;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public interface MessageConsumer {
    void consume(final ConsumerRecord consumerRecord);
}
