/*
 * Null-tolerant blank checks on character sequences, where a sequence counts as blank when it is
 * null, has length zero, or holds only whitespace; the varargs helpers apply this to each
 * argument.
 */
package app.text;

import java.util.regex.Pattern;

public class StringUtils {

    private static final Pattern diacriticsPattern = Pattern
            .compile("\\p{InCombiningDiacriticalMarks}+");

    public static boolean isAnyBlank(final CharSequence... css) {
        // When ArrayUtils reports no arguments, nothing counts as blank, so isNoneBlank with no
        // arguments returns true.
        if (ArrayUtils.isEmpty(css)) {
            return false;
        }
        for (final CharSequence cs : css) {
            if (isBlank(cs)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isBlank(final CharSequence cs) {
        final int strLen = lengthOf(cs);
        if (strLen == 0) {
            return true;
        }
        for (int i = 0; i < strLen; i++) {
            // Character.isWhitespace covers tabs and line breaks too, so " \t\n" is blank.
            if (!Character.isWhitespace(cs.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNoneBlank(final CharSequence... css) {
        return !isAnyBlank(css);
    }

    public static int lengthOf(final CharSequence cs) {
        return cs == null ? 0 : cs.length();
    }
}
