package ru.welrelin.sir.security.jcp.applet;

import java.awt.HeadlessException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;

import ru.CryptoPro.JCP.tools.Encoder;
import ru.welrelin.sir.security.jcp.keystores.CryptoContext;
import ru.welrelin.sir.security.jcp.keystores.KeyStoreUtils;
import ru.welrelin.sir.security.jcp.signer.Signer;
import ru.welrelin.sir.security.jcp.signer.impl.CMSSigner;
import ru.welrelin.sir.security.jcp.signer.impl.XMLSigner;
import ru.welrelin.sir.security.jcp.utils.Base64;

/**
 * Applet провайдера СКЗИ для ПК <i>"Крипто-Про JCP"</i>.
 * <br>
 * Предоставляет функционал подписи CMS/XML по <i>JDK</i>.
 * <br>
 * При подписи XML со строкового типа байт массив потока данных
 * получается в кодировке платформы по умолчанию.
 * <br>
 * Функционал апплета не зависит от специфики ПК и определяется самим <i>СКЗИ</i>.
 *
 */
public class SignApplet extends JApplet {

    /**
     * Логгер.
     */
    private static final Logger logger = Logger.getLogger(SignApplet.class.getName());

    /**
     * Формат вывода ПРОП сертификата.
     */
    private final SimpleDateFormat VALIDITY_FORMAT = new SimpleDateFormat("MMM dd HH:mm:ss yyyy 'GMT'Z");

    /**
     * Мап для выбора обработчика подписи.
     *
     * Могут использоваться, следующие типы обработчиков:
     *
     * <ul>
     *     <li>{@link Signer.Type#CMS}</li>
     *     <li>{@link Signer.Type#XML}</li>
     * </ul>
     */
    private final Map<Signer.Type, Signer> SIGNER_MAP = new ConcurrentHashMap<>();

    /**
     * Список используемых ключевых хранилищ.
     *
     * Данный <i>Apple</i> использует профиль <i>JCP</i> для работы со следующими ключевыми контейнерами:
     *
     * <ul>
     *   <li>HDImageStore</li>
     * </ul>
     *
     * При подписи и получении сертификата используется первый контейнер в перечне.
     *
     * Функционал апплета не завис от специфики ПК и определяется самим <i>СКЗИ</i>.
     */
    private final List<String> KEY_STORES = new ArrayList<>();

    /**
     * {@code key-value} Операция декодирования/кодирования строки.
     */
    private final Encoder encoder = new Encoder();

    /**
     * Код ошибки.
     */
    private String errorCode = null;

    /**
     * Признак корректности работы JCP.
     */
    private boolean isValid = false;

    /**
     * Метод инициализации <i>Applet</i>'а.
     */
    public SignApplet() throws HeadlessException {

        // Signers are keyed by their own getType(), so a second signer reporting the same type
        // would replace the first.
        Signer value = new CMSSigner();
        SIGNER_MAP.put(value.getType(), value);
        value = new XMLSigner();
        SIGNER_MAP.put(value.getType(), value);

        // Every signing and certificate call uses index 0, so the first store in this list is
        // always the one used.
        KEY_STORES.add("HDImageStore");

        // The check runs once in the constructor; providers added or removed later do not change
        // isValid.
        isValid = JCPHealthChecker.check();
    }

    /**
     * @return  {@code true} - apple функционален.
     */
    @Override
    public boolean isValid() {
        return isValid;
    }

    /**
     * Метод подписи буфера байт.
     *
     * Для генерации подписи используется ключевой контейнер,
     * который создается штатными средствами <i>"Крипто-ПРО"</i>.
     *
     * @param signType       тип подписи (@see {@link ru.welrelin.sir.security.jcp.signer.Signer.Type})
     * @param store          используемый тип поддерживаемого ключевого контейнера.
     * @param alias          имя ключевого контейнера.
     * @param keyPassword    пин-код ключевого хранилища.
     * @param signInfo       подписываемый масив байт.
     *
     * @return  подпись в виде: {@code "base64"}.
     * @throws Exception     в слкчае возникновения ошибки.
     */
    private String sign(Signer.Type signType, String store, String alias, String keyPassword, byte[] signInfo) throws Exception {

        // Looked up by type; signCMS and signXml only pass CMS or XML, and both are registered in
        // the constructor.
        Signer signer = SIGNER_MAP.get(signType);

        alias = decodeAlias(alias);

        // The same alias is used as both certificate alias and key alias, so the container must
        // hold the key and its certificate under one name.
        CryptoContext cc = KeyStoreUtils.loadCryptoContext(store, alias, alias, keyPassword);
        // The raw signature bytes from the signer are turned into text by the CryptoPro Encoder
        // before they are returned.
        return encoder.encode(signer.sign(signInfo, cc));
    }

