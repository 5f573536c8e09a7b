package com.syrizo.kafka.exception;

/**
 * Thrown by the clients, builders and handlers when a setting or an argument is missing.
 */
public class KafkaClientException extends RuntimeException {
    public KafkaClientException(String message) {
        super(message);
    }
}
