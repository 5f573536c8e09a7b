// Stand-in for the maker's alarm library, which no registry serves: only the members this library calls.
package com.syrizo.issue.dto;

import lombok.Data;

/**
 * One alarm: the failure, and the content it happened on.
 */
@Data
public class BaseAlarmDto {
    private final Throwable throwable;
    private final String title;
    private final String content;
    private final String remark;
}
