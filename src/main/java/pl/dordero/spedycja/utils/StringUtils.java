package pl.dordero.spedycja.utils;

/**
 * Null-safe emptiness check: null or zero length is empty, and whitespace counts as content.
 */
public class StringUtils {
    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }
}
