/*
 * Keeps an in-memory map from topic to consumer in a ConcurrentHashMap. Consumers add themselves
 * at startup through register, and the compensation handler later looks them up with getByTopic.
 */
package com.syrizo.kafka.consumer.registry;

import com.google.common.base.Preconditions;
import com.syrizo.common.utils.lang.LogUtil;
import com.syrizo.kafka.consumer.template.NonSuspendMessageConsumer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class DefaultCompensateConsumerRegistry implements CompensateConsumerRegistry{
    private static final Logger log = LoggerFactory.getLogger(DefaultCompensateConsumerRegistry.class);

    private final Map<String, NonSuspendMessageConsumer> map;

    public DefaultCompensateConsumerRegistry() {
        this.map = new ConcurrentHashMap<>();
    }

    @Override
    public void register(String topic, NonSuspendMessageConsumer consumer) {
        Preconditions.checkArgument(
                null != consumer,
                "注册发生错误，消费端为空，主题为：" + topic);
        // A second registration for the same topic replaces the first one, and a null topic makes
        // ConcurrentHashMap throw NullPointerException.
        map.put(topic, consumer);
        LogUtil.info(
                log,
                "注册主题【{}】和消费端【{}】的映射关系",
                topic,
                consumer.getClass().getCanonicalName()
        );
    }

    @Override
    public NonSuspendMessageConsumer getByTopic(String topic) {
        // Returns null when no consumer registered the topic, and MessageCompensateHandler checks
        // for that.
        return map.get(topic);
    }
}
