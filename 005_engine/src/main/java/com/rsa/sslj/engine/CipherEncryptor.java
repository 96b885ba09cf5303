/*
 * Encrypts one record at a time by MACing the plaintext, then encrypting the plaintext followed by
 * the MAC into the sink. The cipher is put into encrypt mode once, in the constructor, and the MAC
 * buffer is reused for every record.
 */
package com.rsa.sslj.engine;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class CipherEncryptor extends RecordCipher {

    private final SecretKey key;
    private final Cipher cipher;
    private final RecordMac mac;
    private final ByteBuffer macBuffer;

    CipherEncryptor(ProtocolVersion version, CipherSuite suite,
        Cipher cipher, SecretKey cipherKey, SecretKey macKey,
        boolean client, java.security.Provider provider)
    throws GeneralSecurityException {
        this.cipher = cipher;
        this.key = cipherKey;
        this.cipher.init(Cipher.ENCRYPT_MODE, key);
        this.mac = new RecordMacImpl(suite, macKey, provider, version, client);
        this.macBuffer = ByteBuffer.allocate(mac.getMacLength());
    }

    @Override
    int encryptRecord(int recordType, ByteBuffer[] source, int offset,
        int length, ByteBuffer sink)
    throws ShortBufferException {
        final int sinkPosition = sink.position();
        final int recordLength =
            (int)BufferUtil.remaining(source, offset, length);

        // MAC the plaintext, encrypt it into the sink, then encrypt the MAC
        // with the final cipher call.
        mac.setHeader(recordType, recordLength);
        BufferUtil.macUpdate(mac, source, offset, length);
        BufferUtil.cipherUpdate(cipher, source, offset, length, sink);
        // The MAC must be finished before cipherFinal, because the final cipher call is what
        // encrypts it; rewinding first lets computeMac write from index 0, and rewinding again
        // lets cipherFinal read the whole MAC.
        macBuffer.rewind();
        mac.computeMac(macBuffer);
        macBuffer.rewind();
        BufferUtil.cipherFinal(cipher, macBuffer, sink);

        // Output size equals plaintext plus MAC, e.g. 100 plaintext bytes with a 20-byte MAC give
        // 120, so no padding is expected from this cipher.
        assert sink.position() - sinkPosition
            == recordLength + mac.getMacLength();
        return sink.position() - sinkPosition;
    }
}
