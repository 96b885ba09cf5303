/*
 * Checks the key-exchange messages by writing each one into a buffer with roundTrip, parsing it
 * into a fresh object, and then checking the signature over the client and server randoms and that
 * both ends reach the same shared secret. The ECDHE and DHE tests keep one order: the server
 * message is sent and parsed, the client message is built from the parsed server values, the
 * client message is sent and parsed, and the server side's secret is compared with the client's.
 * The last test drives DHKeyParams directly to check that a peer value is refused.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.rsa.jsafe.provider.JsafeJCE;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.util.function.Consumer;

import javax.crypto.interfaces.DHPublicKey;

import org.junit.jupiter.api.Test;

class KeyExchangeTest {

    private final JsafeJCE jce = new JsafeJCE();
    private final SecureRandom random = new SecureRandom();
    private final byte[] clientRandom = new byte[32];
    private final byte[] serverRandom = new byte[32];

    /** ECDHE: signed P-256 parameters go over the wire, verify, and both sides agree on the secret. */
    @Test
    void ecdheParametersVerifyAndAgree() throws Exception {
        // Only clientRandom gets random bytes, so the two randoms differ and swapping them at the
        // second verify changes the signed input.
        random.nextBytes(clientRandom);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        // The signing key is on P-384 while the ephemeral key is on the curve of code 23, which
        // the parsed message reports as P-256, so the signing curve and the exchange curve are
        // chosen independently.
        kpg.initialize(new ECGenParameterSpec("secp384r1"));
        KeyPair signing = kpg.generateKeyPair();
        assertSame(NamedCurve.SECP384R1, NamedCurve.fromPublicKey(signing.getPublic()));

        ServerEcdhKeyExchange sent = new ServerEcdhKeyExchange(NamedCurve.fromCode(23), random, clientRandom,
                serverRandom, signing.getPrivate(), HashAndSignature.SHA256_ECDSA, jce, ProtocolVersion.TLS12, null);
        // The two-argument constructor makes an empty message that readFrom fills; the second
        // parse below uses its own object and a fresh write of the same message.
        ServerEcdhKeyExchange received = new ServerEcdhKeyExchange(ProtocolVersion.TLS12, jce);
        received.readFrom(roundTrip(sent::writeTo));
        assertSame(NamedCurve.SECP256R1, received.getNamedCurve());
        assertTrue(received.verifySignature(signing.getPublic(), clientRandom, serverRandom));
        ServerEcdhKeyExchange swapped = new ServerEcdhKeyExchange(ProtocolVersion.TLS12, jce);
        swapped.readFrom(roundTrip(sent::writeTo));
        // Verification must fail when the randoms are passed in the wrong order, since both are
        // part of the signed data.
        assertFalse(swapped.verifySignature(signing.getPublic(), serverRandom, clientRandom));

        // The client generates its ephemeral key on the curve it read and derives its secret from
        // the server's parsed public key.
        EcdhClientKeyExchange client = new EcdhClientKeyExchange(received.getNamedCurve(), random, jce);
        byte[] clientSecret = client.computeSecretFromKey(received.getPublicKey());
        EcdhClientKeyExchange atServer = new EcdhClientKeyExchange(jce);
        atServer.readFrom(roundTrip(client::writeTo));
        // The server side combines the client's parsed public value with the ephemeral key pair
        // that the sent message generated.
        assertArrayEquals(clientSecret, atServer.computeSharedSecret(sent.getKeyPair(), NamedCurve.SECP256R1));
    }

    /** Anonymous DHE: the X9.42 group goes over the wire and both sides agree on the secret. */
    @Test
    void anonymousDhAgrees() throws Exception {
        CipherSuite3 suite = CipherSuite3.fromName("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        // With no signing key and no scheme the message is built unsigned, and the reader accepts
        // it with a null verification key.
        DHServerKeyExchange sent = new DHServerKeyExchange(random, clientRandom, suite, serverRandom, null, null,
                jce, ProtocolVersion.TLS12, null);
        DHServerKeyExchange received = new DHServerKeyExchange(ProtocolVersion.TLS12, jce);
        received.readFrom(roundTrip(sent::writeTo));
        assertTrue(received.verifySignature(null, clientRandom, serverRandom));

        DHKeyParams group = received.getDhParams();
        // The client builds its own key pair in the group the server sent, from the parsed
        // generator and modulus.
        DhClientKeyExchange client = new DhClientKeyExchange(group.getGenerator(), group.getModulus(), random, jce);
        byte[] clientSecret = client.computeSecretFromKey((DHPublicKey) received.getPublicKey());
        DhClientKeyExchange atServer = new DhClientKeyExchange(jce);
        atServer.readFrom(roundTrip(client::writeTo));
        // Only the sending object holds the server's private value, so the server side is finished
        // with sent.getDhParams() and not the parsed copy.
        assertArrayEquals(clientSecret, atServer.computeSharedSecret(sent.getDhParams()));
    }

    /** DHE_DSS at TLS 1.2 with a certificate signed SHA256withDSA (keytool's default): signed and verified. */
    @Test
    void dssParametersSignedWithSha256() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("DSA");
        kpg.initialize(2048);
        KeyPair signing = kpg.generateKeyPair();
        // The scheme is looked up by its JCA algorithm name and used both to sign here and to
        // verify after parsing.
        HashAndSignature scheme = HashAndSignature.fromAlgorithmName("SHA256withDSA");
        CipherSuite3 suite = CipherSuite3.fromName("TLS_DHE_DSS_WITH_AES_128_CBC_SHA");
        DHServerKeyExchange sent = new DHServerKeyExchange(random, clientRandom, suite, serverRandom,
                signing.getPrivate(), scheme, jce, ProtocolVersion.TLS12, null);
        DHServerKeyExchange received = new DHServerKeyExchange(ProtocolVersion.TLS12, jce);
        received.readFrom(roundTrip(sent::writeTo));
        assertTrue(received.verifySignature(signing.getPublic(), clientRandom, serverRandom));
    }

    /** A peer value outside the X9.42 subgroup (here 2, which the JDK alone accepts) is refused. */
    @Test
    void peerValueOutsideSubgroupIsRefused() throws Exception {
        CipherSuite3 suite = CipherSuite3.fromName("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        DHKeyParams server = new DHKeyParams(jce);
        server.generate(random, suite);
        // toByteArray of 2 is the single byte 0x02; deriveSecret must throw CodecException instead
        // of returning a secret.
        assertThrows(CodecException.class, () -> server.deriveSecret(BigInteger.valueOf(2).toByteArray()));
    }

    /**
     * Runs the writer into a 4096-byte buffer and flips it, so the reader sees exactly the bytes
     * written from index 0; a message longer than 4096 bytes would make the writer's puts throw
     * BufferOverflowException.
     */
    private static ByteBuffer roundTrip(Consumer<ByteBuffer> writer) {
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        writer.accept(buffer);
        buffer.flip();
        return buffer;
    }
}
