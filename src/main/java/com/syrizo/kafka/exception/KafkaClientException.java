package com.syrizo.kafka.exception;

/**
 * Thrown by the clients, builders and handlers when a setting or an argument is missing, or a
 * send fails.
 */
public class KafkaClientException extends RuntimeException {
    public KafkaClientException(String message) {
        super(message);
    }

    public KafkaClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
