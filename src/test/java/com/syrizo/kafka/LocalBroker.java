package com.syrizo.kafka;

import java.util.function.BooleanSupplier;

import org.springframework.kafka.test.EmbeddedKafkaBroker;

/**
 * The Kafka broker of the tests and the example: the one given by -Dkafka.servers=host:port, else an
 * in-process EmbeddedKafkaBroker, started on first use, shared, and stopped when the JVM exits.
 */
public final class LocalBroker {
    private static String servers;

    private LocalBroker() {
    }

    public static synchronized String servers() {
        if (servers == null) {
            servers = System.getProperty("kafka.servers", "");
            if (servers.trim().isEmpty()) {
                EmbeddedKafkaBroker broker = new EmbeddedKafkaBroker(1)
                        .brokerProperty("group.initial.rebalance.delay.ms", "0");
                broker.afterPropertiesSet();
                Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
                servers = broker.getBrokersAsString();
            }
        }
        return servers;
    }

    /**
     * Waits up to 30 seconds for the condition to hold, else throws AssertionError.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}
