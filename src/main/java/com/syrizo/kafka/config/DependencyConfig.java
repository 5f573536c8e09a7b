/*
 * Spring configuration that registers the AlarmManage singleton from getInstance as a bean instead
 * of letting Spring construct one.
 */
package com.syrizo.kafka.config;

import com.syrizo.issue.manage.AlarmManage;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class DependencyConfig {
    @Bean
    public AlarmManage alarmManage() {
        return AlarmManage.getInstance();
    }
}
