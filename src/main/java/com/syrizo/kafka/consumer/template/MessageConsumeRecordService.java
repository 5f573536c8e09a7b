/*
 * Persistence contract for consume-record rows, found by id or by topic plus unique tag; insert
 * returns the new id.
 */
package com.syrizo.kafka.consumer.template;

public interface MessageConsumeRecordService {
    long insert(MsgConsumeRecordDto record);

    void update(MsgConsumeRecordDto record);

    MsgConsumeRecordDto getById(Long id);

    MsgConsumeRecordDto getByTopicAndUnqTag(String topic, String unqTag);

}