    /**
     * Метод подписи строки.
     *
     * Используется тип подписи {@link Signer.Type#CMS}.
     * Для генерации подписи используется ключевой контейнер,
     * который создается штатными средствами <i>"Крипто-ПРО"</i>.
     *
     * Подписываемые данные передаются в виде строки <i>base64</i>.
     *
     *
     * @param alias             имя ключевого контейнера.
     * @param keyPassword       пин-код ключевого хранилища.
     * @param signInfo          подписываемые данные в виде {@code "base64"}.
     * @return                  подпись в виде: {@code "base64"}.
     *
     * @see Signer.Type
     */
    public String signCMS(String alias, String keyPassword, String signInfo) {
        // errorCode is reset on every call, so getErrorCode reports only the result of the most
        // recent public call.
        errorCode = null;
        String signValue = "";
        try {

            // Null or empty arguments are not thrown to the caller; they end in the catch, which
            // returns "" and sets errorCode to the message.
            if (alias == null || alias.isEmpty())
                throw new IllegalArgumentException("Argument [alias] mast be not empty");

            if (keyPassword == null || keyPassword.isEmpty())
                throw new IllegalArgumentException("Argument [certAlias] mast be not empty");

            if (signInfo == null || signInfo.isEmpty())
                throw new IllegalArgumentException("Argument [signInfo] mast be not empty");

            // signInfo must be Base64 text; a decode failure is also reported through errorCode.
            byte[] decodedBuff = Base64.decode(signInfo);
            signValue = sign(Signer.Type.CMS, KEY_STORES.get(0), alias, keyPassword, decodedBuff);
        } catch (Exception e) {
            errorCode = e.getLocalizedMessage();
            logger.log(Level.SEVERE, e.getLocalizedMessage());
        }
        // On failure the result is an empty string, not null, so callers must check getErrorCode.
        return signValue;
    }

    /**
     * Метод подписи XML.
     *
     * Используется тип подписи {@link Signer.Type#XML}.
     * Для генерации подписи используется ключевой контейнер,
     * который создается штатными средствами <i>"Крипто-ПРО"</i>.
     *
     * Байт массив потока данных получается из строки
     * в кодировке платформы по умолчанию.
     *
     * @param alias                 имя ключевого контейнера.
     * @param keyPassword           пин-код ключевого хранилища.
     * @param signInfo              подписываемая строка.
     * @return                      подпись в виде: {@code "base64"}.
     *
     * @see Signer.Type
     */
    public String signXml(String alias, String keyPassword, String signInfo) {
        errorCode = null;
        String signValue = "";
        try {

            if (alias == null || alias.isEmpty())
                throw new IllegalArgumentException("Argument [alias] mast be not empty");

            if (keyPassword == null || keyPassword.isEmpty())
                throw new IllegalArgumentException("Argument [certAlias] mast be not empty");

            if (signInfo == null || signInfo.isEmpty())
                throw new IllegalArgumentException("Argument [signInfo] mast be not empty");

            // getBytes() uses the platform default charset, so the signed bytes for non-ASCII XML
            // depend on the client's locale.
            signValue = sign(Signer.Type.XML, KEY_STORES.get(0), alias, keyPassword, signInfo.getBytes());
        } catch (Exception e) {
            errorCode = e.getLocalizedMessage();
            logger.log(Level.SEVERE, e.getLocalizedMessage());
        }
        return signValue;
    }

    /**
     * Метод получения перечня подключившихся ключей.
     *
     * @return          Строка ключей через запятую
     * (формат элемента см. {@link #getKeyList()})
     */
    public String getKeysInfo (){
        // Same format as getKeyList joined with commas; a comma inside an alias or name makes the
        // result ambiguous to split.
        errorCode = null;
        StringBuilder keysBuff = new StringBuilder();
        // The index runs across all stores, so numbering continues from one store to the next.
        int i = 0;

        /* Перебираем все подключаемые хранилища */
        for (String storeType : KEY_STORES) {
            try {
                KeyStore keyStore = KeyStore.getInstance(storeType);
                // A null load stream makes the store read its containers through the provider
                // instead of from a file.
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();

                  /* Перебираем все алиасы в хранилище */
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    // An entry with no X509 certificate has nothing to list and is skipped.
                    Certificate certificate = keyStore.getCertificate(alias);
                    if (!(certificate instanceof X509Certificate))
                        continue;
                    X509Certificate cert = (X509Certificate) certificate;

                    String issuerInf = extractPrincipalInfo(cert.getIssuerDN());
                    String subjectInf = extractPrincipalInfo(cert.getSubjectDN());

                    // The empty fields between "::" separators are intentional padding and keep
                    // the positions described in getKeyList's format.
                    String ki = i + "::" + alias + "::" + subjectInf + "::" + issuerInf + "::::::::"
                            + VALIDITY_FORMAT.format(cert.getNotBefore()) + "::"
                            + VALIDITY_FORMAT.format(cert.getNotAfter());

                    keysBuff.append(ki).append(",");
                    i++;
                }
            } catch (Exception e) {
                errorCode = e.getLocalizedMessage();
                logger.log(Level.SEVERE, e.getLocalizedMessage());
            }
        }

