package com.rsa.sslj.asn1;

import com.rsa.jsafe.CryptoJ;
import com.rsa.jsafe.JSAFE_SecureRandom;

/**
 * The Secure Random Source is both the source for random information to 
 * be used while interacting with JCE, and an owner for the random number
 * generator itself.
 */

public final class ProtocolSettings {
    private JSAFE_SecureRandom random;
    
    private JSAFE_SecureRandom createDefaultRandom() {
        return (JSAFE_SecureRandom)CryptoJ.getDefaultRandom();
    }

    public synchronized JSAFE_SecureRandom reseedRandom() {
        JSAFE_SecureRandom newRandom = createDefaultRandom();
        if (random != null) {
            byte[] tmp = new byte[40];
            random.nextBytes(tmp);
            newRandom.seed(tmp);
        }
        random = newRandom;
        return newRandom;
    }
    
    public synchronized JSAFE_SecureRandom getSecureRandom() {
        if (random == null) {
            random = createDefaultRandom();
        }
        return random;    
    }
    
    public synchronized void setRandom(JSAFE_SecureRandom toSet) {
        if (toSet == null) {
            throw new IllegalArgumentException("parameter was null");
        }
        random = toSet;    
    }

    public synchronized void seedRandom(byte[] seed) {
        if (random == null) {
            random = createDefaultRandom();
        }
        random.setSeed(seed);
    }
}
