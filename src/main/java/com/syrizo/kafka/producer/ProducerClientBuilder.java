/*
 * Collects Kafka producer settings as strings through chainable setters and turns them into a
 * ProducerClient. The constructor seeds bootstrap servers, acks=all and String serializers, and
 * setters called later can overwrite any key, these included. build clones the props field, lays
 * the collected settings over it and passes the result to ProducerClient's Properties constructor,
 * which checks bootstrap.servers.
 */
package com.syrizo.kafka.producer;

import com.syrizo.kafka.exception.KafkaClientException;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * <p> producer client builder
 *
 * @Package: com.syrizo.kafka.producer
 * @ClassName: ProducerClientBuilder
 */
public class ProducerClientBuilder<K, V> {
    /**
     * Every build copies these settings into a Properties object of its own, which the built
     * client keeps, so a later build does not change clients built earlier.
     */
    private Map<String, String> propsTemplate = new HashMap<>();
    /**
     * Base layer for build, and empty as the constructor leaves it. Entries put here by code in
     * this package are copied first, then replaced by any setting with the same key.
     */
    Properties props;

    public ProducerClientBuilder(String bootstrapServers) {
        this.props = new Properties();
        this.bootstrapServers(bootstrapServers);
        this.acks("all");
        this.keySerializer("org.apache.kafka.common.serialization.StringSerializer");
        this.valueSerializer("org.apache.kafka.common.serialization.StringSerializer");

    }

    public ProducerClientBuilder() {
        // The no-argument constructor always throws, so every builder starts with bootstrap
        // servers.
        throw new KafkaClientException("Please use constructor with args .");
    }

    public ProducerClientBuilder bootstrapServers(String brokers) {
        propsTemplate.put("bootstrap.servers", brokers);
        return this;
    }

    public ProducerClientBuilder acks(String acks) {
        propsTemplate.put("acks", acks);
        return this;
    }

    public ProducerClientBuilder lingerMs(String lingerMs) {
        propsTemplate.put("linger.ms", lingerMs);
        return this;
    }

    public ProducerClientBuilder retries(String retries) {
        propsTemplate.put("retries", retries);
        return this;
    }

    public ProducerClientBuilder batchSize(String batchSize) {
        propsTemplate.put("batch.size", batchSize);
        return this;
    }

    public ProducerClientBuilder bufferMemory(String bufferMemory) {
        propsTemplate.put("buffer.memory", bufferMemory);
        return this;
    }

    public ProducerClientBuilder producerType(String producerType) {
        // producer.type is read only by ProducerClient, which blocks on each send when its value
        // is sync.
        propsTemplate.put("producer.type", producerType);
        return this;
    }

    public ProducerClientBuilder keySerializer(String keySerializer) {
        propsTemplate.put("key.serializer", keySerializer);
        return this;
    }

    public ProducerClientBuilder valueSerializer(String valueSerializer) {
        propsTemplate.put("value.serializer", valueSerializer);
        return this;
    }

    public ProducerClientBuilder requestTimeoutMs(String requestTimeoutMs) {
        propsTemplate.put("request.timeout.ms", requestTimeoutMs);
        return this;
    }

    public ProducerClientBuilder partitionClass(String partitionClass) {
        propsTemplate.put("partitioner.class", partitionClass);
        return this;
    }

    public ProducerClientBuilder compressionType(String compressionType) {
        propsTemplate.put("compression.type", compressionType);
        return this;
    }

    public ProducerClientBuilder interceptorClasses(String interceptorClass) {
        propsTemplate.put("interceptor.classes", interceptorClass);
        return this;
    }

    public ProducerClient<K, V> build() {
        Properties props = (Properties) this.props.clone();
        // Properties rejects null keys and values, as a Hashtable does, so a setter given null
        // makes this step throw. An empty bootstrap.servers instead fails in the ProducerClient
        // constructor with a KafkaClientException.
        props.putAll(propsTemplate);
        return new ProducerClient<K, V>(props);
    }
}
