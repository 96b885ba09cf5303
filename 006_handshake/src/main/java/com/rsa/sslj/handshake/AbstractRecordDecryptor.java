/*
 * Decrypts one TLS record's ciphertext into either a single target buffer or an array of them, and
 * leaves the cipher work to a subclass through decryptSingle. Both public decrypt methods check
 * their arguments, write optional debug dumps, and convert any GeneralSecurityException into a
 * CodedException with code 80. They pass the work to decryptArray. decryptArray, decryptDirect and
 * decryptCopy pick the path by whether the buffers expose backing arrays and whether a single
 * destination can hold a whole record. The two on-heap buffers stage data for the copy paths, and
 * every path ends in decryptSingle.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * An on-heap buffer-based implementation of RecordDecryptor.
 */
abstract class AbstractRecordDecryptor implements RecordDecryptor
{

    /**
     * Message that subclasses attach to a CodedException when the cipher rejects a record.
     */
    static final String DECRYPT_ERROR_MESSAGE = "Could not decrypt the TLS record ciphertext";

    /**
     * Capacity of both staging buffers. It starts at 16704 and only grows, through setRecordSize.
     */
    private int bufferSize;
    private ByteBuffer inputBuffer;
    private ByteBuffer outputBuffer;
    /**
     * One-element array that is reused on every call, so a lone destination buffer can go down the
     * array-based path without allocating an array per record.
     */
    private final ByteBuffer[] singleBuffers = new ByteBuffer[1];

    AbstractRecordDecryptor()
    {
        // default record size plus 320 bytes for padding and MAC
        this.bufferSize = 16704;
        this.inputBuffer = ByteBuffer.allocate(bufferSize);
        this.outputBuffer = ByteBuffer.allocate(bufferSize);
    }

    @Override
    public void setRecordSize(int plaintextSize)
    {
        // room for padding and MAC
        plaintextSize += 320;
        // Only grows the buffers. For example, setRecordSize(16384) gives 16704, which is not
        // larger, so nothing changes, while setRecordSize(20000) gives 20320 and both buffers are
        // reallocated at that size.
        if (plaintextSize > bufferSize) {
            bufferSize = plaintextSize;
            this.inputBuffer = ByteBuffer.allocate(plaintextSize);
            this.outputBuffer = ByteBuffer.allocate(plaintextSize);
        }
    }

    @Override
    public final int decrypt(int contentType, ByteBuffer ciphertext,
                                 ByteBuffer plaintext)
    {
        if (ciphertext == null || plaintext == null) {
            throw new IllegalArgumentException();
        }
        assert ciphertext.remaining() <= 16704;
        assert plaintext.remaining() >= 16704;

        // Reading through a slice leaves the ciphertext position untouched before decryption.
        if (Debug.isPacket()) {
            byte[] temp = new byte[ciphertext.remaining()];
            ciphertext.slice().get(temp);
            Debug.println("***DECRYPT: Ciphertext ("
                    + temp.length + ")", temp, true);
        }

        ByteBuffer dumpBuffer = null;
        if (Debug.isPlainText()) {
            // The duplicate keeps the start position of plaintext, so the bytes written by the
            // decryption can be dumped afterwards.
            dumpBuffer = plaintext.duplicate();
        }

        int ciphertextLength;
        try {
            singleBuffers[0] = plaintext;
            ciphertextLength = decryptArray(contentType, ciphertext, singleBuffers, 0, 1);
        } catch (GeneralSecurityException ex) {
            throw new CodedException(ex, 80);
        }

        if (Debug.isPlainText()) {
            // The dump ends at the position plaintext reached after decryption, so it covers
            // exactly the bytes written.
            dumpBuffer.limit(plaintext.position());
            byte[] temp = new byte[dumpBuffer.remaining()];
            dumpBuffer.get(temp);
            Debug.println("***DECRYPT: Plaintext ("
                    + temp.length + ")", temp, true);
        }
        return ciphertextLength;
    }

    /**
     * @param plaintext The target buffer corresponding to this single
     * decryption
     */
    int decryptSingle(int contentType, ByteBuffer ciphertext, ByteBuffer plaintext)
            throws GeneralSecurityException
    {
        singleBuffers[0] = plaintext;
        return decryptDirect(contentType, ciphertext, singleBuffers, 0, 1);
    }

