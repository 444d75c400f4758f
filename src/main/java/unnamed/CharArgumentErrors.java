package unnamed;

/**
 * Хелпер для IllegalArgumentException, включающий char (символ чарактера) в сообщение.
 */
public final class CharArgumentErrors {

    public static void throwIllegalArgumentWithChar(String prefix, int a, Object mid, int b, int c) {
        // Always throws. c is appended as a character, not as a number.
        throw new IllegalArgumentException(new StringBuilder(prefix).append(a).append(mid).append(b).append((char) c).toString());
    }
}
