package ru.welrelin.sir.security.jcp.utils;

/**
 * Кодирование/декодирование строк {@code base64}.
 */
public class Base64 {

    /**
     * Метод декодирования строки {@code base64}.
     *
     * @param data  строка {@code base64}.
     * @return      декодированный массив байт.
     * @throws IllegalArgumentException строка не является {@code base64}.
     */
    public static byte[] decode(String data) {
        // This is the basic decoder, which rejects line breaks and whitespace with
        // IllegalArgumentException.
        return java.util.Base64.getDecoder().decode(data);
    }

    /**
     * Метод кодирования массива байт в строку {@code base64}.
     *
     * @param data  массив байт.
     * @return      строка {@code base64}.
     */
    public static String encodeBytes(byte[] data) {
        // The output has padding and no line breaks.
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
