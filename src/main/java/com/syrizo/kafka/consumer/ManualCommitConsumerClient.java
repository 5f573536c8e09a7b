/*
 * Runs a consumer whose offsets are committed by this code and not by Kafka's auto-commit, since
 * both constructors force enable.auto.commit to false. consume subscribes to one topic with a
 * rebalance listener, then loops: poll, hand the batch to the handler (as one list for a
 * BatchConsumerRecordHandler, otherwise record by record), then commit asynchronously. When
 * partitions are revoked, the listener commits synchronously so the next owner resumes after the
 * records already handled. The loop ends only through an exception, which reaches the caller, and
 * the consumer stays open until close is called.
 */
package com.syrizo.kafka.consumer;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;
import com.syrizo.kafka.exception.KafkaClientException;

import java.util.Collection;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 手动提交偏移量
 * Commits offsets itself after each polled batch instead of relying on Kafka's timer.
 * @see ConsumerClient
 */
public class ManualCommitConsumerClient<K,V> {
    private static final Logger log = LoggerFactory.getLogger(ManualCommitConsumerClient.class);
    KafkaConsumer<K,V> consumer;
    Properties props;
    public ManualCommitConsumerClient(String brokers, String group){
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
        props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        consumer = new KafkaConsumer<>(props);
    }
    public ManualCommitConsumerClient(Properties props){
        if(props.getProperty("bootstrap.servers")==null||props.getProperty("bootstrap.servers").trim().length()==0)
            throw new KafkaClientException("bootstrap.servers must not be empty");
        if(props.getProperty("group.id")==null||props.getProperty("group.id").trim().length()==0)
            throw new KafkaClientException("group.id must not be empty");
        this.props=props;
        // Writes into the caller's Properties, so the object passed in, such as the builder's,
        // changes too.
        this.props.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        consumer = new KafkaConsumer<>(props);
    }

    public void assign(Collection<TopicPartition> partitions){
        consumer.assign(partitions);
    }
    public void consume(String topic, ConsumerRecordHandler handler){
        if(topic==null||topic.trim().length()==0)
            throw new KafkaClientException("topic must not be empty");

        // The listener's callbacks run inside poll on this thread, which is why it can use the
        // consumer directly.
        consumer.subscribe(Collections.singletonList(topic), new RebalanceHandler());
        if(props.getProperty("group.id")==null||props.getProperty("group.id").trim().isEmpty())
            throw new KafkaClientException("group.id must not be empty");
        if(handler==null)
            throw new KafkaClientException("must provide a  ConsumerRecord handler ");
        try {
            while (true) {
                // Waits up to 1000 ms. An empty result still reaches a batch handler as an empty
                // list and is followed by a commit.
                ConsumerRecords<K, V> records = consumer.poll(1000);
                Stopwatch stopwatch = Stopwatch.createStarted();
                log.debug("Polled Record with size: {} ", records.count());
                // A batch handler receives every record of the poll, across all assigned
                // partitions, in one list. If a plain handler throws partway through, the later
                // records are not handled and the commit below is skipped.
                if (handler instanceof  BatchConsumerRecordHandler) {
                    ((BatchConsumerRecordHandler) handler).batchHandle(Lists.newArrayList(records));
                } else {
                    for (ConsumerRecord<K, V> record : records) {
                        //这里调用了回调
                        handler.handle(record);
                    }
                }

                log.debug("Async commit, Using {}s", stopwatch.elapsed(TimeUnit.SECONDS));
                // Commits the positions reached by the last poll, which covers the whole batch
                // just handled. It does not wait for the result, and it is skipped whenever a
                // handler throws.
                consumer.commitAsync();
            }
        }
        finally {
            log.debug("sync commite ");
        }
    }
    /**
     * consume never closes the consumer, so the caller must call this once consume has thrown,
     * including after shutdown.
     */
    public void close() {
        consumer.close();
    }
    /**
     * Makes a poll blocked in consume throw WakeupException, which leaves consume through the
     * exception path; close must still be called afterwards.
     */
    public void shutdown(){
        consumer.wakeup();
    }

    private class RebalanceHandler implements ConsumerRebalanceListener{

        public void onPartitionsAssigned(Collection<TopicPartition> topicPartitions) {
            // do nothing
        }

        /**
         * Runs during poll before the partitions move to another member. commitSync blocks until
         * the current positions are committed, covering a batch whose async commit may not have
         * finished.
         */
        public void onPartitionsRevoked(Collection<TopicPartition> topicPartitions) {
            log.info("Lost partitions in rebalance. Committing current offsets");
            consumer.commitSync();
        }
    }
}
