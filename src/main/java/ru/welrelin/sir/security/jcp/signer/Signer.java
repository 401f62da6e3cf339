package ru.welrelin.sir.security.jcp.signer;

import ru.welrelin.sir.security.jcp.keystores.CryptoContext;

/**
 * Общий интерфейс работы с подписью.
 *
 * Общие методы работы с подписью данных:
 * <ul>
 *      <li>{@link #sign(byte[], CryptoContext)} - метод подписи;</li>
 *      <li>{@link #verify(byte[], byte[], CryptoContext)} - метод проверки подписи</li>
 * </ul>
 *
 */
public interface Signer {

    /**
     * Метод подписи массива байт.
     *
     * @param data      данные для подписи.
     * @param context   контекст подписи.
     *
     * @return          массив байт (подпись).
     *
     * @throws Exception при возникновении ошибки подписи.
     */
    byte[] sign(byte[] data, CryptoContext context) throws Exception;

    /**
     * Метод проверки подписи.
     *
     * @param sign      подпись.
     * @param data      данные для проверки.
     * @param context   контекст подписи.
     *
     * @return          {@code true} - подпись коректна.
     *
     * @throws Exception при возникновении ошибки подписи.
     */
    boolean verify(byte[] sign, byte[] data, CryptoContext context) throws Exception;

    /**
     * Перечисление обрабатываемых аппле типов подписи.
     * <ul>
     *      <li>{@link #XML}</li>
     *      <li>{@link #CMS}</li>
     * </ul>
     */
    enum Type {
        /**
         * The constant names are keys in SignApplet's signer map; renaming one changes which
         * signer a lookup finds.
         */
        CMS,
        XML
    }

    /**
     * Метод получения типа подписи.
     *
     * @return       тип подписи: {@link Type#CMS} или {@link Type#XML}
     */
    Type getType();
}
