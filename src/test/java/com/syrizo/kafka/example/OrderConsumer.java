package com.syrizo.kafka.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syrizo.kafka.consumer.template.AbstractNonSuspendMessageConsumer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * The caller's consumer of one topic of order messages (Message envelopes as JSON). An order over
 * the automatic limit fails; on compensation it is taken as approved by hand.
 */
@Component
public class OrderConsumer extends AbstractNonSuspendMessageConsumer {
    public static final String TOPIC = "example-orders";
    private static final Logger log = LoggerFactory.getLogger(OrderConsumer.class);
    private static final int AUTOMATIC_LIMIT = 1000;

    /**
     * The contents that doCompensate has handled, in order.
     */
    public final List<String> compensated = new CopyOnWriteArrayList<>();

    @Override
    public String getTopic() {
        return TOPIC;
    }

    @Override
    public String getMessageUniqueKey(ConsumerRecord consumerRecord) {
        return (String) consumerRecord.key();
    }

    @Override
    public String getMessageContent(ConsumerRecord consumerRecord) {
        return (String) consumerRecord.value();
    }

    @Override
    public void consume(ConsumerRecord consumerRecord) {
        JSONObject body = JSON.parseObject((String) consumerRecord.value()).getJSONObject("body");
        if (body.getIntValue("amount") > AUTOMATIC_LIMIT) {
            throw new IllegalStateException("amount over " + AUTOMATIC_LIMIT + " needs approval by hand");
        }
        log.info("order {} paid", body.getString("order"));
    }

    @Override
    public void doCompensate(String content) {
        compensated.add(content);
        log.info("order approved by hand and paid: {}", content);
    }
}
