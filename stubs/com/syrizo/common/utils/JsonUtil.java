// Stand-in for the maker's common library, which no registry serves: only the members this library calls.
package com.syrizo.common.utils;

import com.alibaba.fastjson.JSON;

public final class JsonUtil {
    private JsonUtil() {
    }

    public static String toStr(Object obj) {
        return JSON.toJSONString(obj);
    }
}
