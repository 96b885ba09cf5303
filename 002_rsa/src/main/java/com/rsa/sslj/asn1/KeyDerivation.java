package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;
import com.rsa.jsse.FipsMode;
import com.rsa.jsse.engine.util.ByteUtil;
import com.rsa.jsse.engine.util.Debug;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;

/**
 * Utility class for generating the master secret and key block.
 */
public abstract class KeyDerivation {

    /**
     * Entry i holds i + 1 copies of 'A' + i: "A", "BB", "CCC" and so on. The SSLv3 derivations
     * index it by round, so its ten entries bound how many rounds can run.
     */
    static final byte[][] SSL3_PAD = new byte[10][];

    private static final int PAD_BASE_CHAR = 0x41; // ASCII 'A'

    private static final byte[] MASTER_SECRET_LABEL = HandshakeIO.asciiBytes("master secret");

    private static final byte[] KEY_EXPANSION_LABEL = HandshakeIO.asciiBytes("key expansion");

    /**
     * 384 bits is the 48-byte master secret length.
     */
    private static final int KEY_BLOCK_BITS = 384;

    static {
        for (int i = 0; i < KeyDerivation.SSL3_PAD.length; i++) {
            byte[] pad = new byte[i + 1];
            Arrays.fill(pad, (byte) (KeyDerivation.PAD_BASE_CHAR + i));
            KeyDerivation.SSL3_PAD[i] = pad;
        }
    }

    /*
     * Convert TLS version code to KDF algorithm name.
     */
    private static String getKdfAlgorithm(int version, String suite) {
        String arg;
        // TLS 1.0 and 1.1 share one KDF, while TLS 1.2 names the PRF hash and defaults to SHA256.
        // Any other version, SSLv3 included, raises internal_error (80), so callers must route
        // SSLv3 elsewhere first.
        if (version == ProtocolVersion.TLS_V1.getCode() ||
                version == ProtocolVersion.TLS_V1_1.getCode()) {
            arg = "KDFTLS10";
        } else if (version == ProtocolVersion.TLS_V1_2.getCode()) {
            if (suite == null) {
                suite = "SHA256";
            }
            arg = "KDFTLS12With" + suite;
        } else {
            // internal_error alert
            throw new AlertException("Unexpected TLS Protocol Version: " + version + " (" + ProtocolVersion.fromCode(version).toString() + ")", 80);
        }
        return arg;
    }

    /**
     * Generates a Key Derivation using the TLS PRF (pseudo-random function).
     *
     * @param secretLength                 Length in bits of the derived key that should be returned.
     * @param secretValue                  Secret value.
     * @param seedLabel                    Label for the secret.
     * @param seed                         Seed for the PRF.
     * @param recordProtocolCode           Version of record protocol.
     * @param cipherProvider               PRF hash name for TLS 1.2, SHA256 when null.
     * @param jSafeProvider                Provider.
     * @return Array of length/8 of derived key bytes.
     */
    static byte[] tlsPrf(int secretLength, byte[] secretValue, byte[] seedLabel, byte[] seed,
                         int recordProtocolCode, String cipherProvider, JsafeJCE jSafeProvider)
    {
        byte[] value;
        try {
            String algorithm  = getKdfAlgorithm(recordProtocolCode, cipherProvider);
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(algorithm, jSafeProvider);
            TLSKDFKeyGenSpec tlsKdfKeyGenSpec = new TLSKDFKeyGenSpec(secretLength, secretValue, seedLabel, seed);
            SecretKey secretKey = secretKeyFactory.generateSecret(tlsKdfKeyGenSpec);
            // The encoded bytes are taken before the key and spec are wiped.
            value = secretKey.getEncoded();
            SecretWiper.wipe(secretKey);
            SecretWiper.wipe(tlsKdfKeyGenSpec);

        } catch (Exception ex) {
            // Catching Exception also rewraps the AlertException from getKdfAlgorithm, so every
            // failure here surfaces as alert 80.
            throw new AlertException("Could not compute secret. ", ex, 80);
        }
        return value;
    }

