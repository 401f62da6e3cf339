package ru.welrelin.sir.security.jcp.signer.impl;

import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import ru.welrelin.sir.security.jcp.keystores.CryptoContext;
import ru.welrelin.sir.security.jcp.signer.Signer;

/**
 * Реализация {@link Signer} подписи {@code CMS-формата} (RFC 5652, SignedData).
 *
 * Подпись отделённая (данные в неё не включаются), с одним подписантом
 * и его сертификатом. Алгоритм ГОСТ Р 34.11-94 / ГОСТ Р 34.10-2001
 * ({@code GOST3411withGOST3410EL}).
 *
 * @see Signer
 */

public class CMSSigner implements Signer {

    /**
     * Имя алгоритма подписи в операторах <i>Bouncy Castle</i>.
     */
    private static final String SIGNATURE_ALGORITHM = "GOST3411withECGOST3410";

    /**
     * Провайдер операторов <i>Bouncy Castle</i>.
     */
    private static final String PROVIDER = "BC";

    /**
     *
     * Подпись потока данных.
     *
     * Приватный ключ и сертификат используются из {@link CryptoContext}.
     *
     * @param data       данные для подписи.
     * @param context    контекст подписи.
     *
     * @return           массив байт (CMS SignedData).
     *
     * @see Signer.Type
     *
     */
    @Override
    public byte[] sign(byte[] data, CryptoContext context) throws Exception {

        // Only null is rejected here. An empty array is signed like any other data.
        if (data == null)
            throw new IllegalArgumentException("Argument [data] must be not empty");

        if (context == null)
            throw new IllegalArgumentException("Argument [context] must be not empty");

        // The certificate must be an X509Certificate, otherwise this cast throws
        // ClassCastException.
        X509Certificate certificate = (X509Certificate) context.getCertificate();
        // Signs through the provider "BC", so Bouncy Castle must be registered with Security. The
        // private key must also be one that provider accepts.
        ContentSigner contentSigner = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM)
                .setProvider(PROVIDER).build(context.getPrivateKey());

        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // There is one signer info, with digests from the "BC" calculator; the signer is
        // identified by this certificate.
        generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
                new JcaDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
                .build(contentSigner, certificate));
        // The signer's certificate is embedded so that a receiver of the SignedData can find it.
        generator.addCertificates(new JcaCertStore(Collections.singletonList(certificate)));

        // false makes the signature detached: the data is not encapsulated, so verify must be
        // given the same bytes again.
        return generator.generate(new CMSProcessableByteArray(data), false).getEncoded();
    }

    /**
     * Проверка подписи.
     *
     * @param sign      подпись (CMS SignedData).
     * @param data      данные для проверки.
     * @param context   контекст подписи.
     *
     * @return          {@code true} - подпись коректна.
     *
     * @see Signer.Type
     *
     * @throws Exception при ошибке разбора или проверки подписи.
     */
    @Override
    public boolean verify(byte[] sign, byte[] data, CryptoContext context) throws Exception {

        // The data is re-attached as the content. Any byte that differs shows up as a digest
        // mismatch.
        CMSSignedData signedData = new CMSSignedData(new CMSProcessableByteArray(data), sign);
        // Signatures are checked only against the context certificate, never against the
        // certificates embedded in the signature.
        SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
                .setProvider(PROVIDER).build((X509Certificate) context.getCertificate());

        // Every signer must pass. A digest mismatch gives false, while any other failure
        // propagates as an exception.
        for (SignerInformation signer : signedData.getSignerInfos().getSigners()) {
            try {
                if (!signer.verify(verifier))
                    return false;
            } catch (CMSSignerDigestMismatchException e) {
                return false;
            }
        }
        // A SignedData with no signers gives false, so an empty signature never passes.
        return signedData.getSignerInfos().size() > 0;
    }

    /**
     * Метод тип подписании
     * @return      CMS
     */
    @Override
    public Type getType() {
        return Type.CMS;
    }
}
