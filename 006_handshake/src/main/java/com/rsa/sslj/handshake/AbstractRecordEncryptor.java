/*
 * Encrypts plaintext from one buffer or an array of buffers into a single TLS record in a caller's
 * ciphertext buffer, and leaves the cipher work to a subclass through encryptChunks. The array
 * form first cuts the input down to one chunk of at most plaintextSize bytes. It temporarily
 * lowers the limit of the last buffer used and restores it in a finally block, so leftover bytes
 * stay for the next record. encryptDirect and encryptCopy decide whether to hand buffers over
 * directly or to stage them through the on-heap staging and cipher buffers. Failures become a
 * CodedException with code 80.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

/**
 * An on-heap buffer-based implementation of RecordEncryptor.
 */
abstract class AbstractRecordEncryptor implements RecordEncryptor
{
    
    static final String ENCRYPT_ERROR_MESSAGE = "Could not encrypt the TLS record plaintext";

    /**
     * Largest number of plaintext bytes put into one record. It is the chunk size the array path
     * cuts to and the amount encryptCopy gathers.
     */
    private int plaintextSize;
    /**
     * Both staging buffers are allocated once at fixed capacities: 16384 bytes for plaintext and
     * 16704 for ciphertext.
     */
    private final ByteBuffer stagingBuffer;
    private final ByteBuffer cipherBuffer;
    private final ByteBuffer[] singleBuffers = new ByteBuffer[1];

    AbstractRecordEncryptor()
    {
        this.plaintextSize = 16384;
        this.stagingBuffer = ByteBuffer.allocate(plaintextSize);
        this.cipherBuffer = ByteBuffer.allocate(16704);
    }

    @Override
    public void setPlaintextSize(int plaintextSize)
    {
        // Only the bound changes; the staging buffers keep their original capacities.
        this.plaintextSize = plaintextSize;
    }

    final int getPlaintextSize()
    {
        return plaintextSize;
    }

    @Override
    public final int encrypt(int contentType, ByteBuffer plaintext, ByteBuffer ciphertext)
    {
        if (plaintext == null || ciphertext == null) {
            throw new IllegalArgumentException();
        }
        assert plaintext.remaining() <= plaintextSize;
        // The caller's ciphertext buffer must have at least the 16704 bytes that the cipher
        // staging buffer holds.
        assert ciphertext.remaining() >= cipherBuffer.capacity();

        if (Debug.isPlainText()) {
            byte[] temp = new byte[plaintext.remaining()];
            plaintext.slice().get(temp);
            Debug.println("***ENCRYPT: Plaintext (" + temp.length + ")", temp, true);
        }

        ByteBuffer dumpBuffer = null;
        if (Debug.isPacket()) {
            dumpBuffer = ciphertext.duplicate();
        }

        int ciphertextLength;
        try {
            // On success, encryptOne leaves plaintext's position past the consumed bytes and
            // ciphertext's position past the written record.
            ciphertextLength = encryptOne(contentType, plaintext, ciphertext);
        } catch (GeneralSecurityException ex) {
            throw new CodedException(ex, 80);
        }

        if (Debug.isPacket()) {
            dumpBuffer.limit(ciphertext.position());
            byte[] temp = new byte[dumpBuffer.remaining()];
            dumpBuffer.get(temp);
            Debug.println("***ENCRYPT: Ciphertext (" + temp.length + ")", temp, true);
        }
        return ciphertextLength;
    }

    int encryptOne(int contentType, ByteBuffer plaintext, ByteBuffer ciphertext) throws GeneralSecurityException
    {
        singleBuffers[0] = plaintext;
        return encryptChunks(contentType, singleBuffers, 0, 1, ciphertext);
    }

