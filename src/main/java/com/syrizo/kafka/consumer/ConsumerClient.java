/*
 * Wraps one KafkaConsumer, built either from a broker list and group id or from a prepared
 * Properties object; both constructors reject blank servers or group ids. consume subscribes to a
 * single topic and loops forever, passing each polled record to the handler one at a time. The
 * loop ends only through an exception, for example the one a blocked poll raises after shutdown
 * calls wakeup from another thread. The error is then logged and the consumer closed. Offset
 * commits are left to the consumer's own configuration.
 */
package com.syrizo.kafka.consumer;

import com.syrizo.kafka.exception.KafkaClientException;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConsumerClient<K,V> {
    private static final Logger log = LoggerFactory.getLogger(ConsumerClient.class);
    KafkaConsumer<K,V> consumer;
    Properties props;
    /**
     * Keys and values are fixed to StringDeserializer, and earliest reset makes a group with no
     * committed offset start at the oldest retained record.
     */
    public ConsumerClient(String brokers, String group){
        props=new Properties();
        if(brokers==null||brokers.trim().length()==0)
            throw new KafkaClientException("bootstrap.servers must not be empty");
        props.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, brokers);
        if(group==null||group.trim().isEmpty())
            throw new KafkaClientException("group.id must not be empty");
        props.put(ConsumerConfig.GROUP_ID_CONFIG, group);
        props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        props.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        props.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        consumer = new KafkaConsumer<>(props);
    }
    /**
     * The Properties object is kept by reference and given to KafkaConsumer as it is; only the two
     * required keys are checked here, the rest by Kafka.
     */
    public ConsumerClient(Properties props){
        if(props.getProperty("bootstrap.servers")==null||props.getProperty("bootstrap.servers").trim().length()==0)
            throw new KafkaClientException("bootstrap.servers must not be empty");
        if(props.getProperty("group.id")==null||props.getProperty("group.id").trim().length()==0)
            throw new KafkaClientException("group.id must not be empty");
        this.props=props;
        consumer = new KafkaConsumer<>(props);
    }

    public void assign(Collection<TopicPartition> partitions){
        consumer.assign(partitions);
    }
    public void consume(String topic, ConsumerRecordHandler handler){
        if(topic==null||topic.trim().length()==0)
            throw new KafkaClientException("topic must not be empty");
        try {
            consumer.subscribe(Collections.singletonList(topic));
            if(handler==null)
                throw new KafkaClientException("must provide a  ConsumerRecord handler ");
            while (true) {
                // Waits at most 100 ms, and an empty batch just loops again.
                ConsumerRecords<K, V> records = consumer.poll(100);
                for (ConsumerRecord<K, V> record : records) {
                    //这里调用了回调
                    handler.handle(record);
                }
            }
        }catch (Exception e){
            // Any exception, including one from the handler, ends consumption: the rest of the
            // batch is skipped and the consumer is closed below.
            log.error("Unexpected error", e);
        }finally {
            consumer.close();
        }
    }
    /**
     * consume closes the consumer itself when it ends, so this is needed only when consume never
     * ran.
     */
    public void close() {
        consumer.close();
    }
    /**
     * Meant for another thread: wakeup makes the poll in consume throw, which ends the loop and
     * closes the consumer there.
     */
    public void shutdown(){
        consumer.wakeup();
    }
}
