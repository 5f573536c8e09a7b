/*
 * Checks that toJson writes the header's biz and the body's fields as nested "header" and "body"
 * objects.
 */
package com.syrizo.kafka.message;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

class MessageTest {
    @Test
    void toJsonHoldsTheHeaderAndTheBody() {
        Message<JSONObject> message = new Message<>();
        message.header().setBiz("order");
        JSONObject body = new JSONObject();
        body.put("amount", 300);
        message.setBody(body);
        assertEquals("order", message.header().getBiz());

        // The JSON is parsed back rather than compared as a string, so field order does not
        // matter.
        JSONObject json = JSON.parseObject(message.toJson());

        assertEquals("order", json.getJSONObject("header").getString("biz"));
        assertEquals(300, json.getJSONObject("body").getIntValue("amount"));
    }
}
