/*
 * Immutable holder for consumer settings: Lombok @Data generates a constructor for all six final
 * fields, plus getters, equals, hashCode and toString.
 */
package com.syrizo.kafka.config;

import lombok.Data;

@Data
public class KafkaConsumerConfig {
    private final String servers; // bootstrap.servers
    private final String fetchMinBytes; // fetch.min.bytes
    private final String maxPollRecords; // max.poll.records
    private final String maxPollIntervalMs; // max.poll.interval.ms
    private final String groupId;
    private final boolean consumersEnabled; //是否开启消费者监听
}
