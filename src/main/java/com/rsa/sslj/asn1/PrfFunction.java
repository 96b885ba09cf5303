/*
 * Implements the TLS pseudo-random function, which expands a secret with a label and seed into a
 * requested number of bytes. compute allocates the output and delegates to expandInto, which picks
 * the scheme by protocol code. Below TLS 1.2 it XORs an HMAC-MD5 expansion and an HMAC-SHA1
 * expansion of the two secret halves; otherwise it runs a single HMAC expansion with the given
 * hash, SHA256 by default. hmacExpand produces the chained HMAC blocks.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

// TLS pseudo-random function
public abstract class PrfFunction {
    /* static package */
    static byte[] compute(byte[] secret, byte[] label, byte[] seed, int length, JsafeJCE provider,
        int version, String algorithm) {
        // A null secret is used as an empty key rather than causing a failure.
        if (secret == null) {
            secret = new byte[] {};
        }

        final byte[] output = new byte[length];
        expandInto(secret, label, seed, output, 0, length, provider, version, algorithm);

        return output;
    } // prf(byte[], byte[], byte[], int, JsafeJCE, int, String)

    /* static package */
    static void expandInto(byte[] secret, byte[] label, byte[] seed, byte[] output, int offset,
        int length, JsafeJCE provider, int version, String algorithm) {
        final byte[] labelAndSeed = new byte[seed.length + label.length];
        System.arraycopy(label, 0, labelAndSeed, 0, label.length);
        System.arraycopy(seed, 0, labelAndSeed, label.length, seed.length);

        if (version < ProtocolVersion.TLS_V1_2.getCode()) {
            // Older versions XOR an MD5 and a SHA1 expansion of the two secret halves
            final int l1 = (secret.length + 1) >> 1;
            // The halves overlap by one byte for odd lengths: a 5-byte secret gives l1 = 3, so s1
            // is bytes 0..2 and s2 is bytes 2..4.
            final byte[] s1 = new byte[l1];
            System.arraycopy(secret, 0, s1, 0, l1);
            final byte[] s2 = new byte[l1];
            System.arraycopy(secret, secret.length - l1, s2, 0, l1);
            final byte[] p1 = new byte[length];
            final byte[] p2 = new byte[length];

            hmacExpand(s1, labelAndSeed, p1, p1.length, 0, "MD5", provider);
            hmacExpand(s2, labelAndSeed, p2, p2.length, 0, "SHA1", provider);
            for (int i = 0; i < length; i++) {
                output[i + offset] = (byte)(p1[i] ^ p2[i]);
            }
        } else {
            if (algorithm == null) {
                algorithm = "SHA256";
            }
            final byte[] p = new byte[length];
            hmacExpand(secret, labelAndSeed, p, length, 0, algorithm, provider);
            System.arraycopy(p, 0, output, offset, length);
        }
    } // prfInto(byte[], byte[], byte[], byte[], int, int, JsafeJCE, int, String)

    private static void hmacExpand(byte[] hmacKey, byte[] labelAndSeed, byte[] output,
        int outputLength, int offset, String algorithm, JsafeJCE provider) {
        try {
            final Mac hmac = Mac.getInstance(("Hmac" + algorithm), provider);
            hmac.init(new SecretKeySpec(hmacKey, ("Hmac" + algorithm)));

            // A(1)
            hmac.update(labelAndSeed);
            byte[] A_i = hmac.doFinal();
            int i = 0; // Number of bytes produced

            while (i < outputLength) {
                hmac.update(A_i, 0, A_i.length);

                // The clone shares the state already fed with A(i). One copy finishes HMAC(A(i) +
                // labelAndSeed) for the output block, while the original finishes A(i+1) =
                // HMAC(A(i)); doFinal also resets hmac for the next round.
                final Mac currentHmac = (Mac)hmac.clone();
                currentHmac.update(labelAndSeed, 0, labelAndSeed.length);
                A_i = hmac.doFinal();
                final byte[] buffer = currentHmac.doFinal();

                i += A_i.length;
                if (i < outputLength) {
                    System.arraycopy(buffer, 0, output, offset, A_i.length);
                    offset += A_i.length;
                } else {
                    // The last block is truncated to what is left: with outputLength 48 and a
                    // 32-byte hash, the first round copies 32 bytes and the second copies 48 - 32
                    // = 16. Callers here pass offset 0, so offset equals the number of bytes
                    // written.
                    System.arraycopy(buffer, 0, output, offset, outputLength - offset);
                }
            } // while
        } catch (Exception e) {
            throw new AlertException("Could not perform HMAC: ", e, 80); // internal_error
        }
    } // hmacExpand(byte[], byte[], byte[], int, int, String, JsafeJCE)
} // class PrfFunction
