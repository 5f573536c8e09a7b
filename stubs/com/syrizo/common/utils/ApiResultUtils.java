// Stand-in for the maker's common library, which no registry serves: only the members this library calls.
package com.syrizo.common.utils;

import com.syrizo.common.errorcode.CommonErrorCode;

public final class ApiResultUtils {
    private ApiResultUtils() {
    }

    public static ApiResult buildApiResult() {
        return new ApiResult(0, "success");
    }

    public static ApiResult error(CommonErrorCode errorCode, String message) {
        return new ApiResult(errorCode.getCode(), message);
    }
}
