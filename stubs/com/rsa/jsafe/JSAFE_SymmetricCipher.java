/*
 * Stand-in for the legacy JSAFE symmetric cipher of Crypto-J (the maker's other product): built from a
 * PKCS #8 EncryptedPrivateKeyInfo, it decrypts with the JDK's password-based cipher named there.
 */
package com.rsa.jsafe;

import java.security.AlgorithmParameters;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class JSAFE_SymmetricCipher {

    private final AlgorithmParameters params;
    private final String algorithm;
    private JSAFE_SecretKey key;
    private Cipher cipher;

    private JSAFE_SymmetricCipher(byte[] encoded, int offset) throws JSAFE_Exception {
        try {
            EncryptedPrivateKeyInfo info =
                new EncryptedPrivateKeyInfo(Arrays.copyOfRange(encoded, offset, encoded.length));
            params = info.getAlgParameters();
            // PBES2 parameters name the full algorithm, e.g. PBEWithHmacSHA256AndAES_256
            algorithm = params != null && info.getAlgName().equals("PBES2") ? params.toString() : info.getAlgName();
        } catch (Exception e) {
            throw new JSAFE_Exception("Cannot read the PKCS #8 algorithm: " + e.getMessage());
        }
    }

    /**
     * The device argument is ignored in this stub, so decryption always runs in software through
     * the JDK's password-based cipher, whereas JSAFE uses the device name to choose the
     * implementation.
     */
    public static JSAFE_SymmetricCipher getInstance(byte[] encoded, int offset, String device) throws JSAFE_Exception {
        return new JSAFE_SymmetricCipher(encoded, offset);
    }

    /**
     * The FIPS 140 context is ignored here as well; this overload acts exactly like the one above.
     */
    public static JSAFE_SymmetricCipher getInstance(byte[] encoded, int offset, String device, FIPS140Context fips)
        throws JSAFE_Exception {
        return new JSAFE_SymmetricCipher(encoded, offset);
    }

    public JSAFE_SecretKey getBlankKey() {
        key = new JSAFE_SecretKey();
        return key;
    }

    public void decryptInit(JSAFE_SecretKey key) throws JSAFE_Exception {
        try {
            cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(key.password)), params);
        } catch (Exception e) {
            throw new JSAFE_Exception("Cannot decrypt with " + algorithm + ": " + e.getMessage());
        }
    }

    public byte[] decryptUpdate(byte[] data, int offset, int length) throws JSAFE_Exception {
        byte[] out = cipher.update(data, offset, length);
        return out != null ? out : new byte[0];
    }

    public byte[] decryptFinal() throws JSAFE_Exception {
        try {
            return cipher.doFinal();
        } catch (Exception e) {
            throw new JSAFE_Exception("Decryption failed: " + e.getMessage());
        }
    }

    public void clearSensitiveData() {
        if (key != null && key.password != null) {
            Arrays.fill(key.password, '\0');
        }
    }
}
