/*
 * Processing states with numeric codes 1 to 4. A static map, filled once when the class loads,
 * resolves a code back to its constant through get.
 */
package com.syrizo.kafka.constants;

import com.google.common.collect.Maps;

import java.util.Map;

public enum ConsumeStatus {
    /**
     * 待处理
     */
    UNCONSUME(1, "待处理"),
    /**
     * 处理中
     */
    CONSUMING(2, "处理中"),
    /**
     * 处理成功
     */
    CONSUME_SUCC(3, "处理成功"),
    /**
     * 处理失败
     */
    CONSUME_FAILED(4, "处理失败");

    /**
     * Keyed by the codes passed to the constructors, so setStatus on a constant changes getStatus
     * but not the key that get uses for it.
     */
    private static Map<Integer, ConsumeStatus> cache = Maps.newHashMap();
    static {
        for (ConsumeStatus consumeStatus : values()) {
            cache.put(consumeStatus.getStatus(), consumeStatus);
        }
    }

    private int status;
    private String label;

    ConsumeStatus(int status, String label) {
        this.status = status;
        this.label = label;
    }

    /**
     * Returns null for a code with no constant; for example, get(3) is CONSUME_SUCC and get(5) is
     * null.
     */
    public static ConsumeStatus get(int status) {
        return cache.get(status);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

}
