package com.syrizo.kafka.example;

import com.syrizo.kafka.consumer.template.MessageConsumeRecordService;
import com.syrizo.kafka.consumer.template.MsgConsumeRecordDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.beans.BeanUtils;

/**
 * The caller's record store. A real caller keeps the records in its own database; the example keeps
 * them in memory, with generated ids. Like a database it hands out copies, so only insert and update
 * change a stored record.
 */
public class InMemoryRecordService implements MessageConsumeRecordService {
    private final Map<Long, MsgConsumeRecordDto> records = new ConcurrentHashMap<>();
    private final AtomicLong lastId = new AtomicLong();

    @Override
    public long insert(MsgConsumeRecordDto record) {
        MsgConsumeRecordDto stored = copy(record);
        stored.setId(lastId.incrementAndGet());
        records.put(stored.getId(), stored);
        return stored.getId();
    }

    @Override
    public void update(MsgConsumeRecordDto record) {
        records.put(record.getId(), copy(record));
    }

    @Override
    public MsgConsumeRecordDto getById(Long id) {
        return copy(records.get(id));
    }

    @Override
    public MsgConsumeRecordDto getByTopicAndUnqTag(String topic, String unqTag) {
        return records.values().stream()
                .filter(record -> record.getTopic().equals(topic) && record.getUnqTag().equals(unqTag))
                .findFirst().map(InMemoryRecordService::copy).orElse(null);
    }

    private static MsgConsumeRecordDto copy(MsgConsumeRecordDto record) {
        if (record == null) {
            return null;
        }
        MsgConsumeRecordDto copy = new MsgConsumeRecordDto();
        BeanUtils.copyProperties(record, copy);
        return copy;
    }
}
