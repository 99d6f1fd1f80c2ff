package com.dratalin.utils;

public class CommonUtil {

    /** True for null, "" and text made only of whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().length() == 0;
    }
}
