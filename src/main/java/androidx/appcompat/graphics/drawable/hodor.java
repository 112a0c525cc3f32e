package androidx.appcompat.graphics.drawable;

/**
 * String helper: a prefix followed by a number.
 */
public final class hodor {

    public static String hoDor(String prefix, int number) {
        return prefix + number;
    }
}
