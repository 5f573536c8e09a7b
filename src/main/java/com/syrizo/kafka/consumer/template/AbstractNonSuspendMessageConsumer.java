/*
 * Template base for Kafka topic consumers that store every handled message as a consume-record
 * row, so that failed rows can be replayed by hand. At PostConstruct the subclass registers itself
 * under getTopic(). After the context refreshes, and only if consumers are enabled, a dedicated
 * thread polls the topic through a manual-commit client. Each record passes through before()
 * (dedupe, retry limit, insert or reload), then the subclass consume(), then after(), which stores
 * the status and the result JSON. compensate() replays the stored content through doCompensate.
 */
package com.syrizo.kafka.consumer.template;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.ApiResult;
import com.syrizo.common.utils.ApiResultUtils;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.common.utils.MD5Utils;
import com.syrizo.issue.dto.BaseAlarmDto;
import com.syrizo.issue.manage.AlarmManage;
import com.syrizo.kafka.config.KafkaConsumerConfig;
import com.syrizo.kafka.constants.ConsumeStatus;
import com.syrizo.kafka.consumer.ConsumerClientBuilder;
import com.syrizo.kafka.consumer.ManualCommitConsumerClient;
import com.syrizo.kafka.consumer.registry.CompensateConsumerRegistry;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Component
public abstract class AbstractNonSuspendMessageConsumer implements NonSuspendMessageConsumer, ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AbstractNonSuspendMessageConsumer.class);

    /**
     * A stored row is accepted while its incremented receive count is at most MAX_CONSUME_TIMES +
     * 1, that is 9, and the receipt that would make it 10 is refused.
     */
    private static final int MAX_CONSUME_TIMES = 8;

    @Autowired
    private KafkaConsumerConfig kafkaServerConfig;
    @Autowired
    private MessageConsumeRecordService messageConsumeRecordService;
    @Autowired
    private CompensateConsumerRegistry registry;
    @Autowired
    private AlarmManage alarmManage;

    private volatile ApplicationContext context;

    /**
     * 获取监听的消息主题
     * */
    public abstract String getTopic();

    /**
     * 获取唯一key，用于存储唯一
     * */
    public abstract String getMessageUniqueKey(ConsumerRecord consumerRecord);

    /**
     * 获取消息内容，用于存储消息内容
     * */
    public abstract String getMessageContent(ConsumerRecord consumerRecord);

    /**
     * 执行消息补偿
     * */
    public abstract void doCompensate(String content);

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.context = applicationContext;
    }

    /**
     * Runs once the context has refreshed, so this bean is already injected and registered; the
     * body still checks the enable flag itself before starting anything.
     */
    @EventListener(ContextRefreshedEvent.class)
    @Conditional(ConsumeEnabledCondition.class)
    public void listenForApplicationContextRefreshed() {
        KafkaConsumerConfig consumerConfig = context.getBean("kafkaConsumerConfig", KafkaConsumerConfig.class);
        if (consumerConfig.isConsumersEnabled()) {
            // The client is built from the injected config, while the enable check above uses the
            // bean looked up by name from the context.
            ManualCommitConsumerClient<String, String> consumerClient = new ConsumerClientBuilder<String, String>(kafkaServerConfig.getServers(), kafkaServerConfig.getGroupId())
                    .fetchMinBytes(kafkaServerConfig.getFetchMinBytes())
                    .maxPollRecords(kafkaServerConfig.getMaxPollRecords())
                    .maxPollIntervalMs(kafkaServerConfig.getMaxPollIntervalMs())
                    .buildManualCommitConsumer();
            String threadName = "kafka-consumer-" + getTopic();
            Thread consumerThread = new Thread(() -> handleMessage(consumerClient), threadName);
            // If the polling loop throws out of consume, the thread ends and only this warning
            // with the config JSON is left behind.
            consumerThread.setUncaughtExceptionHandler((t, e) -> log.warn("Kafka消费线程-" + t.getName() + " 异常终止，上下文信息为：" + JsonUtil.toStr(kafkaServerConfig), e));
            consumerThread.start();

            //记录日志
            log.info("开启对主题-{}的消息监听", getTopic());
        }
    }

    @PostConstruct
    private void init() {
        // Registration keys on getTopic(), so a subclass must already return its topic when
        // PostConstruct runs.
        registry.register(getTopic(), this);
    }

    @Override
    public void compensate(MsgConsumeRecordDto record) {
        log.info(
                "开始消息补偿，补偿消息记录为：{}",
                record.getId());

        // The stored content string, not a ConsumerRecord, goes to doCompensate, and any exception
        // from it propagates so the handler leaves the row's status untouched.
        doCompensate(record.getContent());

        log.info(
                "补偿消息成功，id为：{}",
                record.getId());
    }

    private void handleMessage(ManualCommitConsumerClient client) {
        String topic = getTopic();
        log.info("开始监听主题{}的消息", topic);
        client.consume(topic, consumerRecord -> {
            log.info("收到来自主题-{}的推送消息：{}", topic, JsonUtil.toStr(consumerRecord));
            // Records with a null value are skipped entirely: no row, no alarm and no stored
            // result.
            if (null != consumerRecord.value()) {
                ApiResult apiResult = null;
                MsgConsumeRecordDto msgConsumeRecordDto = null;
                String content = "";
                try {

                    //1.消费之前，记录消息
                    content = getMessageContent(consumerRecord);

                    // Blank content fails before before() runs, so msgConsumeRecordDto stays null
                    // and after() only logs.
                    if (StringUtils.isBlank(content)) {
                        throw new BusinessException(CommonErrorCode.REQUIRE_PARAM, "消息内容不能为空");
                    }
                    // before() either returns the row to consume or throws BusinessException,
                    // which lands in the first catch and raises an alarm.
                    msgConsumeRecordDto = before(consumerRecord);

                    //2.消费完成，记录消息消费结果
                    consume(consumerRecord);
                    // Success is set only in memory here; after() in the finally block persists
                    // it.
                    msgConsumeRecordDto.setConsumeStatus(ConsumeStatus.CONSUME_SUCC.getStatus());
                    apiResult = ApiResultUtils.buildApiResult();

                } catch (BusinessException e) {

                    apiResult = ApiResultUtils.error(e.getErrorCode(), e.getMessage());

                    log.error(
                            "消息消费失败，错误信息为： content:{}, apiResult:{}",
                            consumerRecord.toString(),
                            apiResult);

                    alarmManage.notice(new BaseAlarmDto(e, null, consumerRecord.toString(), null));

                } catch (Exception e) {

                    apiResult = ApiResultUtils.error(CommonErrorCode.SYSTEM_ERROR, e.getMessage());

                    log.error(
                            "消息消费失败，错误信息为： content:" + consumerRecord.toString(),
                            e);

                    alarmManage.notice(new BaseAlarmDto(e, null, consumerRecord.toString(), null));

                } finally {
                    //3.消费之后，更新消息消费结果
                    after(msgConsumeRecordDto, apiResult);
                }

            }
        });
    }

    private MsgConsumeRecordDto before(ConsumerRecord consumerRecord) {
        String topic = getTopic();
        // The subclass key, scoped by topic, identifies repeat deliveries of the same message, and
        // a blank key is a business error.
        String unqTag = getMessageUniqueKey(consumerRecord);
        if (StringUtils.isBlank(unqTag)) {
            throw new BusinessException(CommonErrorCode.REQUIRE_PARAM, "需提供该消息在该主题下的唯一标识");
        }
        MsgConsumeRecordDto msgConsumeRecordDto = messageConsumeRecordService.getByTopicAndUnqTag(topic, unqTag);
        if (null != msgConsumeRecordDto) {
            // The increment lives on the loaded object only: after() saves it when the row is
            // accepted, while a refused delivery leaves the stored count unchanged.
            int recvCount = msgConsumeRecordDto.getRecvCount() + 1;
            msgConsumeRecordDto.setRecvCount(recvCount);
            String errMessage = "";
            // Rows that already succeeded or are marked consuming are refused first. Otherwise, a
            // stored count of 9 becomes 10, exceeds 9 and is refused, while 8 becomes 9 and is
            // retried.
            if (msgConsumeRecordDto.getConsumeStatus() == ConsumeStatus.CONSUME_SUCC.getStatus()) {
                //消息如果已经成功消费过，则放弃消费
                errMessage = "消息已经成功消费过，放弃消费";
            } else if (msgConsumeRecordDto.getConsumeStatus() == ConsumeStatus.CONSUMING.getStatus()) {
                //消息正在消费中则不能消费
                errMessage = "消息正在消费中，放弃消费";
            } else if (recvCount > MAX_CONSUME_TIMES + 1) {
                //超过最大允许重试次数，则放弃消费
                errMessage = "超过最大允许重试次数，放弃消费";
            } else {
                //其它场景要进行消费，返回record
                return msgConsumeRecordDto;
            }
            // Every refusal surfaces as BUSINESS_ERROR, which the caller logs and alarms like any
            // other failure.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errMessage);
        } else {
            // A first delivery gets a fresh row, and getMessageContent is called a second time
            // here for the stored content.
            msgConsumeRecordDto = generateRecord(unqTag, getMessageContent(consumerRecord));
            // The generated id is kept on the object so the later update in after() targets this
            // row.
            long id = messageConsumeRecordService.insert(msgConsumeRecordDto);
            msgConsumeRecordDto.setId(id);
            log.info("消息插入成功：{}", msgConsumeRecordDto);
            return msgConsumeRecordDto;
        }
    }

    /**
     * 记录消息消费结果，更新数据库
     */
    private void after(MsgConsumeRecordDto record, ApiResult apiResult) {
        try {
            if (null != record) {
                // A row already marked successful keeps that status; otherwise a non-zero result
                // code marks it failed, so an UNCONSUME row whose consume threw ends as
                // CONSUME_FAILED.
                if (record.getConsumeStatus() != ConsumeStatus.CONSUME_SUCC.getStatus() &&
                        apiResult.getCode() != NumberUtils.LONG_ZERO.longValue()) {
                    record.setConsumeStatus(ConsumeStatus.CONSUME_FAILED.getStatus());
                }
                // The whole ApiResult is stored as JSON, so the failure reason stays on the row
                // that compensation later reads.
                record.setResult(JacksonUtil.obj2Str(apiResult));
                messageConsumeRecordService.update(record);
            } else {
                log.error("更新消息消费记录表失败：消息为空，放弃插入消息消费记录表");
            }
        } catch (Exception e) {
            log.error("更新消息消费记录表失败：record:{}，apiResul:{}，错误信息:{}", record, apiResult, ExceptionUtils.getStackTrace(e));
        }
    }

    private MsgConsumeRecordDto generateRecord(String unqTag, String content) {
        MsgConsumeRecordDto record = new MsgConsumeRecordDto();
        record.setTopic(getTopic());
        record.setUnqTag(unqTag);
        // A new row starts as UNCONSUME with a receive count of 1 and empty result text, and the
        // MD5 of its content is stored with it.
        record.setConsumeStatus(ConsumeStatus.UNCONSUME.getStatus());
        record.setContent(content);
        record.setMd5Str(MD5Utils.MD5(content));
        record.setRecvCount(NumberUtils.INTEGER_ONE);
        record.setResult("");
        return record;
    }
}
