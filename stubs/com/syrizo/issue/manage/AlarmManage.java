// Stand-in for the maker's alarm library, which no registry serves. The alarm server cannot be had
// here, so an alarm is written to the log at error level.
package com.syrizo.issue.manage;

import com.syrizo.issue.dto.BaseAlarmDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AlarmManage {
    private static final Logger log = LoggerFactory.getLogger(AlarmManage.class);
    private static final AlarmManage INSTANCE = new AlarmManage();

    protected AlarmManage() {
    }

    public static AlarmManage getInstance() {
        return INSTANCE;
    }

    public void notice(BaseAlarmDto alarm) {
        log.error("ALARM: {}", alarm.getContent(), alarm.getThrowable());
    }
}
