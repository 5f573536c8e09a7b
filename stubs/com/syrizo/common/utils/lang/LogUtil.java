// Stand-in for the maker's common library, which no registry serves: only the members this library calls.
package com.syrizo.common.utils.lang;

import org.slf4j.Logger;

public final class LogUtil {
    private LogUtil() {
    }

    public static void info(Logger log, String format, Object... args) {
        log.info(format, args);
    }
}
