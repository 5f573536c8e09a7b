/*
 * A generic Kafka message envelope that pairs a Header with a body of any type V. toJson turns it
 * into a JSON string, and header() creates the header lazily so callers can set its fields without
 * building one first.
 */
package com.syrizo.kafka.message;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p> Kafka消息
 * @Package: com.syrizo.kafka.message
 * @ClassName: Message
 */
public class Message<V> {
    private static final Logger log = LoggerFactory.getLogger(Message.class);
    // 消息头
    Header header;
    // 消息体
    V body;

    public String toJson() {
        // fastjson reads the object through its public getters, so the JSON holds header and body
        // keys taken from getHeader and getBody.
        return JSON.toJSON(this).toString();
    }

    /**
     * Creates the header on the first call; later calls return the same one.
     */
    public Header header() {
        if (this.header == null) {
            this.header = new Header();
        }
        return this.header;
    }

    public static void main(String[] args) {
        Message<JSONObject> message = new Message<>();
        message.header().setBiz("test");
        message.setBody(new JSONObject());
        log.info(message.toJson());
    }

    public Header getHeader() {
        return header;
    }

    public void setHeader(Header header) {
        this.header = header;
    }

    public V getBody() {
        return body;
    }

    public void setBody(V body) {
        this.body = body;
    }
}
