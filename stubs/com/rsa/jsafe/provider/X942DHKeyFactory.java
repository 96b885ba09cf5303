/*
 * Stand-in for Crypto-J's "DiffieHellman" KeyFactory (the maker's other product, not available here).
 * Hands on to the JDK's factory; a public key made from an X942DHPublicKeySpec keeps its X9.42
 * parameters (getParams() returns the X942DHParameterSpec), as the peer-key check needs.
 */
package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public final class X942DHKeyFactory extends KeyFactorySpi {

    private final KeyFactory jdk;

    public X942DHKeyFactory() throws NoSuchAlgorithmException {
        jdk = KeyFactory.getInstance("DiffieHellman");
    }

    @Override
    protected PublicKey engineGeneratePublic(KeySpec spec) throws InvalidKeySpecException {
        PublicKey key = jdk.generatePublic(spec);
        if (spec instanceof X942DHPublicKeySpec) {
            X942DHPublicKeySpec x = (X942DHPublicKeySpec) spec;
            return new X942PublicKey((DHPublicKey) key, new X942DHParameterSpec(x.getP(), x.getG(), x.getQ()));
        }
        return key;
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec spec) throws InvalidKeySpecException {
        return jdk.generatePrivate(spec);
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> type) throws InvalidKeySpecException {
        return jdk.getKeySpec(key, type);
    }

    @Override
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        return jdk.translateKey(key);
    }

    /** A JDK DH public key seen with its X9.42 parameters. */
    private static final class X942PublicKey implements DHPublicKey {
        private static final long serialVersionUID = 1L;
        private final DHPublicKey key;
        private final X942DHParameterSpec params;

        X942PublicKey(DHPublicKey key, X942DHParameterSpec params) {
            this.key = key;
            this.params = params;
        }

        public BigInteger getY() {
            return key.getY();
        }

        public DHParameterSpec getParams() {
            return params;
        }

        public String getAlgorithm() {
            return key.getAlgorithm();
        }

        public String getFormat() {
            return key.getFormat();
        }

        public byte[] getEncoded() {
            return key.getEncoded();
        }
    }
}
