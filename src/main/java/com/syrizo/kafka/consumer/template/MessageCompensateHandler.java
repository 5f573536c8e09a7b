/*
 * Replays stored messages whose consumption failed. byId loads the row, requires it to be
 * CONSUME_FAILED with a registered consumer for its topic, calls that consumer's compensate, and
 * only then marks the row successful. byIds runs byId for each id. Each failed check throws
 * IllegalArgumentException from Preconditions.
 */
package com.syrizo.kafka.consumer.template;

import com.google.common.base.Preconditions;
import com.syrizo.kafka.constants.ConsumeStatus;
import com.syrizo.kafka.consumer.registry.CompensateConsumerRegistry;

import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MessageCompensateHandler {
    private static final Logger log = LoggerFactory.getLogger(MessageCompensateHandler.class);

    @Autowired
    private CompensateConsumerRegistry registry;
    @Autowired
    private MessageConsumeRecordService messageConsumeRecordService;

    @Transactional
    public void byId(Long messageRecordId) {
        Preconditions.checkArgument(
                null != messageRecordId,
                "补偿消息记录id不能为空");
        MsgConsumeRecordDto msgConsumeRecordDto = messageConsumeRecordService.getById(messageRecordId);

        Preconditions.checkArgument(
                null != msgConsumeRecordDto,
                "找不到对应的记录，id=" + messageRecordId);

        // Only failed rows are replayed; a row in any other status is refused, and the message
        // gives its status label.
        Preconditions.checkArgument(
                ConsumeStatus.CONSUME_FAILED.getStatus() == msgConsumeRecordDto.getConsumeStatus(),
                "消息并没处于失败状态，当前状态为：" + ConsumeStatus.get(msgConsumeRecordDto.getConsumeStatus()).getLabel());
        String topic = msgConsumeRecordDto.getTopic();
        // The registry is filled by each consumer's PostConstruct, so a topic with no such
        // consumer bean yields null here.
        NonSuspendMessageConsumer messageConsumer = registry.getByTopic(topic);
        Preconditions.checkArgument(
                null != messageConsumer,
                "当前主题对应的消费端不支持补偿，主题为：" + topic);
        log.info(
                "开始补偿消息，id为：{}，主题为：{}，使用消费端：{}",
                messageRecordId,
                topic,
                messageConsumer.getClass().getCanonicalName()
        );
        //执行补偿
        messageConsumer.compensate(msgConsumeRecordDto);

        //将消息记录表的状态改为已成功消费
        msgConsumeRecordDto.setConsumeStatus(ConsumeStatus.CONSUME_SUCC.getStatus());
        // Reached only when compensate returned normally; an exception from it skips this update
        // and leaves the row failed for another try.
        messageConsumeRecordService.update(msgConsumeRecordDto);
        log.info(
                "消息记录状态更新成功，补偿消息记录为：{}",
                msgConsumeRecordDto.getId());
    }

    public void byIds(Collection<Long> messageRecordIds) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(messageRecordIds), "补偿消息记录id集合不能为空");
        // Ids are handled in iteration order, and the first one that throws stops the remaining
        // ids.
        messageRecordIds.forEach(this::byId);
    }
}
