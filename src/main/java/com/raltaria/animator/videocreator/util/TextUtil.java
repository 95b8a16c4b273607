package com.raltaria.animator.videocreator.util;

/**
 * Text helpers.
 */
public class TextUtil {

    /** Whether text is null or holds only white space. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().isEmpty();
    }
}
