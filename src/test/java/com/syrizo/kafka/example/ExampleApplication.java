package com.syrizo.kafka.example;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.kafka.LocalBroker;
import com.syrizo.kafka.config.KafkaConsumerConfig;
import com.syrizo.kafka.constants.ConsumeStatus;
import com.syrizo.kafka.consumer.template.MessageCompensateHandler;
import com.syrizo.kafka.consumer.template.MessageConsumeRecordService;
import com.syrizo.kafka.consumer.template.MsgConsumeRecordDto;
import com.syrizo.kafka.message.Message;
import com.syrizo.kafka.producer.ProducerClient;
import com.syrizo.kafka.producer.ProducerClientBuilder;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A Spring application using the library as a caller does: it hands in the kafkaConsumerConfig bean
 * and its MessageConsumeRecordService, and scans the library with its own OrderConsumer. The broker
 * is the one given by -Dkafka.servers=host:port, else an in-process one.
 */
public class ExampleApplication {
    public static void main(String[] args) throws Exception {
        String servers = LocalBroker.servers();
        AnnotationConfigApplicationContext context = context(servers, "example-group", true);
        context.refresh();

        ProducerClient<String, String> producer = new ProducerClientBuilder<String, String>(servers).producerType("sync").build();
        producer.sendMessage(OrderConsumer.TOPIC, "order-1001", order("order-1001", 300));
        producer.sendMessage(OrderConsumer.TOPIC, "order-1002", order("order-1002", 5000));
        producer.sendMessage(OrderConsumer.TOPIC, "order-1001", order("order-1001", 300));
        producer.close();

        MessageConsumeRecordService records = context.getBean(MessageConsumeRecordService.class);
        LocalBroker.await(() -> consumed(records, "order-1001") && consumed(records, "order-1002"));
        print(records.getByTopicAndUnqTag(OrderConsumer.TOPIC, "order-1001"));
        MsgConsumeRecordDto failed = records.getByTopicAndUnqTag(OrderConsumer.TOPIC, "order-1002");
        print(failed);

        System.out.println("compensating record " + failed.getId());
        context.getBean(MessageCompensateHandler.class).byId(failed.getId());
        print(records.getById(failed.getId()));

        // The consumer threads never stop by themselves.
        context.close();
        System.exit(0);
    }

    /**
     * The caller's part of the context, not yet refreshed: the configuration and the record service,
     * beside the library's own beans and the consumer, found by the scan.
     */
    public static AnnotationConfigApplicationContext context(String servers, String groupId, boolean consumersEnabled) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.registerBean("kafkaConsumerConfig", KafkaConsumerConfig.class,
                () -> new KafkaConsumerConfig(servers, "1", "100", "300000", groupId, consumersEnabled));
        context.registerBean(InMemoryRecordService.class);
        context.scan("com.syrizo.kafka");
        return context;
    }

    /**
     * A Message envelope, as JSON, for an order of the given amount.
     */
    public static String order(String orderId, int amount) {
        Message<JSONObject> message = new Message<>();
        message.header().setBiz("order");
        JSONObject body = new JSONObject();
        body.put("order", orderId);
        body.put("amount", amount);
        message.setBody(body);
        return message.toJson();
    }

    /**
     * Whether the message of the key has a record whose consumption has ended, well or not.
     */
    public static boolean consumed(MessageConsumeRecordService records, String key) {
        MsgConsumeRecordDto record = records.getByTopicAndUnqTag(OrderConsumer.TOPIC, key);
        return record != null && record.getConsumeStatus() != ConsumeStatus.UNCONSUME.getStatus();
    }

    private static void print(MsgConsumeRecordDto record) {
        System.out.printf("record %d %s: %s, received %d time(s), result %s%n", record.getId(), record.getUnqTag(),
                ConsumeStatus.get(record.getConsumeStatus()).getLabel(), record.getRecvCount(), record.getResult());
    }
}
