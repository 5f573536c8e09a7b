// Stand-in for the maker's common library, which no registry serves: only the members this library calls.
package com.syrizo.common.utils;

import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;

public final class MD5Utils {
    private MD5Utils() {
    }

    /**
     * The MD5 digest of the UTF-8 text, as lower-case hex.
     */
    @SuppressWarnings("deprecation")
    public static String MD5(String text) {
        return Hashing.md5().hashString(text, StandardCharsets.UTF_8).toString();
    }
}
