// Stand-in for the maker's common library, which no registry serves: only the members this library calls.
package com.syrizo.common.exception;

import com.syrizo.common.errorcode.CommonErrorCode;

/**
 * A failure of a business rule, with its error code.
 */
public class BusinessException extends RuntimeException {
    private final CommonErrorCode errorCode;

    public BusinessException(CommonErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public CommonErrorCode getErrorCode() {
        return errorCode;
    }
}
