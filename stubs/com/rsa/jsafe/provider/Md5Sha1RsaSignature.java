/*
 * Stand-in for Crypto-J's "MD5andSHA1withRSA" Signature (the maker's other product, not available here):
 * the TLS 1.0/1.1 RSA signature, PKCS #1 v1.5 over MD5(data) || SHA-1(data) without a DigestInfo,
 * done with the JDK's MessageDigests and "NONEwithRSA".
 */
package com.rsa.jsafe.provider;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;

public final class Md5Sha1RsaSignature extends SignatureSpi {

    private final MessageDigest md5;
    private final MessageDigest sha1;
    private final Signature rsa;

    public Md5Sha1RsaSignature() throws NoSuchAlgorithmException {
        md5 = MessageDigest.getInstance("MD5");
        sha1 = MessageDigest.getInstance("SHA-1");
        rsa = Signature.getInstance("NONEwithRSA");
    }

    @Override
    protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
        rsa.initVerify(key);
        md5.reset();
        sha1.reset();
    }

    @Override
    protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
        rsa.initSign(key);
        md5.reset();
        sha1.reset();
    }

    @Override
    protected void engineUpdate(byte b) {
        md5.update(b);
        sha1.update(b);
    }

    @Override
    protected void engineUpdate(byte[] b, int off, int len) {
        md5.update(b, off, len);
        sha1.update(b, off, len);
    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        rsa.update(digests());
        return rsa.sign();
    }

    @Override
    protected boolean engineVerify(byte[] sig) throws SignatureException {
        rsa.update(digests());
        return rsa.verify(sig);
    }

    private byte[] digests() {
        byte[] out = new byte[36];
        System.arraycopy(md5.digest(), 0, out, 0, 16);
        System.arraycopy(sha1.digest(), 0, out, 16, 20);
        return out;
    }

    @Override
    @Deprecated
    protected void engineSetParameter(String param, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    @Deprecated
    protected Object engineGetParameter(String param) {
        throw new UnsupportedOperationException();
    }
}
