package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Cache for generated key pairs.  Each cached key pair is handed out as a copy
 * at most {@link #MAX_USES} times; after that a new key pair is generated.
 * The {@link #getKeyPair} method should be used in place of
 * <code>KeyPairGenerator</code>'s <code>generateKeyPair</code>.
 */
public class KeyPairCache {

    /** Underlying cache. */
    private static final ConcurrentMap<Object,Entry> cache = new ConcurrentHashMap<Object,Entry>();

    /** Max number of uses we allow per key pair. */
    private static final int MAX_USES = 100;

    /**
     * Get a key pair from the cache.
     *
     * @param keyKey            Each unique value should correspond to a single provider and algorithm
     *                          parameters.  Additional uniqueness here can be used to limit key
     *                          cross-references, such as cross-suite usage.
     * @param algorithm         Algorithm.
     * @param keyPairFactory    KeyPairFactory.
     * @param algorithmSpec     Parameters to the key pair algorithm.
     * @param secureRandom      Random data source.
     * @return non-shared reference to an algorithm key pair.
     * @throws java.security.InvalidAlgorithmParameterException
     *          If the parameters are not compatible
     *          with the algorithm.
     * @throws NoSuchAlgorithmException             If the algorithm does not exists.
     */
    public static KeyPair getKeyPair(Object keyKey, String algorithm,
                                     JsafeJCE keyPairFactory, AlgorithmParameterSpec algorithmSpec,
                                     SecureRandom secureRandom)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        return getKeyPair(keyKey, algorithm, keyPairFactory, algorithmSpec, secureRandom, null);
    }

    /**
     * Get a key pair from the cache.
     *
     * @param keyKey            Each unique value should correspond to a single provider and algorithm
     *                          parameters.  Additional uniqueness here can be used to limit key
     *                          cross-references, such as cross-suite usage.
     * @param algorithm         Algorithm.
     * @param keyPairFactory    KeyPairFactory.
     * @param algorithmSpec     Parameters to the key pair algorithm.
     * @param secureRandom      Random data source.
     * @param seedBytes         Bytes which are used to seed the {@link SecureRandom} utility to
     *                          supplement the randomness when generating keys.
     * @return non-shared reference to an algorithm key pair.
     * @throws java.security.InvalidAlgorithmParameterException
     *                              If the parameters are not compatible
     *                              with the algorithm.
     * @throws NoSuchAlgorithmException If the algorithm does not exists.
     */
    public static KeyPair getKeyPair(Object keyKey, String algorithm,
                                     JsafeJCE keyPairFactory, AlgorithmParameterSpec algorithmSpec, SecureRandom secureRandom,
                                     byte[] seedBytes)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException
    {
        // Lookup the key in the cache.
        Entry entry = cache.get(keyKey);
        // When threads race, putIfAbsent leaves exactly one Entry in the map. A losing thread
        // adopts the winner's entry and drops its own.
        if (entry == null) {
            Entry fresh = new Entry();
            entry = cache.putIfAbsent(keyKey, fresh);
            // If succeeded, then we won the race and populate the entry, else somebody else got there first.
            if (entry == null) {
                entry = fresh;
            }
        }
        Entry next;
        KeyPair rv;
        // Loops until some entry yields a copy. A new key starts with an empty Entry, so its first
        // call always generates a pair.
        while ((rv = entry.takeKeyPair(keyPairFactory)) == null) {
            // generateNext is synchronized and remembers its result. Threads holding the same
            // exhausted entry therefore share one successor, and only one pair is generated.
            next = entry.generateNext(algorithm, keyPairFactory, algorithmSpec, secureRandom, seedBytes);
            // If the key is now replaced, then we won the race and insert the key information, otherwise somebody else
            // won the race and inserted their entry.  Both outcomes end up with the appropriate entry in the
            // map at this key, so reset it and check again.
            if (cache.replace(keyKey, entry, next)) {
                entry = next;
            } else {
                entry = cache.get(keyKey);
            }
        }
        // rv is a fresh copy, so the caller may wipe or change it without touching the cached
        // pair.
        return rv;
    }

    /**
     * Create a copy of the specified key pair.
     *
     * @param keyPair          A key pair.
     * @param keyPairGenerator Provider.
     * @return copy of the supplied key pair.
     */
    static KeyPair copyKeyPair(KeyPair keyPair, JsafeJCE keyPairGenerator) {
        try {
            // The copy is rebuilt from the encoded forms through the same provider, so the cached
            // private key object is never handed out.
            KeyFactory keyFactory = KeyFactory.getInstance(keyPair.getPrivate().getAlgorithm(), keyPairGenerator);
            PublicKey pub = keyFactory.generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
            byte[] bytes = keyPair.getPrivate().getEncoded();
            PrivateKey priv = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
            // Clears the temporary PKCS#8 bytes once the private key object exists.
            SecretWiper.wipe(bytes);
            return new KeyPair(pub, priv);
        } catch (NoSuchAlgorithmException e) {
            throw new CodecException(e);
        } catch (InvalidKeySpecException e) {
            throw new CodecException(e);
        }
    }

    /**
     * An entry in the key pair cache.
     */
    private static class Entry {

        /**
         * Cached key pair, or null for an empty entry.
         */
        private final KeyPair keyPair;

        /**
         * Number of times the key pair was requested.
         */
        private final AtomicInteger uses = new AtomicInteger(0);

        /**
         * Guarded by the <code>Entry</code> monitor.
         */
        private Entry next;

        /**
         * Create an <code>Entry</code> initialized to contain no key pair
         * data.
         */
        Entry() {
            // An empty entry: takeKeyPair always returns null for it, which forces generation of a
            // successor.
            this(null);
        }

        /**
         * Create an <code>Entry</code> initialized to contain a key pair.
         */
        private Entry(KeyPair keyPair) {
            this.keyPair = keyPair;
        }

        /**
         * Returns a cloned key pair or null if this entry cannot provide
         * one.
         *
         * @param keyPairGenerator Key Pair Generator.
         * @return clone of the key pair.
         */
        synchronized KeyPair takeKeyPair(JsafeJCE keyPairGenerator) {
            // The counter keeps rising past the limit. With MAX_USES at 100, calls 1 to 100 return
            // copies and every later call returns null.
            if (this.keyPair != null && this.uses.incrementAndGet() <= KeyPairCache.MAX_USES) {
                return copyKeyPair(this.keyPair, keyPairGenerator);
            } else {
                if (this.keyPair != null) {
                    if (Debug.isVerbose()) {
                        Debug.println("Clearing sensitive key pair data from the cache");
                    }
                    // Once exhausted, the cached pair is wiped. Every later call on this entry
                    // wipes it again.
                    SecretWiper.wipe(this.keyPair);
                }
            }
            return null;
        }

        /**
         * Returns the entry following this one, generating it with a new
         * key pair if none exists yet.
         *
         * @param algorithm            Algorithm.
         * @param keyPairFactory       KeyPairFactory.
         * @param algorithmSpec        Parameters to the key pair algorithm.
         * @param secureRandom         Random data source.
         * @param seedBytes            Bytes which are used to seed the {@link SecureRandom} utility to
         *                             supplement the randomness when generating keys.
         * @return The next entry.
         * @throws java.security.InvalidAlgorithmParameterException
         *                              If the parameters are not compatible
         *                              with the algorithm.
         * @throws NoSuchAlgorithmException If the algorithm does not exists.
         */
        synchronized Entry generateNext(String algorithm,
                                        JsafeJCE keyPairFactory, AlgorithmParameterSpec algorithmSpec, SecureRandom secureRandom,
                                        byte[] seedBytes)
                throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
            // Returns the remembered successor, so repeated calls on one entry yield the same next
            // entry.
            if (this.next != null) {
                return this.next;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm, keyPairFactory);
            // Seeds only when both a random source and seed bytes are given. setSeed adds to the
            // existing seed rather than replacing it.
            if (secureRandom != null && seedBytes != null) {
                secureRandom.setSeed(seedBytes);
            }
            // A null secureRandom is passed through to initialize unchanged.
            generator.initialize(algorithmSpec, secureRandom);
            KeyPair keyPair = generator.genKeyPair();

            Entry entry = new Entry(keyPair);
            this.next = entry;
            return entry;
        }
    }
}
