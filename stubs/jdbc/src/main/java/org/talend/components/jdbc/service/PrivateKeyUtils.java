// Stand-in for the maker's base JDBC connector: only the members 033_ee calls.
package org.talend.components.jdbc.service;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/** Reads a PEM PKCS#8 RSA private key, encrypted (with its password) or not. */
public final class PrivateKeyUtils {

    private PrivateKeyUtils() {
    }

    public static PrivateKey getPrivateKey(final String pem, final String password, final I18nMessage i18n) {
        try {
            final boolean encrypted = pem.contains("ENCRYPTED PRIVATE KEY");
            final byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
            PKCS8EncodedKeySpec spec;
            if (encrypted) {
                final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(der);
                final SecretKeyFactory factory = SecretKeyFactory.getInstance(info.getAlgName());
                final Cipher cipher = Cipher.getInstance(info.getAlgName());
                cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new PBEKeySpec(password == null ? new char[0] : password.toCharArray())),
                        info.getAlgParameters());
                spec = info.getKeySpec(cipher);
            } else {
                spec = new PKCS8EncodedKeySpec(der);
            }
            return KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (final Exception e) {
            throw new IllegalArgumentException("Invalid private key: " + e.getMessage(), e);
        }
    }
}