        // Example: two keys produce "0::a::...,1::b::..."; the substring drops the last comma and
        // leaves "" when nothing was found.
        String keyList = keysBuff.toString();
        /* Убираем завершающую запятую */
        if (!keyList.isEmpty())
            keyList = keyList.substring(0, keyList.length() - 1);
        logger.log(Level.INFO, String.format("Load keys list -- [%s]", keyList));
        return keyList;
    }

    /**
     * Метод получения перечня подключившихся ключей.
     *
     * Формат строки:
     * <pre>{@code
     *              "{номер пп}::{alias ключа}::{CN и O владельца}::{CN и O издателя}::::::::{начало действия}::{окончание действия}"
     * }</pre>
     *
     * Для тестовых нужд:
     * <ul>
     *     <li>указанны лишние разделитильные символы;</li>
     *     <li>даты начала и окончания действия сертификата выводятся в формате {@code VALIDITY_FORMAT}.</li>
     * </ul>
     *
     * @return          Строка ключей
     */
    public List<String> getKeyList () {
        errorCode = null;
        List<String> keyList = new ArrayList<>();
        int i= 0;

        /* Перебираем все подключаемые хранилища */
        for (String storeType : KEY_STORES) {
            try {
                KeyStore keyStore = KeyStore.getInstance(storeType);
                keyStore.load(null);
                Enumeration<String> aliases = keyStore.aliases();

                  /* Перебираем все алиасы в хранилище */
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    Certificate certificate = keyStore.getCertificate(alias);
                    if (!(certificate instanceof X509Certificate))
                        continue;
                    X509Certificate cert = (X509Certificate)certificate;

                    String issuerInf = extractPrincipalInfo(cert.getIssuerDN());
                    String subjectInf = extractPrincipalInfo(cert.getSubjectDN());

                    String ki = i + "::" + alias + "::" + subjectInf + "::" + issuerInf + "::::::::"
                            + VALIDITY_FORMAT.format(cert.getNotBefore()) + "::"
                            + VALIDITY_FORMAT.format(cert.getNotAfter());

                    keyList.add(ki);
                    i++;
                }
            } catch (Exception e) {
                errorCode = e.getLocalizedMessage();
                logger.log(Level.SEVERE, e.getLocalizedMessage());
            }
        }

        logger.log(Level.INFO, String.format("Load keys list -- %s", keyList.toString()));
        return keyList;
    }

    /**
     * Парсер переданного объекта.
     *
     * Парсится ссылка на имя вида:
     * <pre>{@code
     * CN=Sample Name, OU=Unit, O=Sample Org
     * }</pre>
     *
     * Сформированный результат вида:
     * <pre>{@code
     *      Sample Name Sample Org
     * }</pre>
     *
     * @param principal  переданный объект
     * @return           строка CN= O=
     */
    private String extractPrincipalInfo(Principal principal) {
        // Splitting on "," breaks names whose values hold escaped commas. The "o=" test also
        // matches "ou=", so a later OU part can replace the O value.
        String[] nameParts = principal.getName().split(",");
        String organization = "";
        String commonName = "";
        for (String part : nameParts) {
            if (part.toLowerCase().contains("cn="))
                commonName = part.trim().split("=")[1];
            if (part.toLowerCase().contains("o="))
                organization = part.trim().split("=")[1];
        }

        // Example: "CN=Ivanov, O=Org" gives "Ivanov Org"; without O only the CN is returned, with
        // no trailing space.
        return commonName + (organization.isEmpty() ? "" : " " + organization);
    }

    /**
     * Метод получения сертфиката по имени ключа.
     *
     * @param alias        имя ключа.
     * @return             base64 сертфиката.
     */
    public String getCertificate(String alias) {

        errorCode = null;
        // Returns null rather than "" on failure, unlike the signing methods.
        String encCert = null;
        try {

            if (alias == null || alias.isEmpty())
                throw new IllegalArgumentException("Argument [alias] mast be not empty");

            alias = decodeAlias(alias);
            KeyStore keyStore = KeyStore.getInstance(KEY_STORES.get(0));
            keyStore.load(null);
            Certificate certificate = keyStore.getCertificate(alias);
            // A missing alias gives a null certificate, which fails here; the catch then sets
            // errorCode.
            logger.log(Level.INFO, String.format("Load alias - [%s] certificate - [%s]", alias, ((X509Certificate)certificate).getSubjectDN().getName()));

            encCert = Base64.encodeBytes(certificate.getEncoded());
        } catch (Exception e){
            errorCode = e.getLocalizedMessage();
            logger.log(Level.SEVERE, e.getLocalizedMessage(), e);
        }
        return encCert;
    }

    /**
     * Метод преобразования имени ключа; возвращает имя без изменений.
     */
    private String decodeAlias(String alias) {
        return alias;
    }

    /**
     * Метод возвращает последнюю возникшую ошибку из методов класса.
     * Если ошибки не произошло, то код ошибки (@code{null}).
     *
     * @return     код ошибки или {@code null}.
     */
    public String getErrorCode() {
        // Shared by all public calls; if calls come from several threads, one call's reset can
        // hide another call's error.
        return this.errorCode;
    }

    public String getJREVersion() {
        return System.getProperty("java.version");
    }
}
