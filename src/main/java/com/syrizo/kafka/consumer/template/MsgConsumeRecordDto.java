package com.syrizo.kafka.consumer.template;

import lombok.Data;

/**
 * One consumption record: a message of a topic, identified by its unique tag, and how its
 * consumption went.
 */
@Data
public class MsgConsumeRecordDto {
    private Long id;
    private String topic;
    private String unqTag;
    private Integer consumeStatus; // a ConsumeStatus code
    private String content;
    private String md5Str;
    private Integer recvCount; // how many times the message was received
    private String result; // the ApiResult of the last consumption, as JSON
}