    @Override
    public final int decrypt(int contentType, ByteBuffer ciphertext,
                             ByteBuffer[] plaintext,
                             int plaintextOffset,
                             int plaintextLength)
    {
        if (ciphertext == null || plaintext == null || plaintextLength <= 0
                || plaintextOffset < 0 || plaintextOffset > plaintext.length - plaintextLength) {
            throw new IllegalArgumentException();
        }
        assert ciphertext.remaining() <= 16704;

        // trim the output array
        while (plaintextLength > 0 && !plaintext[plaintextOffset].hasRemaining()) {
            ++plaintextOffset;
            --plaintextLength;
        }
        // Leading buffers with nothing remaining are skipped. If every buffer is full, the call
        // fails instead of decrypting into nothing.
        if (plaintextLength == 0) {
            throw new IllegalArgumentException("destination buffer has no remaining bytes.");
        }
        // Trailing buffers with nothing remaining are dropped, but at least one buffer is kept.
        // For example, [empty, A, empty] at offset 0 and length 3 becomes offset 1 and length 1.
        while (plaintextLength > 1 && !plaintext[plaintextOffset + plaintextLength - 1].hasRemaining()) {
            --plaintextLength;
        }
        assert BufferUtil.remaining(plaintext, plaintextOffset, plaintextLength) >= 16704L;

        if (Debug.isPacket()) {
            byte[] temp = new byte[ciphertext.remaining()];
            ciphertext.slice().get(temp);
            Debug.println("***DECRYPT: Ciphertext ("
                    + temp.length + ")", temp, true);
        }

        // The duplicates keep each destination's start position. After decryption each duplicate's
        // limit is set to that buffer's new position, and the pieces are gathered into one dump.
        ByteBuffer[] dumpBuffer = null;
        if (Debug.isPlainText()) {
            dumpBuffer = new ByteBuffer[plaintextLength];
            for (int ii = 0; ii < plaintextLength; ++ii) {
                dumpBuffer[ii] = plaintext[ii + plaintextOffset].duplicate();
            }
        }

        int ciphertextLength;
        try {
            ciphertextLength = decryptArray(contentType, ciphertext, plaintext, plaintextOffset, plaintextLength);
        } catch (GeneralSecurityException ex) {
            throw new CodedException(ex, 80);
        };

        if (Debug.isPlainText()) {
            for (int ii = 0; ii < plaintextLength; ++ii) {
                dumpBuffer[ii].limit(plaintext[ii + plaintextOffset].position());
            }
            // The dump array is sized from the byte count returned by decryptArray.
            byte[] temp = new byte[ciphertextLength];
            BufferUtil.gather(dumpBuffer, 0, dumpBuffer.length, ByteBuffer.wrap(temp));
            Debug.println("***DECRYPT: Plaintext ("
                    + temp.length + ")", temp, true);
        }
        return ciphertextLength;
    }

    /**
     * Takes the direct path only when the ciphertext and every destination buffer in the range
     * expose backing arrays. Otherwise it stages through the on-heap buffers.
     */
    int decryptArray(int contentType, ByteBuffer ciphertext, ByteBuffer[] plaintext,
                                 int plaintextOffset,
                                 int plaintextLength) throws GeneralSecurityException
    {
        if (ciphertext.hasArray() && BufferUtil.hasArrays(plaintext, plaintextOffset, plaintextLength)) {
            return decryptDirect(contentType, ciphertext, plaintext, plaintextOffset, plaintextLength);
        } else {
            return decryptCopy(contentType, ciphertext, plaintext, plaintextOffset, plaintextLength);
        }
    }

    int decryptDirect(int contentType, ByteBuffer ciphertext, ByteBuffer[] plaintext,
                      int plaintextOffset,
                      int plaintextLength) throws GeneralSecurityException
    {
        // A single destination, or a first buffer with room for a full 16704-byte record, is
        // decrypted straight into that buffer. A split destination goes through the copy path.
        if (plaintextLength == 1 || plaintext[plaintextOffset].remaining() >= 16704) {
            return decryptSingle(contentType, ciphertext, plaintext[plaintextOffset]);
        } else {
            return decryptCopy(contentType, ciphertext, plaintext, plaintextOffset, plaintextLength);
        }
    }

    private int decryptCopy(int contentType, ByteBuffer ciphertext, ByteBuffer[] plaintext,
                    int plaintextOffset, int plaintextLength) throws GeneralSecurityException
    {
        ByteBuffer input;
        // Ciphertext that is not array-backed is copied into inputBuffer. That copy consumes the
        // caller's ciphertext and needs it to fit within bufferSize.
        if (ciphertext.hasArray()) {
            input = ciphertext;
        } else {
            input = inputBuffer;
            input.clear();
            input.put(ciphertext);
            input.flip();
        }

        int ciphertextLength;
        // Decrypts straight into the first destination when it alone can take the record and the
        // destinations are array-backed. Otherwise it decrypts into outputBuffer and scatters the
        // result across the destination array.
        if ((plaintextLength == 1 || plaintext[plaintextOffset].remaining() >= 16704)
            && BufferUtil.hasArrays(plaintext, plaintextOffset, plaintextLength)) {
                ciphertextLength = decryptSingle(contentType, input, plaintext[plaintextOffset]);
        } else {
            ByteBuffer output = outputBuffer;
            output.clear();
            ciphertextLength = decryptSingle(contentType, input, output);
            output.flip();
            BufferUtil.scatter(output, plaintext, plaintextOffset, plaintextLength);
        }
        return ciphertextLength;
    }

}