    /**
     * Compute the master secret from the pre-master secret and the initialization data
     * exchanged during the handshake.
     *
     * @param preMasterSecret   The pre-master secret.
     * @param clientRandomData  Client random data.
     * @param serverRandomData  Server random data.
     * @param jSafeProvider     Provider.
     * @return master secret.
     */
    static byte[] computeMasterSecret(byte[] preMasterSecret,
                                      byte[] clientRandomData,
                                      byte[] serverRandomData,
                                      JsafeJCE jSafeProvider,
                                      int recordProtocolCode,
                                      String cipherProvider)
    {
        byte[] value;
        if (Debug.isKeyGen()) {
            Debug.println("Pre-Master Secret", preMasterSecret, true);
        }

        // SSLv3 uses its own MD5/SHA1 construction. Every other version uses the PRF seeded with
        // the client random followed by the server random.
        if (recordProtocolCode == ProtocolVersion.SSLV3.getCode()) {
            value = sslv3MasterSecret(preMasterSecret, clientRandomData, serverRandomData, jSafeProvider);
        } else {
            byte[] seed = new byte[clientRandomData.length + serverRandomData.length];
            System.arraycopy(clientRandomData, 0, seed, 0, clientRandomData.length);
            System.arraycopy(serverRandomData, 0, seed, clientRandomData.length, serverRandomData.length);
            value = tlsPrf(KEY_BLOCK_BITS, preMasterSecret, MASTER_SECRET_LABEL, seed, recordProtocolCode, cipherProvider, jSafeProvider);
        }
        if (Debug.isKeyGen()) {
            Debug.println("Master Secret", value, true);
        }
        return value;
    }

    /**
     * Compute the master secret for the SSLv3 protocol.
     *
     * @param preMasterSecret  Pre-Master Secret.
     * @param clientRandomData Client random data.
     * @param serverRandomData Server random data.
     * @param jsafeProvider    JSafe Provider containing the crypto implementations.
     * @return master secret
     */
    private static byte[] sslv3MasterSecret(byte[] preMasterSecret, byte[] clientRandomData,
                                            byte[] serverRandomData, JsafeJCE jsafeProvider)
    {
        if (FipsMode.isEnabled()) {
            throw new AlertException("SSLV3 is not supported in FIPS-140 Mode.", 80);
        }
        // Three rounds of 16 MD5 bytes fill the 48-byte secret.
        byte[] masterSecret = new byte[48];
        byte[] randomData = ByteUtil.concat(clientRandomData, serverRandomData);
        try {
            MessageDigest messageDigestSHA1 = MessageDigest.getInstance("SHA1", jsafeProvider);
            MessageDigest messageDigestMD5 = MessageDigest.getInstance("MD5", jsafeProvider);
            byte[] dataBuffer = new byte[20];

            /*
         * Prepare the first three blocks of the master secret key
         */
            int offset = 0;
            // Round i computes MD5(pre-master, SHA1(pad i, pre-master, client random, server
            // random)). digest with an offset also resets the digest, so no explicit reset is
            // needed between rounds.
            for (int i = 0; i < 3; i++) {
                messageDigestSHA1.update(SSL3_PAD[i]);
                messageDigestSHA1.update(preMasterSecret);
                messageDigestSHA1.update(randomData);
                messageDigestSHA1.digest(dataBuffer, 0, dataBuffer.length);

                messageDigestMD5.update(preMasterSecret);
                messageDigestMD5.update(dataBuffer);
                messageDigestMD5.digest(masterSecret, offset, 16);
                offset += 16;
            }
        } catch (Exception e) {
            throw new AlertException("Could not compute master secret. ", e, 80);
        }

        return masterSecret;
    }