    @Override
    public final int encrypt(int contentType, ByteBuffer[] plaintext, int plaintextOffset,
                             int plaintextLength, ByteBuffer ciphertext)
    {
        // The null and range checks reject an offset or length that would run past the end of the
        // array.
        if (plaintext == null || plaintextLength <= 0 || plaintextOffset < 0
                || plaintextLength > plaintext.length - plaintextOffset || ciphertext == null) {
            throw new IllegalArgumentException();
        }
        assert ciphertext.remaining() >= cipherBuffer.capacity();

        // Skip empty buffers at both ends of the input array.
        while (plaintextLength > 1 && !plaintext[plaintextOffset].hasRemaining()) {
            // Leading and trailing empty buffers are dropped while more than one buffer remains.
            // Unlike the decryptor, an all-empty array keeps one empty buffer and does not throw.
            ++plaintextOffset;
            --plaintextLength;
        }
        while (plaintextLength > 1 && !plaintext[plaintextOffset + plaintextLength - 1].hasRemaining()) {
            --plaintextLength;
        }

        // Compute the chunk size for this record.
        int chunkSize = getChunkSize(plaintext, plaintextOffset, plaintextLength);

        // Limit the buffers to one chunk, trimming the last buffer if it
        // holds more than the chunk needs.
        int lastSliceLimit = -1;
        {
            // Adds up the remaining bytes until the chunk is full. For example, with a chunk of
            // 16384 and two buffers of 10000 bytes, the running total is 10000 and then 20000. The
            // second buffer's limit is lowered by 3616 so it gives 6384 bytes, and the array is
            // cut to two buffers. If the total never reaches the chunk, every buffer is used.
            long recordLength = 0;
            int ii = 0;
            for (; ii < plaintextLength; ++ii) {
                ByteBuffer slice = plaintext[plaintextOffset + ii];
                recordLength += slice.remaining();
                if (recordLength < chunkSize) {
                    // keep partially filling buffer
                } else if (recordLength == chunkSize) {
                    // we've got just enough for this record
                    plaintextLength = ii + 1;
                    break;
                } else {
                    // we've got too much for this record
                    // trim this last buffer, and remember its limit
                    // so we can restore it later
                    lastSliceLimit = slice.limit();
                    // subtract by byte count over the chunk size
                    slice.limit(slice.limit() - (int)(recordLength - chunkSize));
                    plaintextLength = ii + 1;
                    break;
                }
            }
        }

        ByteBuffer dumpBuffer = null;
        if (Debug.isPacket()) {
            dumpBuffer = ciphertext.duplicate();
        }

        int ciphertextLength;
        try {

            if (Debug.isPlainText()) {
                // The plaintext dump uses slices, so the positions the encryption relies on stay
                // unchanged.
                ByteBuffer[] temp = new ByteBuffer[plaintextLength];
                for (int ii = 0; ii < plaintextLength; ++ii) {
                    // use slice so we don't move positions of plaintext buffers.
                    temp[ii] = plaintext[ii + plaintextOffset].slice();
                }
                byte[] dump = new byte[(int)BufferUtil.remaining(temp, 0, temp.length)];
                BufferUtil.gather(temp, 0, temp.length, ByteBuffer.wrap(dump));
                Debug.println("***ENCRYPT: Plaintext (" + dump.length + ")", dump, true);
            }

            ciphertextLength = encryptDirect(contentType, plaintext, plaintextOffset, plaintextLength, ciphertext);
        } catch (GeneralSecurityException ex) {
            throw new CodedException(ex, 80);
        } finally {
            // This runs even when encryption throws, so the caller's buffer always gets its
            // original limit back. The bytes left after the lowered limit are then still there for
            // the next record.
            if (lastSliceLimit >= 0) {
                // reset limit on last buffer we were interested in
                plaintext[plaintextOffset + plaintextLength - 1].limit(lastSliceLimit);
            }
        }

        if (dumpBuffer != null) {
            dumpBuffer.limit(ciphertext.position());
            // Reads back exactly the number of bytes encryptDirect reports it wrote, starting from
            // the ciphertext position saved before encryption.
            byte[] temp = new byte[ciphertextLength];
            dumpBuffer.get(temp);
            Debug.println("***ENCRYPT: Ciphertext (" + temp.length + ")", temp, true);
        }

        return ciphertextLength;
    }

    /**
     * Overridable hook for the per-record chunk size. By default it is the configured
     * plaintextSize.
     */
    int getChunkSize(ByteBuffer[] plaintext, int plaintextOffset, int plaintextLength)
    {
        return plaintextSize;
    }

    int encryptDirect(int contentType, ByteBuffer[] plaintext, int plaintextOffset, int plaintextLength, 
                      ByteBuffer ciphertext) throws GeneralSecurityException
    {
        // Array-backed input and output go to encryptChunks. Anything else is staged through
        // encryptCopy.
        if (BufferUtil.hasArrays(plaintext, plaintextOffset, plaintextLength) && ciphertext.hasArray()) {
            return encryptChunks(contentType, plaintext, plaintextOffset, plaintextLength, ciphertext);
        } else {
            return encryptCopy(contentType, plaintext, plaintextOffset, plaintextLength, ciphertext);
        }
    }

    int encryptChunks(int contentType, ByteBuffer[] plaintext, int plaintextOffset,
                  int plaintextLength, ByteBuffer ciphertext) throws GeneralSecurityException
    {
        // One buffer, or a first buffer holding exactly plaintextSize bytes, is encrypted alone.
        // Otherwise the buffers are gathered into the staging buffer first.
        if (plaintextLength == 1 || plaintext[plaintextOffset].remaining() == plaintextSize) {
            return encryptOne(contentType, plaintext[plaintextOffset], ciphertext);
        } else {
            return encryptCopy(contentType, plaintext, plaintextOffset, plaintextLength, ciphertext);
        }
    }

    private int encryptCopy(int contentType, ByteBuffer[] plaintext, int plaintextOffset,
                            int plaintextLength, ByteBuffer ciphertext) throws GeneralSecurityException
    {
        ByteBuffer input;
        // Gathers into the staging buffer when the input spans several buffers, or when any buffer
        // lacks a backing array. Otherwise it uses the first buffer as it is.
        if ((plaintextLength != 1 && plaintext[plaintextOffset].remaining() != plaintextSize)
            || !BufferUtil.hasArrays(plaintext, plaintextOffset, plaintextLength)) {
            input = this.stagingBuffer;
            // Setting the limit to plaintextSize caps how much gather can copy. The flip then
            // leaves exactly the gathered bytes readable from position 0.
            input.limit(plaintextSize);
            input.rewind();
            BufferUtil.gather(plaintext, plaintextOffset, plaintextLength, input);
            input.flip();
        } else {
            input = plaintext[plaintextOffset];
        }
        
        int ciphertextLength;
        // Output that is not array-backed is first encrypted into cipherBuffer. It is then copied
        // into the caller's ciphertext, which advances that buffer's position by the same count.
        if (ciphertext.hasArray()) {
            ciphertextLength = encryptOne(contentType, input, ciphertext);
        } else {
            // extra copy through an on-heap buffer
            ByteBuffer cipherBuffer = this.cipherBuffer;
            cipherBuffer.clear();
            ciphertextLength = encryptOne(contentType, input, cipherBuffer);
            cipherBuffer.flip();
            ciphertext.put(cipherBuffer);
        }        
        return ciphertextLength;
    }

}
