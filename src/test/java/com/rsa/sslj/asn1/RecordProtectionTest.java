/*
 * Checks record protection and key derivation. pair() builds a writer and reader for one direction
 * from fixed, distinct key, IV and MAC-key bytes, choosing the classes by the suite's kind of
 * cipher, and roundTrip sends a handshake record, a gathered application-data record and a
 * tampered record through them. Tampered, badly padded and too short records must raise an
 * AlertException with alert 20, bad_record_mac. The other tests check the PRF against published
 * vectors, the slicing of the TLS 1.0 key block into MAC keys, write keys and IVs, and one SSLv3
 * record MAC against a fixed value.
 */
package com.rsa.sslj.asn1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rsa.jsafe.provider.JsafeJCE;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordProtectionTest {

    /**
     * One provider instance serves the record classes, the PRF and the MAC.
     */
    private static final JsafeJCE PROVIDER = new JsafeJCE();

    /** The record encryptor and decryptor of one direction, made as RecordLayer makes them. */
    private record Pair(RecordCipher writer, RecordDecoder reader) {
    }

    /**
     * Deterministic test bytes: byte i is start + i cut to 8 bits, so bytes(4, 254) is FE FF 00
     * 01; different starts keep the MAC key, the key and the IV apart.
     */
    private static byte[] bytes(int length, int start) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) (start + i);
        }
        return b;
    }

    private static Pair pair(String suiteName, ProtocolVersion version, int keyLength, int ivLength, boolean split) throws Exception {
        CipherSuite3 suite = CipherSuite3.fromName(suiteName);
        // The MAC key length is the suite's MAC length.
        SecretKey macKey = new SecretKeySpec(bytes(suite.getMacLength(), 3), "Mac");
        String name = suite.getCipherName();
        // A suite with no cipher name protects its records with the MAC alone.
        if (name == null) {
            return new Pair(new NullEncryptState(version, suite, macKey, false, PROVIDER),
                    new CipherDecryptor(version, suite, macKey, false, PROVIDER));
        }
        // The key algorithm is the part of the transformation before the first slash, so a name
        // like "AES/CBC/NoPadding" gives "AES".
        SecretKey key = new SecretKeySpec(bytes(keyLength, 1), name.split("/")[0]);
        byte[] iv = bytes(ivLength, 2);
        Cipher enc = Cipher.getInstance(name, PROVIDER);
        // Writer and reader each get their own Cipher object, since a Cipher keeps its state
        // between calls.
        Cipher dec = Cipher.getInstance(name, PROVIDER);
        // Suites that require TLS 1.2 take the writer and reader built without a MAC key.
        if (suite.requiresTls12()) {
            return new Pair(new RecordEncryptor3(version, enc, key, iv), new RecordDecryptor(version, dec, key, iv));
        } else if (enc.getBlockSize() > 0) {
            RecordCipher writer = split
                    ? new SplitRecordEncryptor(version, suite, enc, key, iv, macKey, false, PROVIDER, new SecureRandom())
                    : new RecordEncryptor(version, suite, enc, key, iv, macKey, false, PROVIDER, new SecureRandom());
            return new Pair(writer, new BlockCipherState(version, suite, dec, key, iv, macKey, false, PROVIDER));
        }
        // The remaining case is a stream cipher, which is built without an IV.
        return new Pair(new RecordCipher2(version, suite, enc, key, macKey, false, PROVIDER),
                new StreamCipherState(version, suite, dec, key, macKey, false, PROVIDER));
    }

    /**
     * Decrypts one record into a 16704-byte buffer and returns just the bytes written, up to the
     * buffer's position.
     */
    private static byte[] open(Pair p, int type, ByteBuffer record) {
        ByteBuffer plain = ByteBuffer.allocate(16704);
        p.reader().decrypt(type, record, plain);
        return Arrays.copyOf(plain.array(), plain.position());
    }

    /** A handshake record, application data given as the second of three buffers, then a tampered record. */
    private static void roundTrip(String suite, ProtocolVersion version, int keyLength, int ivLength) throws Exception {
        Pair p = pair(suite, version, keyLength, ivLength, false);
        byte[] data = bytes(300, 7);
        ByteBuffer record = ByteBuffer.allocate(16709);
        // Content type 22 is handshake; process protects the whole 300-byte payload as one record.
        p.writer().process(22, ByteBuffer.wrap(data), record);
        record.flip();
        assertArrayEquals(data, open(p, 22, record));

        // Offset 1 and length 1 pass only the middle buffer, so the empty buffers on either side
        // must be skipped.
        ByteBuffer[] app = { ByteBuffer.allocate(0), ByteBuffer.wrap(data), ByteBuffer.allocate(0) };
        record.clear();
        p.writer().processBuffers(23, app, 1, 1, record);
        record.flip();
        ByteBuffer[] out = { ByteBuffer.allocate(20000) };
        // decryptBuffers returns the count of plaintext bytes it put into out.
        assertEquals(300, p.reader().decryptBuffers(23, record, out, 0, 1));
        assertArrayEquals(data, Arrays.copyOf(out[0].array(), 300));

        // The same writer and reader protect and open the third record, so their state stays in
        // step across all three.
        record.clear();
        p.writer().process(23, ByteBuffer.wrap(data), record);
        record.flip();
        // Flipping the low bit of the last protected byte must make the reader refuse the record.
        record.put(record.limit() - 1, (byte) (record.get(record.limit() - 1) ^ 1));
        assertEquals(20, assertThrows(AlertException.class, () -> open(p, 23, record)).getAlert());
    }

    /** Every family as RecordLayer joins it: NULL, RC4, CBC with chained and explicit IV, 3DES with the SSLv3 MAC, GCM. */
    @Test
    void recordsRoundTripAndTamperedRecordsAreRefused() throws Exception {
        // Key and IV lengths per suite: NULL has none, RC4 a 16-byte key and no IV, AES-128 16 and
        // 16, 3DES 24 and 8, and GCM a 16-byte key with the 4-byte implicit part of the nonce.
        roundTrip("SSL_RSA_WITH_NULL_SHA", ProtocolVersion.TLS_V1, 0, 0);
        roundTrip("SSL_RSA_WITH_RC4_128_SHA", ProtocolVersion.TLS_V1, 16, 0);
        roundTrip("TLS_RSA_WITH_AES_128_CBC_SHA", ProtocolVersion.TLS_V1, 16, 16);
        roundTrip("TLS_RSA_WITH_AES_128_CBC_SHA256", ProtocolVersion.TLS_V1_2, 16, 16);
        roundTrip("SSL_RSA_WITH_3DES_EDE_CBC_SHA", ProtocolVersion.SSLV3, 24, 8);
        roundTrip("TLS_RSA_WITH_AES_128_GCM_SHA256", ProtocolVersion.TLS_V1_2, 16, 4);
    }

    /** A CBC record whose MAC is right but whose padding bytes are not is refused with bad_record_mac. */
    @Test
    void badPaddingIsRefused() throws Exception {
        Pair p = pair("TLS_RSA_WITH_AES_128_CBC_SHA", ProtocolVersion.TLS_V1, 16, 16, false);
        ByteBuffer record = ByteBuffer.allocate(16709);
        p.writer().process(23, ByteBuffer.wrap(bytes(300, 7)), record); // 300 + 20 MAC octets: a whole block of padding
        // The record is decrypted by hand with the default provider's AES-CBC, using the same key
        // and IV bytes pair() used and removing no padding.
        Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding");
        SecretKey key = new SecretKeySpec(bytes(16, 1), "AES");
        cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(bytes(16, 2)));
        // The 336 plaintext bytes are 300 of data, 20 of MAC, and 16 of padding at indexes 320 to
        // 335, each equal to 15.
        byte[] plain = cbc.doFinal(record.array(), 0, record.position());
        assertEquals(15, plain[335]);
        // Index 330 lies in the padding, outside the data the MAC covers, so the MAC still checks
        // but the padding no longer does.
        plain[330] ^= 1;
        // Re-encrypting with the initial IV matches the reader because it has not opened a record
        // yet, so its chained IV is still that initial one.
        cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(bytes(16, 2)));
        ByteBuffer forged = ByteBuffer.wrap(cbc.doFinal(plain));
        assertEquals(20, assertThrows(AlertException.class, () -> open(p, 23, forged)).getAlert());
    }

    @Test
    void gcmRecordShorterThanNonceAndTag() throws Exception {
        Pair p = pair("TLS_RSA_WITH_AES_128_GCM_SHA256", ProtocolVersion.TLS_V1_2, 16, 4, false);
        // Ten bytes is less than GCM's 8-byte explicit nonce plus its 16-byte tag.
        assertEquals(20, assertThrows(AlertException.class, () -> open(p, 23, ByteBuffer.allocate(10))).getAlert());
    }

    @Test
    void splitSendsOneByteThenTheRest() throws Exception {
        // split set to true selects SplitRecordEncryptor as the writer.
        Pair p = pair("TLS_RSA_WITH_AES_128_CBC_SHA", ProtocolVersion.TLS_V1, 16, 16, true);
        ByteBuffer[] app = { ByteBuffer.wrap(bytes(100, 9)) };
        // Each processBuffers call writes one record from app[0]: the first carries 1 byte and the
        // second the other 99, and the reader opens them in that order.
        for (int expected : new int[] { 1, 99 }) {
            ByteBuffer record = ByteBuffer.allocate(16709);
            p.writer().processBuffers(23, app, 0, 1, record);
            record.flip();
            assertEquals(expected, open(p, 23, record).length);
        }
        // The two calls together consume all 100 bytes.
        assertEquals(0, app[0].remaining());
    }

    /** The published PRF test vectors: TLS 1.0 (P_MD5 xor P_SHA1) and TLS 1.2 with SHA-256, also written at an offset. */
    @Test
    void prfPublishedVectors() {
        // In the TLS 1.0 vector the secret is 48 bytes of 0xab and the seed 64 bytes of 0xcd, with
        // 104 bytes out; 0x0301 selects the TLS 1.0 PRF, whose hash argument is null.
        byte[] secret10 = new byte[48];
        byte[] seed10 = new byte[64];
        Arrays.fill(secret10, (byte) 0xab);
        Arrays.fill(seed10, (byte) 0xcd);
        assertArrayEquals(hex("d3d4d1e349b5d515044666d51de32bab258cb521b6b053463e354832fd976754443bcf9a296519bc289abcbc1187e4eb"
                + "d31e602353776c408aafb74cbc85eff69255f9788faa184cbb957a9819d84a5d7eb006eb459d3ae8de9810454b8b2d8f1afbc655a8c9a013"),
                PrfFunction.compute(secret10, "PRF Testvector".getBytes(), seed10, 104, PROVIDER, 0x0301, null));

        byte[] expected = hex("e3f229ba727be17b8d122620557cd453c2aab21d07c3d495329b52d4e61edb5a6b301791e90d35c9c9a46b4e14baf9af"
                + "0fa022f7077def17abfd3797c0564bab4fbc91666e9def9b97fce34f796789baa48082d122ee42c5a72e5a5110fff70187347b66");
        byte[] secret = hex("9b63232436de25e783fae7d5b7c17e88");
        byte[] seed = hex("a0ba9f936cda311827a6f796ffd5198c");
        byte[] label = "test label".getBytes();
        // 0x0303 with "SHA256" selects the TLS 1.2 PRF over HMAC-SHA256.
        assertArrayEquals(expected, PrfFunction.compute(secret, label, seed, 100, PROVIDER, 0x0303, "SHA256"));
        byte[] out = new byte[30];
        // expandInto writes 20 PRF bytes starting at index 5 of out and leaves the other 10 zero;
        // they must equal the first 20 bytes of compute's output placed at the same offset.
        PrfFunction.expandInto(secret, label, seed, out, 5, 20, PROVIDER, 0x0303, "SHA256");
        byte[] placed = new byte[30];
        System.arraycopy(expected, 0, placed, 5, 20);
        assertArrayEquals(placed, out);
    }

    /** The handshake's TLS 1.0 master secret and key block (PRF), sliced into MAC keys, write keys and IVs of the suite's sizes. */
    @Test
    void handshakeSlicesKeyBlockFor3desAndAes256() {
        // The handshaker's fields are set directly below, so of its own code only
        // computeSessionKeys runs after the master secret is made.
        SslHandshake h = new ClientHandshaker(null, new SslContextSpi(CryptoContext.create()), null, -1);
        byte[] preMaster = bytes(48, 3);
        h.clientRandom = bytes(32, 0x11);
        h.serverRandom = bytes(32, 0x44);
        h.cipherSuite = 0x0301;
        // The master secret must equal 48 PRF bytes over the pre-master secret, with label "master
        // secret" and seed client random then server random.
        h.masterSecret = KeyDerivation.computeMasterSecret(preMaster, h.clientRandom, h.serverRandom, PROVIDER, 0x0301, null, null, null);
        assertArrayEquals(PrfFunction.compute(preMaster, "master secret".getBytes(), concat(h.clientRandom, h.serverRandom), 48,
                PROVIDER, 0x0301, null), h.masterSecret);
        // Each row gives the suite name, the write key length k and the IV length v.
        for (Object[] c : new Object[][] { { "SSL_RSA_WITH_3DES_EDE_CBC_SHA", 24, 8 }, { "TLS_RSA_WITH_AES_256_CBC_SHA", 32, 16 } }) {
            h.securityParams = CipherSuite3.fromName((String) c[0]);
            h.computeSessionKeys();
            int k = (Integer) c[1];
            int v = (Integer) c[2];
            // The key block seed puts the server random first, the reverse of the master secret
            // seed; 2 * (20 + k + v) is 104 for 3DES and 136 for AES-256, 20 being the SHA-1 MAC
            // key length.
            byte[] block = PrfFunction.compute(h.masterSecret, "key expansion".getBytes(), concat(h.serverRandom, h.clientRandom),
                    2 * (20 + k + v), PROVIDER, 0x0301, null);
            // Slices run client MAC, server MAC, client key, server key, client IV, server IV; for
            // 3DES the keys sit at 40 to 64 and 64 to 88 and the IVs at 88 to 96 and 96 to 104.
            assertArrayEquals(Arrays.copyOfRange(block, 0, 20), h.clientMacKey.getEncoded());
            assertArrayEquals(Arrays.copyOfRange(block, 20, 40), h.serverMacKey.getEncoded());
            assertArrayEquals(Arrays.copyOfRange(block, 40, 40 + k), h.clientWriteKey.getEncoded());
            assertArrayEquals(Arrays.copyOfRange(block, 40 + k, 40 + 2 * k), h.serverWriteKey.getEncoded());
            assertArrayEquals(Arrays.copyOfRange(block, 40 + 2 * k, 40 + 2 * k + v), h.clientIv);
            assertArrayEquals(Arrays.copyOfRange(block, 40 + 2 * k + v, block.length), h.serverIv);
        }
    }

    /**
     * Returns a followed by b in a new array.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    @Test
    void ssl3Mac() throws Exception {
        // An SSLv3 MAC for the NULL-SHA suite, keyed with the 20 bytes 00 to 13.
        MacFunction mac = new RecordMac(CipherSuite3.fromName("SSL_RSA_WITH_NULL_SHA"), new SecretKeySpec(bytes(20, 0), "Mac"),
                PROVIDER, ProtocolVersion.SSLV3, false);
        // The header given is type 23 and 3, the length of "abc".
        mac.updateHeader(23, 3);
        mac.update("abc".getBytes(), 0, 3);
        ByteBuffer out = ByteBuffer.allocate(20);
        // writeMac puts the 20-byte SHA-1 MAC into out, filling it exactly.
        mac.writeMac(out);
        assertArrayEquals(hex("652017ec2769995d81d23e6554c6ed878e9d7197"), out.array());
    }

    /**
     * Two hex digits make each byte, in either case; an odd trailing digit is ignored because
     * s.length() / 2 rounds down.
     */
    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
