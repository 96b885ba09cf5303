package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.engine.util.Debug;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

/**
 * Client Key Exchange handshake message for the DH key exchange algorithms.
 */
public class DhClientKeyExchange extends SequenceBase {
    

    /**
     * publicValue is set only by the generating constructor and is what writeTo sends.
     * clientPublicValue is set only by readFrom and holds the value received from the peer.
     */
    private byte[] publicValue;
    private byte[] clientPublicValue;
    private DHKeyParams dhExchange;
    private DHPublicKey peerPublicKey;
    private JsafeJCE jce;
    
    /**
     * Create a new empty [uninitialied] DH key exchange message
     */
    DhClientKeyExchange(JsafeJCE jce) {
        this.jce = jce;
    }
    
    /**
     * Create a new DH key exchange message from the provided DH parameters.
     * This is the client's DH message where it provides it's DH parameters in
     * the client key exchange message.
     * @param g the g param
     * @param p the p param
     * @param random the prng
     */
    DhClientKeyExchange(BigInteger g, BigInteger p, SecureRandom random,
                        JsafeJCE jce) {
        try {
            this.jce = jce;
            dhExchange = new DHKeyParams(this.jce);
            dhExchange.generateKeyPairWithParams(g, p, random, null);
            publicValue = dhExchange.getPublicValue();
            // The body is a 2-byte length prefix followed by the value. For example, a 256-byte
            // public value gives a length of 258.
            int sz = 2 + publicValue.length;
            setLength(sz);
        } catch (GeneralSecurityException e) {
            throw new CodecException("Could not generate DH key pairs", e);
        }
    }
    
    /**
     * Read the message body out of the message buffer
     * @param bb the buffer the message is at the start of
     */
    public void readFrom(ByteBuffer bb) {
        readHeader(bb);
        // A zero-length body leaves clientPublicValue null, and both shared-secret methods then
        // pass null onward.
        if (getLength() > 0) {
            clientPublicValue = LengthCodec.readBytes16(bb);
        }
        setConstructed(true);
    }
    
    /**
     * Write the message body into the buffer at it's current position.
     * @param bb destination buffer to write body into.
     */
    public void writeTo(ByteBuffer bb) {
        writeHeader(bb);
        // An instance built with the single-argument constructor has no publicValue, so only the
        // header is written.
        if (publicValue != null) {
            LengthCodec.writeBytes16(bb, publicValue);
        }
    }
    
    /**
     * Use the peer's DH public key and our private key to generate
     * the shared secret.
     * @param publicKey the DH public key.
     * @return the shared secret key.
     */
    public byte[] computeSecretFromKey(DHPublicKey publicKey) {
        // This needs the generating constructor, because dhExchange is null after the
        // single-argument one.
        peerPublicKey = publicKey;
        return DHKeyParams.computeSharedSecret(
                dhExchange.getPrivateKey(), peerPublicKey, dhExchange.getProvider());
    }

    /**
     * Use the peer's DH public key and our DH key exchange object to 
     * calculate the shared secret.
     * @param mc the DH key exchange we use to compute the shared secret.
     * @return the shared secret key.
     */
    public byte[] computeSharedSecret(DHKeyParams mc) {
        return mc.deriveSecret(clientPublicValue);
    }

    /**
     * Generate the peers DH public key and use that and our private key
     * to calculate the shared secret
     * @param peerG
     * @param peerP
     * @param privateKey
     * @return the shared secret key
     */
    public byte[] computeSharedSecretWithKey(BigInteger peerG, BigInteger peerP,
            DHPrivateKey privateKey) {

        // The call passes p before g, the reverse of this method's parameter order. Keep that
        // order when editing.
        peerPublicKey = DHKeyParams.buildPublicKey(peerP, peerG, null, clientPublicValue, jce);
        return DHKeyParams.computeSharedSecret(privateKey, peerPublicKey, jce);
    }

    /**
     * Return the DH public of the client's shared secret.
     * @return the client DH public value.
     */
    byte[] getClientPublicValue() {
        return clientPublicValue;
    }
    
    /**
     * Output the ClientKeyExchangeDh message out to the debug stream.
     * @param in tell if the message is being read from a socket or written out.
     */
    @Override
    public void setConstructed(boolean in) {
        // This is debug output only. The field printed for a direction may be null if this
        // instance was not used in that direction.
        if (Debug.verbose) {
            if (in) {
                Debug.println("***READ ClientKeyExchange DH");
                Debug.println("DH Public Key", clientPublicValue, true);
            } else {
                Debug.println("***WRITE ClientKeyExchange DH");
                Debug.println("DH Public Key", publicValue, true);
            }
        }
    }
}
