/*
 * Writes BER identifier, length and content octets to a channel as encoding events arrive. It
 * keeps a stack of open constructed values so that each indefinite-length one can be closed with
 * two zero octets. The static helpers size and write headers on their own. The written count
 * covers every octet the channel accepts, headers included.
 */
package com.rsa.sslj.asn1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;

/**
 * The BER writer: turns {@link TlvWriter} events into encoded octets on a
 * channel, and computes encoded lengths.
 */
public final class LengthUtils extends AsnEventSink {

    private final WritableByteChannel channel;

    /** One entry per open constructed value: true if its length is indefinite. */
    private boolean[] indefinite = new boolean[16];

    private int depth = 0;

    private long written = 0;

    LengthUtils(WritableByteChannel channel) {
        this.channel = channel;
    }

    /**
     * Returns the number of octets written so far.
     */
    public long getWrittenCount() {
        return written;
    }

    public void beginPrimitive(int tag, int length) {
        writeHeader(false, tag, length);
    }

    public void updatePrimitiveContent(ByteBuffer content) {
        write(content);
    }

    public void endPrimitive() {
    }

    public void primitive(int tag, ByteBuffer content) {
        writeHeader(false, tag, content.remaining());
        write(content);
    }

    public WriteTarget beginConstructed(int tag, long length) {
        // The stack doubles when full, so nesting depth has no fixed limit; 16 levels fit before
        // the first copy.
        if (depth == indefinite.length) {
            boolean[] larger = new boolean[depth * 2];
            System.arraycopy(indefinite, 0, larger, 0, depth);
            indefinite = larger;
        }
        // A length of -1 marks an indefinite-length value and is written as the single octet 0x80.
        indefinite[depth++] = length == -1;
        writeHeader(true, tag, length);
        return null;
    }

    public void endConstructed() {
        // Pops this level; only indefinite-length values need the end-of-contents octets.
        if (indefinite[--depth]) {
            write(ByteBuffer.wrap(new byte[2]));
        }
    }

    public void preEncoded(ByteBuffer encoded) {
        write(encoded);
    }

    private void writeHeader(boolean constructed, int tag, long length) {
        ByteBuffer header = ByteBuffer.allocate(tagSize(tag) + lengthSize(length));
        writeHeader(constructed, tag, length, header);
        header.flip();
        write(header);
    }

    private void write(ByteBuffer src) {
        try {
            // A channel may take fewer bytes than offered, so the loop repeats until the buffer is
            // drained.
            while (src.hasRemaining()) {
                written += channel.write(src);
            }
        }
        catch (IOException e) {
            throw new CodecException(e);
        }
    }

    /**
     * Returns the length of a whole TLV with the given tag and content
     * length.
     */
    static long encodeTag(int tag, long length) {
        return tagSize(tag) + lengthSize(length) + length;
    }

    /**
     * Writes identifier and length octets; a length of -1 is written as
     * the indefinite form.
     */
    static void writeHeader(boolean constructed, int tag, long length, ByteBuffer buffer) {
        int number = Asn1Codec.tagNumber(tag);
        // The tag class fills the top two bits, and 0x20 marks a constructed value.
        int first = (Asn1Codec.tagClass(tag) << 6) | (constructed ? 0x20 : 0);
        if (number < 0x1F) {
            buffer.put((byte) (first | number));
        }
        else {
            buffer.put((byte) (first | 0x1F));
            // High tag numbers are written as base-128 groups, most significant first, with 0x80
            // set on every group but the last. Tag number 200 gives 0x81 then 0x48.
            for (int shift = (tagSize(tag) - 2) * 7; shift >= 0; shift -= 7) {
                buffer.put((byte) (((number >>> shift) & 0x7F) | (shift > 0 ? 0x80 : 0)));
            }
        }

        if (length == -1) {
            buffer.put((byte) 0x80);
        }
        else if (length < 0x80) {
            buffer.put((byte) length);
        }
        else {
            // Long form: a count octet, then the length in big-endian order; a length of 300 gives
            // 0x82, 0x01, 0x2C.
            int octets = lengthSize(length) - 1;
            buffer.put((byte) (0x80 | octets));
            for (int shift = (octets - 1) * 8; shift >= 0; shift -= 8) {
                buffer.put((byte) (length >>> shift));
            }
        }
    }

    private static int tagSize(int tag) {
        int number = Asn1Codec.tagNumber(tag);
        int size = 1;
        if (number >= 0x1F) {
            do {
                size++;
                number >>>= 7;
            } while (number != 0);
        }
        return size;
    }

    /**
     * Counts one octet for the short form, or one count octet plus one octet per non-zero byte
     * group. A length of -1 falls in the short case and gets 1, which matches the single 0x80.
     */
    private static int lengthSize(long length) {
        int size = 1;
        if (length >= 0x80) {
            do {
                size++;
                length >>>= 8;
            } while (length != 0);
        }
        return size;
    }
}
