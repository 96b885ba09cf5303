/*
 * Builds and parses a Diffie-Hellman ClientKeyExchange handshake message and derives the premaster
 * secret from it. On the sending side the p/g constructor generates a key pair, and write emits
 * its public value as a 16-bit length-prefixed vector; computePremasterSecret then combines that
 * private key with the host's public key. On the receiving side the jsafe-only constructor plus
 * read captures the peer's public value, which one of the computePremasterFrom methods turns into
 * a public key for the agreement. Each compute method records the peer key it used.
 */
package com.rsa.sslj.tls;

import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

public class DhClientKeyExchange
    extends HashedHandshakeMessage
{
    /**
     * Parsing constructor: keyPair and writtenPublicValue stay null, so read must run before a
     * computePremasterFrom method.
     */
    DhClientKeyExchange(JsafeJCE jsafe)
    {
        this.jsafe = jsafe;
    }

    DhClientKeyExchange(BigInteger p, BigInteger g, SecureRandom rng, JsafeJCE jsafe)
    {
        this.jsafe = jsafe;

        try {
            this.keyPair = new DiffieHellmanKeys(this.jsafe);
            this.keyPair.generateKeyPairWithParams(g, p, rng);
            this.writtenPublicValue = keyPair.getPublicKeyBytes();

            // two length bytes followed by the public value
            setBodyLength(2 + writtenPublicValue.length);
        } catch (GeneralSecurityException gse) {
            throw new HandshakeException("Could not generate DH key pairs", gse);
        }
    }

    public void read(ByteBuffer in)
    {
        readHeader(in);

        // A zero body length reads no vector and leaves readPublicValue null.
        if (getBodyLength() > 0) {
            this.readPublicValue = TlsCodec.readVector16(in);
        }

        logMessage(true);
    }

    public void write(ByteBuffer out)
    {
        writeHeader(out);
        // Null when built by the parsing constructor, so only the header is written.
        if (writtenPublicValue != null) { 
            TlsCodec.writeVector16(out, writtenPublicValue);
        }
    }

    public byte[] computePremasterSecret(DHPublicKey host_pub_key)
    {
        this.peerPublicKey = host_pub_key;
        // Needs the generating constructor, the only place keyPair is set.
        return DiffieHellmanKeys.computeSharedSecret(keyPair.getPrivateKey(), peerPublicKey, keyPair.getProvider());
    }

    public byte[] computePremasterFromKeyPair(DiffieHellmanKeys diffieHellmanKeys)
    {
        // The local key pair both decodes the received bytes into a key and supplies the private
        // half.
        peerPublicKey =  diffieHellmanKeys.createPublicKey(readPublicValue);

        return DiffieHellmanKeys.computeSharedSecret(diffieHellmanKeys.getPrivateKey(), peerPublicKey, diffieHellmanKeys.getProvider());
    }

    public byte[] computePremasterFromParams(BigInteger p, BigInteger g, DHPrivateKey privateKey)
    {
        // Without a key pair object, the peer key is rebuilt from the explicit group parameters.
        peerPublicKey = DiffieHellmanKeys.createDhPublicKey(g, p, readPublicValue, jsafe);

        return DiffieHellmanKeys.computeSharedSecret(privateKey, peerPublicKey, jsafe);
    }

    public void logMessage(boolean isRead)
    {
        if (SslDebug.handshakeTrace) {
            if (isRead) {
                SslDebug.log("***READ ClientKeyExchange DH");
                SslDebug.logBytes("DH Public Key", readPublicValue, true);
            }
            else {
                SslDebug.log("***WRITE ClientKeyExchange DH");
                SslDebug.logBytes("DH Public Key", writtenPublicValue, true);
            }
        }
    }

    byte[] getPublicValue() {
        return readPublicValue;
    }

    private DHPublicKey peerPublicKey;
    private DiffieHellmanKeys keyPair;
    private byte[] readPublicValue;
    private byte[] writtenPublicValue;
    private JsafeJCE jsafe;
}
