/*
 * Collects Kafka consumer settings as string pairs and turns them into a ConsumerClient or a
 * ManualCommitConsumerClient. The constructor seeds servers, group, String deserializers and
 * earliest offset reset. Each fluent setter overwrites one key in the template map and returns the
 * builder, so a later call for the same key wins. A build method fixes enable.auto.commit for the
 * client kind, copies the template into props and passes props to the client constructor, which
 * rejects a blank server list or group id.
 */
package com.syrizo.kafka.consumer;

import com.syrizo.kafka.exception.KafkaClientException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.common.serialization.StringDeserializer;

public class ConsumerClientBuilder<K,V> {
    /**
     * Settings wait here until a build and are not checked, so a bad value shows up only when
     * KafkaConsumer is created.
     */
    private Map<String, String> propsTemplate = new HashMap<String, String>();
    /**
     * The same Properties object goes to every client this builder creates, and each build writes
     * the template into it again.
     */
    Properties props;
    /**
     * For example, new ConsumerClientBuilder("b1:9092",
     * "g1").maxPollRecords("50").buildManualCommitConsumer() yields seven keys: the five seeded
     * here, max.poll.records=50 and enable.auto.commit=false.
     */
    public ConsumerClientBuilder(String bootstrapServers, String groupId){
        props=new Properties();
        this.bootstrapServers(bootstrapServers);
        this.groupId(groupId);
        this.keyDeserializer(StringDeserializer.class.getName());
        this.valueDeserializer(StringDeserializer.class.getName());
        this.autoOffsetReset("earliest");
    }
    /**
     * Always throws, so every builder starts with servers and a group id.
     */
    public ConsumerClientBuilder(){
        throw new KafkaClientException("Please use constructor with args .");
    }

    public ConsumerClientBuilder bootstrapServers(String brokers){
        propsTemplate.put("bootstrap.servers", brokers);
        return this;
    }
    public ConsumerClientBuilder groupId(String groupId){
        propsTemplate.put("group.id", groupId);
        return this;
    }
    public ConsumerClientBuilder autoOffsetReset(String autoOffsetReset){
        propsTemplate.put("auto.offset.reset", autoOffsetReset); // earliest, latest, none
        return this;
    }

    public ConsumerClientBuilder requestTimeoutMs(String requestTimeoutMs){
        propsTemplate.put("request.timeout.ms", requestTimeoutMs);
        return this;
    }
    public ConsumerClientBuilder receiveBuffer(String receiveBuffer){
        propsTemplate.put("receive.buffer.bytes", receiveBuffer);
        return this;
    }
    public ConsumerClientBuilder keyDeserializer(String keyDeserializer){
        propsTemplate.put("key.deserializer", keyDeserializer);
        return this;
    }
    public ConsumerClientBuilder valueDeserializer(String valueDeserializer){
        propsTemplate.put("value.deserializer", valueDeserializer);
        return this;
    }
    public ConsumerClientBuilder enableAutoCommit(String enableAutoCommit){
        propsTemplate.put("enable.auto.commit", enableAutoCommit);
        return this;
    }
    public ConsumerClientBuilder autoCommitIntervalMs(String autoCommitIntervalMs){
        propsTemplate.put("auto.commit.interval.ms", autoCommitIntervalMs);
        return this;
    }
    public ConsumerClientBuilder fetchMaxWaitMs(String fetchMaxWaitMs){
        propsTemplate.put("fetch.max.wait.ms", fetchMaxWaitMs);
        return this;
    }
    public ConsumerClientBuilder fetchMinBytes(String fetchMinBytes){
        propsTemplate.put("fetch.min.bytes", fetchMinBytes);
        return this;
    }
    public ConsumerClientBuilder fetchMaxBytes(String fetchMaxBytes){
        propsTemplate.put("fetch.max.bytes", fetchMaxBytes);
        return this;
    }
    public ConsumerClientBuilder partitionAssignmentStrategy(String partitionAssignmentStrategy){
        propsTemplate.put("partition.assignment.strategy", partitionAssignmentStrategy);
        return this;
    }

    public ConsumerClientBuilder maxPollRecords(String maxPollRecords){
        propsTemplate.put("max.poll.records", maxPollRecords);
        return this;
    }
    public ConsumerClientBuilder maxPollIntervalMs(String maxPollIntervalMs){
        propsTemplate.put("max.poll.interval.ms", maxPollIntervalMs);
        return this;
    }
    public ConsumerClientBuilder sessionTimeoutMs(String sessionTimeoutMs){
        propsTemplate.put("session.timeout.ms", sessionTimeoutMs);
        return this;
    }
    public ConsumerClientBuilder heartbeatIntervalMs(String heartbeatIntervalMs){
        propsTemplate.put("heartbeat.interval.ms", heartbeatIntervalMs);
        return this;
    }
    /**
     * Replaces any earlier value rather than appending, so several interceptors must be given
     * together as one comma-separated string.
     */
    public ConsumerClientBuilder interceptorClasses(String interceptorClass){
        propsTemplate.put("interceptor.classes", interceptorClass);
        return this;
    }
    public ConsumerClientBuilder maxPartitionFetchBytes(String maxPartitionFetchBytes){
        propsTemplate.put("max.partition.fetch.bytes", maxPartitionFetchBytes);
        return this;
    }
    /**
     * Forces true even after enableAutoCommit was called; for example, after
     * enableAutoCommit("false") the built ConsumerClient still auto-commits.
     */
    public ConsumerClient<K,V> buildConsumer(){
        this.enableAutoCommit("true");
        props.putAll(propsTemplate);
        return new ConsumerClient<K,V>(props);
    }

    /**
     * Forces false, so offsets move only when the client commits them. The flag stays in the
     * template, and a later buildConsumer sets it back to true.
     */
    public ManualCommitConsumerClient<K,V> buildManualCommitConsumer(){
        this.enableAutoCommit("false");
        props.putAll(propsTemplate);
        return new ManualCommitConsumerClient<K,V>(props);
    }
}
