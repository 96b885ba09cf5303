/*
 * Hands out one key pair per caller-supplied key and regenerates it after a fixed number of uses.
 * All access goes through a single synchronized static method over a shared map.
 */
package com.rsa.sslj.asn1;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.Map;

public class KeyPairCache {
    private static final Map cache = new HashMap();
    private static final int MAX_USES = 100;

    public static synchronized KeyPair getOrGenerate(
            Object key, KeyPairGenerator generator,
            AlgorithmParameterSpec params, SecureRandom random)
    throws InvalidAlgorithmParameterException {
        CachedKeyPair ckp = (CachedKeyPair)cache.get(key);
        KeyPair kp = null;
        // The pre-increment counts every lookup. A new pair starts at 0 and is returned by the
        // call that generates it, then by 99 more lookups (uses 1 to 99). The lookup that raises
        // uses to 100 generates a new pair.
        if (ckp != null && ++ckp.uses < MAX_USES) {
            kp = ckp.keyPair;
        }
        if (kp == null) {
            generator.initialize(params, random);
            kp = generator.genKeyPair();
            ckp = new CachedKeyPair(kp, 0);
        }
        cache.put(key, ckp);
        return kp;
    }

    private static class CachedKeyPair {
        KeyPair keyPair;
        int uses;

        public CachedKeyPair(KeyPair keyPair, int uses) {
            this.keyPair = keyPair;
            this.uses = uses;
        }
    }
}
