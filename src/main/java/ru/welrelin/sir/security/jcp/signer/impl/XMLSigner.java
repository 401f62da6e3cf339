package ru.welrelin.sir.security.jcp.signer.impl;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;

import ru.welrelin.sir.security.jcp.keystores.CryptoContext;
import ru.welrelin.sir.security.jcp.signer.Signer;

/**
 * Реализация {@link Signer} подписи {@code XML-формата}.
 *
 * Для работы используется алгоритм {@code getInstance(GOST3411withGOST3410EL)}.
 *
 * @see Signer
 */

public class XMLSigner implements Signer {

    /**
     *
     * Подпись потока данных.
     *
     * Приватный ключ используется из {@link CryptoContext#getPrivateKey()}.
     *
     * @param data       данные для подписи.
     * @param context    контекст подписи.
     *
     * @return           массив байт (подпись).
     *
     * @see Signer.Type
     *
     */
    @Override
    public byte[] sign(byte[] data, CryptoContext context) throws Exception {

        // An empty array passes this check; only null is rejected, in spite of the message.
        if (data == null)
            throw new IllegalArgumentException("Argument [data] must be not empty");

        if (context == null)
            throw new IllegalArgumentException("Argument [context] must be not empty");

        // A null private key in the context fails in initSign with InvalidKeyException.
        return sign(data, context.getPrivateKey());
    }

    /**
     * Проверка подписи.
     *
     * @param sign      подпись.
     * @param data      данные для проверки.
     * @param context   контекст подписи.
     *
     * @return          {@code true} - подпись коректна.
     *
     * @see Signer.Type
     *
     * @throws NoSuchAlgorithmException нет алгоритма
     * @throws InvalidKeyException      ошибка доступа
     * @throws SignatureException       ошибка в подписи
     */
    @Override
    public boolean verify(byte[] sign, byte[] data, CryptoContext context) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        // Needs the same algorithm name as in JCPHealthChecker; the provider chosen is the first
        // registered one that supplies it.
        Signature signature = Signature.getInstance("GOST3411withGOST3410EL");
        // Unlike sign, null arguments are not checked here; a null context throws
        // NullPointerException.
        signature.initVerify(context.getCertificate());
        signature.update(data);
        // The signature is a raw GOST value over the given bytes, not an XML-DSig structure, so
        // verification uses exactly the bytes that were signed.
        return signature.verify(sign);
    }

    /**
     * Вспомогательный метод подписи массива байт.
     *
     * @param data  данные для подписи.
     * @param key   приватный ключ.
     *
     * @return      массив байт (подпись).
     *
     * @throws NoSuchAlgorithmException нет алгоритма
     * @throws InvalidKeyException      ошибка доступа
     * @throws SignatureException       ошибка в подписи
     */
    private byte[] sign(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {

        // A new Signature object on each call, so calls do not share state and can run
        // concurrently.
        Signature signature = Signature.getInstance("GOST3411withGOST3410EL");
        signature.initSign(key);
        signature.update(data);

        return signature.sign();
    }

    /**
     * Метод тип подписании
     * @return      XML
     */
    @Override
    public Type getType() {
        return Type.XML;
    }
}
