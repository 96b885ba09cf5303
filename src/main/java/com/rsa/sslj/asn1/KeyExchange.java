package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;

/**
 * Base of the ServerKeyExchange messages (handshake type 12): RSA export, DH and ECDH parameters.
 */
public abstract class KeyExchange extends BaseType {

    /**
     * Tells whether the server must send a ServerKeyExchange for this suite: ephemeral and anonymous
     * suites always, RSA export suites when the certificate key is longer than 512 bits.
     */
    static boolean needsServerKeyExchange(CipherSuite3 suite, PublicKey certificateKey) {
        if (suite.isEphemeral() || suite.isAnonymous()) {
            return true;
        }
        return suite.isExport() && certificateKey instanceof RSAPublicKey
                && ((RSAPublicKey) certificateKey).getModulus().bitLength() > 512;
    }

    @Override
    public int getUniversalTagNumber() {
        return 12;
    }

    /** Verifies the signature over the randoms and the parameters; true for anonymous exchanges. */
    abstract boolean verifySignature(PublicKey key, byte[] clientRandom, byte[] serverRandom)
            throws GeneralSecurityException;

    /** The ephemeral private key made by this side, or null. */
    abstract PrivateKey getPrivateKey();

    /** The public key carried by the message. */
    abstract PublicKey getPublicKey();

    public abstract void readFrom(ByteBuffer buffer);

    public abstract void writeTo(ByteBuffer buffer);
}
