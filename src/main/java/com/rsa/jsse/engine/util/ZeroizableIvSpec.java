package com.rsa.jsse.engine.util;

import com.rsa.sslj.asn1.ProtocolLayer;
import com.rsa.sslj.asn1.SecretWiper;

import javax.crypto.spec.IvParameterSpec;

/**
 * Zeroizable IvParameterSpec which implements ProtocolLayer, so it can be
 * wiped, while getIV() still returns the real value kept in this class.
 */
public class ZeroizableIvSpec extends IvParameterSpec implements ProtocolLayer {

    // Placeholder IV for the superclass; the real IV is kept in this class.
    private static final byte[] ZERO_BYTE = new byte[]{0};

    private final byte[] iv;

    /**
     * Create object used for IV, but which can be wiped if the
     * zeroize method is called.
     */
    public ZeroizableIvSpec(byte[] iv) {
        super(ZERO_BYTE);
        // The IV is cloned so that wiping never touches the caller's array and later caller writes
        // cannot change the IV. A null iv throws NullPointerException.
        this.iv = iv.clone();
    }

    @Override
    public byte[] getIV() {
        // Each call returns a new copy. After zeroize, the copy holds the wiped bytes.
        return iv.clone();
    }

    @Override
    public void zeroize() {
        // The stored array is wiped in place, and the object stays usable.
        SecretWiper.wipe(iv);
    }
}
