/*
 * Encrypts one TLS record's plaintext into an output buffer, taking it from a single buffer or a
 * run of buffers, and rethrows any GeneralSecurityException as an AlertException. process handles
 * one buffer. processBuffers trims empty buffers and caps the input at getChunkSize bytes by
 * lowering one buffer's limit for the duration of the call. It then lets encryptDispatch choose
 * encryptDirect, when every buffer and the output have backing arrays, or encryptCopying
 * otherwise. encryptCopying gathers plaintext into the shared plainBuffer and, for an output
 * without a backing array, encrypts into cipherBuffer before copying out, so calls on one instance
 * share these scratch buffers.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;

abstract class RecordEncryptor2 implements RecordCipher {

    static final String ENCRYPT_ERROR_MESSAGE = "Could not encrypt the TLS record plaintext";
    /**
     * Most plaintext bytes one record may take; setMaxFragmentSize replaces it, while plainBuffer
     * keeps the 16384-byte capacity it was given at construction.
     */
    private int bufferSize = 16384;
    private final ByteBuffer plainBuffer = ByteBuffer.allocate(bufferSize);
    /**
     * Scratch space for ciphertext when the output has no backing array; its capacity, 320 bytes
     * above the plaintext size, is also the minimum output room that the asserts in process and
     * processBuffers demand.
     */
    private final ByteBuffer cipherBuffer = ByteBuffer.allocate(16704);

    /**
     * Reused one-element array that lets encryptSingle hand a lone buffer to the multi-buffer
     * encryptDirect without allocating.
     */
    private final ByteBuffer[] singleBufferArray = new ByteBuffer[1];

    @Override
    public void setMaxFragmentSize(int size) {
        this.bufferSize = size;
    }

    /**
     * Encrypts the remaining bytes of input into output; the asserts, active only with assertions
     * enabled, require at most bufferSize input bytes and room for a full cipherBuffer in output.
     */
    public final int process(int recordType, ByteBuffer input, ByteBuffer output) {
        if (input == null || output == null) {
            throw new IllegalArgumentException();
        }

        assert (input.remaining() <= bufferSize);
        assert (output.remaining() >= cipherBuffer.capacity());

        if (Debug.plainText) {
            byte[] arra = new byte[input.remaining()];
            // A slice is read so the dump leaves input's position where encryption expects it.
            input.slice().get(arra);
            Debug.println("***ENCRYPT: Plaintext (" + arra.length + ")", arra, true);
        }

        ByteBuffer packetCopy = null;
        if (Debug.packet) {
            // The duplicate remembers where ciphertext starts; after encryption its limit is set
            // to output's new position, so exactly the bytes written are dumped.
            packetCopy = output.duplicate();
        }

        int result;

        // call the actual method
        try {
            result = encryptSingle(recordType, input, output);
        } catch (final GeneralSecurityException ex) {
            // Any crypto failure is rethrown as an AlertException built from the original
            // exception.
            throw new AlertException(ex, 80);
        }

        if (Debug.packet) {
            packetCopy.limit(output.position());
            byte[] arra = new byte[packetCopy.remaining()];
            packetCopy.get(arra);
            Debug.println("***ENCRYPT: Ciphertext (" + arra.length + ")", arra, true);
        }

        return result;
    }

    int encryptSingle(int recordType, ByteBuffer input, ByteBuffer output) throws GeneralSecurityException {

        singleBufferArray[0] = input;
        return encryptDirect(recordType, singleBufferArray, 0, 1, output);
    }

    public final int processBuffers(int recordType, ByteBuffer[] input, int offset, int length, ByteBuffer output) {
        // A zero or negative length, a range running past the array, or a null array or output is
        // rejected before any buffer is touched.
        if (input == null || length <= 0 || offset < 0 || offset + length > input.length || output == null) {
            throw new IllegalArgumentException();
        }
        assert (output.remaining() >= cipherBuffer.capacity());

        // skip leading empty buffers
        while (length > 1 && !input[offset].hasRemaining()) {
            // Both trimming loops keep at least one buffer, so a run of only empty buffers is
            // passed on as a single empty buffer.
            offset++;
            length--;
        }
        // skip and ignore trailing empty buffers
        while (length > 1 && !input[offset + length - 1].hasRemaining()) {
            length--;
        }

        // Example: with a chunk size of 16384 and two buffers of 10000 bytes, the second pass
        // reaches 20000, lowers that buffer's limit by 3616 so 6384 bytes stay visible, saves the
        // old limit in curOut and sets length to 2. If the total never reaches the chunk size,
        // length and all limits stay unchanged.
        int chunkSize = getChunkSize(input, offset, length);
        int msglen = 0;
        int curOut = -1;
        // cap the input at one record, trimming the last buffer's limit if needed
        for (int i = 0; i < length; i++) {
            ByteBuffer bb = input[offset + i];
            msglen += bb.remaining();
            if (msglen < chunkSize) {
                continue;
            } else if (msglen > chunkSize) {
                int delta = msglen - chunkSize;
                curOut = bb.limit();
                bb.limit(bb.limit() - delta);
            }
            // Reached on an exact or trimmed fit: buffers after this one are left out of this
            // record.
            length = i + 1;
            break;
        }

        ByteBuffer packetCopy = null;
        if (Debug.packet) {
            packetCopy = output.duplicate();
        }

        int result;

        try {
            if (Debug.plainText) {
                ByteBuffer[] temp = new ByteBuffer[length];
                for (int i = 0; i < length; i++) {
                    // Slices keep the gather for the dump from moving the real buffers' positions.
                    temp[i] = input[offset + i].slice();
                }
                byte[] arra = new byte[(int) BufferUtils.remainingCount(temp, 0, temp.length)];
                BufferUtils.gather(temp, 0, length, ByteBuffer.wrap(arra));
                Debug.println("***ENCRYPT: Plaintext (" + arra.length + ")", arra, true);
            }

            // call the actual method
            result = encryptDispatch(recordType, input, offset, length, output);

        } catch (final GeneralSecurityException ex) {
            throw new AlertException(ex, 80);

        } finally {
            // restore a modified limit
            if (curOut >= 0) {
                // Runs even when encryption throws, so the bytes hidden by the cap become visible
                // again for the next record; length already indexes the trimmed buffer here.
                input[offset + length - 1].limit(curOut);
            }
        }

        if (packetCopy != null) {
            packetCopy.limit(output.position());
            byte[] arra = new byte[result];
            packetCopy.get(arra);
            Debug.println("***ENCRYPT: Ciphertext (" + arra.length + ")", arra, true);
        }

        return result;
    }

    /** The most plaintext bytes the next record of processBuffers takes. */
    int getChunkSize(ByteBuffer[] input, int offset, int length) {
        // This base version ignores its arguments and returns bufferSize.
        return bufferSize;
    }

    int encryptDispatch(final int recordType, final ByteBuffer[] input, int offset, final int length, final ByteBuffer output) throws GeneralSecurityException {
        int result;
        // The direct path runs only when every input buffer and the output have backing arrays;
        // otherwise the data goes through the scratch buffers.
        if (BufferUtils.allArrayBacked(input, offset, length) && output.hasArray()) {
            result = encryptDirect(recordType, input, offset, length, output);
        } else {
            result = encryptCopying(recordType, input, offset, length, output);
        }
        return result;
    }

    int encryptDirect(final int recordType, final ByteBuffer[] input, int offset, final int length, final ByteBuffer output) throws GeneralSecurityException {
        int result;
        // Several buffers whose first one is not exactly bufferSize long need gathering; otherwise
        // only input[offset] is passed to encryptSingle.
        if (length != 1 && input[offset].remaining() != this.bufferSize) {
            result = encryptCopying(recordType, input, offset, length, output);
        } else {
            result = encryptSingle(recordType, input[offset], output);
        }
        return result;
    }

    private int encryptCopying(final int recordType, final ByteBuffer[] input, int offset, final int length, final ByteBuffer output) throws GeneralSecurityException {
        ByteBuffer realInput;
        // we combine multi-buffer data into one buffer and then encrypt
        if ((length != 1 && input[offset].remaining() != this.bufferSize) || !BufferUtils.allArrayBacked(input, offset, length)) {
            // Gathers for the same multi-buffer case that encryptDirect tests, or whenever any
            // input lacks a backing array; plainBuffer is shared across calls.
            final ByteBuffer cache = plainBuffer;

            // Setting the limit to bufferSize and rewinding puts the cache in write mode from
            // index 0; flip then sets its limit to the number of bytes gathered, ready for
            // reading.
            cache.limit(this.bufferSize);
            cache.rewind();
            BufferUtils.gather(input, offset, length, cache);
            cache.flip();

            realInput = cache;
        } else {
            realInput = input[offset];
        }

        // check if the output buffer has a backing array
        int result;
        if (output.hasArray()) {
            result = encryptSingle(recordType, realInput, output);
        } else {
            // Without a backing array in output, the ciphertext is built in cipherBuffer and then
            // copied, which advances output's position by the ciphertext size.
            cipherBuffer.clear();
            result = encryptSingle(recordType, realInput, cipherBuffer);
            cipherBuffer.flip();
            output.put(cipherBuffer);
        }
        return result;
    }
}
