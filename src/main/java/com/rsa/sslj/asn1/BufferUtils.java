/*
 * Helpers that work on a slice of a ByteBuffer array given by an offset and a length, touching
 * only buffers offset through offset+length-1. Some only inspect the slice (whether data remains,
 * how much, whether every buffer has a backing array). The others move bytes between buffers or
 * feed them to a MacFunction or a Cipher. The MAC and cipher helpers reach the bytes through
 * array(), arrayOffset() and position(), so every buffer they touch must be array-backed, which
 * allArrayBacked can confirm up front. The cipher helpers advance output positions by the byte
 * count the Cipher reports.
 */
package com.rsa.sslj.asn1;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

final class BufferUtils {

    static boolean hasRemainingBuffers(
        ByteBuffer[] buffers,
        int offset,
        int length
    ) {
        // Stops at the first buffer in the slice that has data, so a length of zero gives false.
        int index;
        for (index = 0; index < length; index++) {
            if (buffers[offset + index].hasRemaining()) {
                return true;
            }
        }

        return false;
    }

    static long remainingCount(
        ByteBuffer[] buffers,
        int offset,
        int length
    ) {
        // The sum is kept in a long so that many large buffers cannot overflow an int; for example
        // remaining counts of 5, 0 and 7 give 12.
        long result;
        int index;
        for (result = 0, index = 0; index < length; index++) {
            result += buffers[offset + index].remaining();
        }

        return result;
    }

    static boolean allArrayBacked(
        ByteBuffer[] buffers,
        int offset,
        int length
    ) {
        int i;
        for (i = 0; i < length; i++) {
            if (!buffers[offset + i].hasArray()) {
                return false;
            }
        }
        return true;
    }

    static int copyInto(
        ByteBuffer destination,
        ByteBuffer[] sources,
        int offset,
        int length
    ) {
        int destRemaining = destination.remaining();

        // Fails up front, before any position moves, when the sources together hold fewer bytes
        // than destination has room for; this check also keeps the loop below from stepping past
        // the slice.
        if (remainingCount(sources, offset, length) < destRemaining) {
            throw new BufferOverflowException();
        }

        int destLimit = destination.limit();

        while (destination.hasRemaining()) {
            ByteBuffer source = sources[offset++];

            if (!source.hasRemaining()) {
                continue;
            }

            // Narrows destination's limit so one transfer moves no more than the current source
            // has remaining; the original limit is put back straight after.
            if (destination.remaining() > source.remaining()) {
                destination.limit(destination.position() +
                    source.remaining());
            }

            source.put(destination);

            destination.limit(destLimit);
        }

        return destRemaining;
    }

    static int gather(
        ByteBuffer[] sources,
        int offset,
        int length,
        ByteBuffer destination
    ) {
        // The count comes from destination's position change, so sources with nothing left add 0;
        // put fails with BufferOverflowException if destination runs out of room.
        int startPosition = destination.position();

        for (; length-- > 0;) {
            destination.put(sources[offset++]);
        }

        return destination.position() - startPosition;
    }

    static void updateDigest(
        MacFunction digest,
        ByteBuffer[] buffers,
        int offset,
        int length
    ) {
        // Buffer positions are left where they were; only the bytes between position and limit are
        // fed to the digest.
        for (; length-- > 0;) {
            ByteBuffer buffer = buffers[offset++];
            if (buffer.hasRemaining()) {
                digest.update(
                    buffer.array(),
                    buffer.arrayOffset() + buffer.position(),
                    buffer.remaining()
                );
            }
        }
    }

    static void cipherUpdateAll(
        Cipher cipher,
        ByteBuffer[] buffers,
        int offset,
        int length,
        ByteBuffer destination
    ) throws ShortBufferException {
        while (length-- > 0) {
            cipherUpdate(cipher, buffers[offset++], destination);
        }
    }

    static void cipherUpdate(
        Cipher cipher,
        ByteBuffer source,
        ByteBuffer destination
    ) throws ShortBufferException {
        // An empty source is skipped, so no zero-length update reaches the Cipher.
        if (!source.hasRemaining()) {
            return;
        }

        cipherUpdateArray(cipher, source.array(),
            source.arrayOffset() + source.position(), source.remaining(),
            destination);

        // Marks the whole source as consumed once the Cipher has taken it.
        source.position(source.limit());
    }

    static void cipherUpdateArray(
        Cipher cipher,
        byte[] sourceArray,
        int sourceOffset,
        int sourceLength,
        ByteBuffer destination
    ) throws ShortBufferException {
        if (sourceLength <= 0) {
            return;
        }

        // Output goes straight into destination's backing array at its current position;
        // ShortBufferException is thrown if the space left there is too small for what the Cipher
        // produces.
        int bytes = cipher.update(
            sourceArray,
            sourceOffset,
            sourceLength,
            destination.array(),
            destination.arrayOffset() + destination.position()
        );

        // The position moves by the number of bytes the Cipher actually wrote, which can be 0 when
        // a block cipher is still holding a partial block.
        destination.position(destination.position() + bytes);
    }

    static void cipherDoFinal(
        Cipher cipher,
        ByteBuffer source,
        ByteBuffer destination
    ) throws ShortBufferException, IllegalBlockSizeException,
        BadPaddingException {
        // Finishes the operation with source's remaining bytes as the last input and writes the
        // output into destination's backing array at its position.
        int bytes = cipher.doFinal(
            source.array(),
            source.arrayOffset() + source.position(),
            source.remaining(),
            destination.array(),
            destination.arrayOffset() + destination.position()
        );

        destination.position(destination.position() + bytes);
        source.position(source.limit());
    }

    static void cipherDoFinalInPlace(Cipher cipher, ByteBuffer source)
        throws ShortBufferException, IllegalBlockSizeException,
        BadPaddingException {

        // Supplies no new input: it writes whatever the Cipher still holds from earlier updates
        // into source's own array at its position, then advances that position past the output.
        int bytes = cipher.doFinal(source.array(),
            source.arrayOffset() + source.position());

        source.position(source.position() + bytes);
    }

}
