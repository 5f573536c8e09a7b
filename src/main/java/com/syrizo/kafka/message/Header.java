package com.syrizo.kafka.message;

import lombok.Data;

/**
 * <p> Kafka消息头
 */
@Data
public class Header {
    // 业务标识
    private String biz;
}
