/*
 * Round-trips ClientHello messages through a buffer to check which renegotiation marker a hello
 * carries: the signalling cipher suite on an initial hello with empty verify data, or the
 * renegotiation_info extension holding the verify data on a renegotiation.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientHelloTest {

    /**
     * allocateHeader must size the buffer exactly: writing fills it with nothing left, and reading
     * back must consume every byte.
     */
    private static ClientHello roundTrip(ClientHello hello) {
        ByteBuffer buf = hello.allocateHeader();
        hello.writeTo(buf);
        assertFalse(buf.hasRemaining());
        buf.flip();
        ClientHello read = new ClientHello();
        read.readFrom(buf);
        assertFalse(buf.hasRemaining());
        return read;
    }

    @Test
    void initialHelloCarriesRenegotiationScsv() {
        CipherSuite3 suite = CipherSuite3.fromName("TLS_RSA_WITH_AES_128_CBC_SHA");
        byte[] random = ClientHello.createRandom(new SecureRandom());
        List suites = Collections.singletonList(suite);
        // The empty last argument, no earlier verify data, marks an initial handshake.
        ClientHello read = roundTrip(new ClientHello(0x0301, random, new byte[0], suites, null, null, new byte[0]));
        assertEquals(0x0301, read.getVersion());
        assertArrayEquals(random, read.getRandom());
        assertTrue(read.hasRenegoScsv());
        // The signalling suite is not reported among the cipher suites; only the one offered is.
        assertEquals(suites, read.getCipherSuites());
    }

    @Test
    void renegotiationHelloCarriesVerifyData() {
        CipherSuite3 suite = CipherSuite3.fromName("TLS_RSA_WITH_AES_128_CBC_SHA");
        byte[] verifyData = new byte[12];
        new SecureRandom().nextBytes(verifyData);
        // Twelve bytes of verify data make this a renegotiation hello, which carries the extension
        // instead of the signalling suite.
        ClientHello read = roundTrip(new ClientHello(0x0301, ClientHello.createRandom(new SecureRandom()),
                new byte[0], Collections.singletonList(suite), null, null, verifyData));
        assertFalse(read.hasRenegoScsv());
        RenegotiationInfoExtension info = (RenegotiationInfoExtension)
                read.getExtension(ExtensionType.RENEGOTIATION_INFO.getValue());
        assertArrayEquals(verifyData, info.getRenegotiatedConnection());
    }
}
