/*
 * Extends the record callback with compensate, which receives a stored row instead of a live Kafka
 * record.
 */
package com.syrizo.kafka.consumer.template;

/**
 * @Description 记录入库，支持当消息消费失败时，人工干预继续消费的消费者
 * */
public interface NonSuspendMessageConsumer extends MessageConsumer {

    void compensate(final MsgConsumeRecordDto consumeRecord);
}
