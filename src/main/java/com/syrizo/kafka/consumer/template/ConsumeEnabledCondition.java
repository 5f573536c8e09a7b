/*
 * Spring condition that fetches the bean named kafkaConsumerConfig from the bean factory and
 * matches only when its consumers-enabled flag is true.
 */
package com.syrizo.kafka.consumer.template;

import com.syrizo.kafka.config.KafkaConsumerConfig;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.type.AnnotatedTypeMetadata;

public class ConsumeEnabledCondition implements Condition {
    @Override
    public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
        KafkaConsumerConfig consumerConfig = context.getBeanFactory().getBean("kafkaConsumerConfig", KafkaConsumerConfig.class);
        return consumerConfig.isConsumersEnabled();
    }
}
