/*
 * Contract for finding the consumer that can replay stored messages for a given Kafka topic.
 */
package com.syrizo.kafka.consumer.registry;

import com.syrizo.kafka.consumer.template.NonSuspendMessageConsumer;

public interface CompensateConsumerRegistry {
    void register(String topic, NonSuspendMessageConsumer consumer);

    NonSuspendMessageConsumer getByTopic(String topic);
}
