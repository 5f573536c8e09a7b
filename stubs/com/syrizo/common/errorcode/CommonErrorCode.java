// Stand-in for the maker's common library, which no registry serves: only the members this library calls.
package com.syrizo.common.errorcode;

/**
 * Error codes of a failed call; 0 is kept for success.
 */
public enum CommonErrorCode {
    REQUIRE_PARAM(400),
    BUSINESS_ERROR(600),
    SYSTEM_ERROR(500);

    private final int code;

    CommonErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
