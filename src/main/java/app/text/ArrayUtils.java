/*
 * Reports a CharSequence array as empty when it is null or has length zero.
 */
package app.text;

public class ArrayUtils {

    public static boolean isEmpty(final CharSequence[] array) {
        return array == null || array.length == 0;
    }
}
