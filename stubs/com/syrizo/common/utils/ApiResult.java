// Stand-in for the maker's common library, which no registry serves: only the members this library calls.
package com.syrizo.common.utils;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The outcome of a call: code 0 is success, any other code an error described by the message.
 */
@Data
@AllArgsConstructor
public class ApiResult {
    private int code;
    private String message;
}
