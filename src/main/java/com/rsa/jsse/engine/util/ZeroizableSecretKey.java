package com.rsa.jsse.engine.util;

import com.rsa.sslj.asn1.ProtocolLayer;
import com.rsa.sslj.asn1.SecretWiper;

import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Zeroizable SecretKey which implements ProtocolLayer, so it can be wiped,
 * while getEncoded() still returns the real key kept in this class.
 */
public class ZeroizableSecretKey extends SecretKeySpec implements ProtocolLayer {

    /**
     * One byte is used because SecretKeySpec rejects an empty key.
     */
    private final static byte[] ZERO_BYTE = new byte[]{0};

    private final byte[] k;

    /**
     * Create object used for SecretKey, but which can be wiped if the
     * zeroize method is called.
     */
    public ZeroizableSecretKey(byte[] k, String algorithm) {
        // Placeholder key for the superclass; the real key is kept in this class.
        super(ZERO_BYTE, algorithm);
        // The key is cloned so that zeroize wipes only this object's copy. A null k throws
        // NullPointerException.
        this.k = k.clone();
    }

    @Override
    public byte[] getEncoded() {
        return k.clone();
    }

    @Override
    public void zeroize() {
        SecretWiper.wipe(k);
    }

    /**
     * Delegated hash code.
     */
    @Override
    public int hashCode() {
        // same scheme as SecretKeySpec, computed without copying the key.
        int hash = 0;
        // Index 0 never contributes. For example, key {9,2,3} gives 2*1 + 3*2 = 8 before the XOR
        // with the algorithm hash.
        for (int i = 1; i < k.length; i++) {
            hash += k[i] * i;
        }
        // TripleDES hashes as "desede" so that keys which equals treats as the same algorithm also
        // hash alike.
        if (getAlgorithm().equalsIgnoreCase("TripleDES")) {
            return hash ^ "desede".hashCode();
        } else {
            return hash ^ getAlgorithm().toLowerCase(Locale.ENGLISH).hashCode();
        }
    }

    /**
     * Delegated equals implementation.
     */
    @Override
    public boolean equals(Object obj) {
        // see definition of SecretKeySpec.equals(Object obj)
        if (this == obj) {
            return true;
        }
        // Any SecretKey implementation can be equal, not only this class.
        if (!(obj instanceof SecretKey)) {
            return false;
        }
        String thatAlg = ((SecretKey)obj).getAlgorithm();
        if (!(thatAlg.equalsIgnoreCase(this.getAlgorithm()))) {
            // DESede and TripleDES are accepted as the same algorithm in either order.
            if (!((thatAlg.equalsIgnoreCase("DESede")
                    && this.getAlgorithm().equalsIgnoreCase("TripleDES"))
                    || (thatAlg.equalsIgnoreCase("TripleDES")
                    && this.getAlgorithm().equalsIgnoreCase("DESede")))) {
                return false;
            }
        }

        byte[] thatKey = ((SecretKey)obj).getEncoded();
        // The comparison uses the stored bytes directly, so no extra copy of this key is made.
        boolean result = MessageDigest.isEqual(this.k, thatKey);
        SecretWiper.wipe(thatKey);
        return result;
    }
}