    /**
     * Derive a key block using the supplied random values.
     *
     * @param masterSecret  The master secret.
     * @param clientData    Client random.
     * @param serverData    Server random.
     * @param mac_bytes            Mac size in bytes.
     * @param encryptionKeyLength  Encryption Key length in bytes.
     * @param initializationLength IV length in bytes.
     * @param jsafeJCE             Provider.
     * @param recordProtocolCode   Version of record protocol.
     * @param cipherProvider       PRF hash name for TLS 1.2.
     * @return rv Key block.
     */
    static byte[] deriveKeyBlock(byte[] masterSecret, byte[] clientData, byte[] serverData,
                                 int mac_bytes, int encryptionKeyLength, int initializationLength,
                                 JsafeJCE jsafeJCE, int recordProtocolCode, String cipherProvider)
    {
        byte[] rv;
        // Bits for both the client and the server side.
        int bitLength = 16 * (mac_bytes + encryptionKeyLength + initializationLength);
        // Example: a 20-byte MAC, a 16-byte key and a 16-byte IV give 16 * 52 = 832 bits, which is
        // 104 bytes.
        if (recordProtocolCode == ProtocolVersion.SSLV3.getCode()) {
            rv = sslv3KeyBlock(masterSecret, clientData, serverData, bitLength, jsafeJCE);
        } else {
            byte[] seed = new byte[clientData.length + serverData.length];
            // Key expansion puts the server random first and the client random second, the reverse
            // of the master secret seed.
            System.arraycopy(serverData, 0, seed, 0, clientData.length);
            System.arraycopy(clientData, 0, seed, clientData.length, serverData.length);
            rv = tlsPrf(bitLength, masterSecret, KEY_EXPANSION_LABEL, seed, recordProtocolCode, cipherProvider, jsafeJCE);
        }
        return rv;
    }

    /**
     * Derive the key block for ssl v3.
     *
     * @param masterSecret  Master secret.
     * @param clientData    Client random.
     * @param serverData    Server random.
     * @param bitsNeeded    Required bits.
     * @param jsafeProvider Provider.
     * @return result Key block.
     */
    private static byte[] sslv3KeyBlock(byte[] masterSecret, byte[] clientData, byte[] serverData,
                                        int bitsNeeded, JsafeJCE jsafeProvider) {
        if (FipsMode.isEnabled()) {
            throw new AlertException("SSLV3 is not supported in FIPS-140 Mode.", 80);
        }
        // Rounds up to whole bytes, e.g. 832 bits gives 104 bytes.
        int bytesNeeded = (bitsNeeded + 7) / 8;
        byte[] result = new byte[bytesNeeded];

        try {
            MessageDigest messageDigestMD5 = MessageDigest.getInstance("MD5", jsafeProvider);
            MessageDigest messageDigestSHA1 = MessageDigest.getInstance("SHA1", jsafeProvider);
            byte[] buffer = new byte[20];

            int index = 0;
            int left = bytesNeeded;
            // Each round yields 16 bytes at offset index * 16. With ten pad entries, a request
            // above 160 bytes would index past SSL3_PAD.
            while (left > 0) {
                messageDigestSHA1.update(SSL3_PAD[index]);
                messageDigestSHA1.update(masterSecret);
                // As in TLS key expansion, the server random is hashed before the client random.
                messageDigestSHA1.update(serverData);
                messageDigestSHA1.update(clientData);
                messageDigestSHA1.digest(buffer, 0, buffer.length);

                messageDigestMD5.update(masterSecret);
                messageDigestMD5.update(buffer);

                // Since we start with 16, we can just shift here instead of dividing.
                if (left >= 16) {
                    messageDigestMD5.digest(result, index << 4, 16);
                } else {
                    // The final partial round digests into a fresh 16-byte array and copies only
                    // the remaining bytes. The loop then ends, so replacing buffer has no later
                    // effect.
                    buffer = messageDigestMD5.digest();
                    System.arraycopy(buffer, 0, result, index << 4, left);
                }

                left -= 16;
                index++;
            }
        } catch (GeneralSecurityException e) {
            throw new AlertException("Could not produce key block: ", e,
                    80);
        }
        return result;
    }
}
