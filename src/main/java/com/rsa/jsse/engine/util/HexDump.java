package com.rsa.jsse.engine.util;

/**
 * This class is essentially a bucket to store the hexdump-related methods.
 */
public class HexDump
{
    /**
     * Returns a hex dump of the specified range of the byte array.
     * <p>
     * The output starts with a new line. Each line covers 16 bytes and consists of two spaces, the 4 digit hex offset,
     * a colon and a space, then each byte as two hex digits followed by a space (three spaces for positions outside the
     * range), and finally the printable characters of those bytes between '[' and ']', with '.' for non-printable ones.
     *
     * @param in The byte array to printed out.
     * @param offset Where in the specified byte array the dumping should start.
     * @param len Tells how many bytes starting from <i>offset</i> should actually be printed.
     */
    public static String dump(byte[] in, int offset, int len)
    {
        // This starting, ending indexes encapsulate the range we actually need to print to the stream
        int start = offset - (offset % 16);
        // start is rounded down and end rounded up to a multiple of 16, so only whole lines print.
        // Example: offset 5 and len 20 give start 0 and end 32, which is two lines.
        int end = offset + len;
        if(end % 16 != 0)
        {
            end = end - (end % 16) + 16;
        }

        StringBuffer sb = new StringBuffer();
        sb.append("\n");

        // Sixteen spaces, one per column of a line. setCharAt relies on this length.
        StringBuffer trailer = new StringBuffer("                ");

        for(int i = start; i < end; i++)
        {
            if(i % 16 == 0)
            {
                // Because i % 16 is 0 here, k always equals i.
                int k = i - (i % 16);
                sb.append("  ");
                // The offset is masked to four hex digits, so it wraps after 0xffff.
                sb.append(toPaddedHex(k, 4));
                sb.append(": ");
            }

            if((i >= offset) && (i < (offset + len)))
            {
                // toPaddedHex keeps only the low 8 bits, so a negative byte such as -1 prints as
                // "ff".
                sb.append(toPaddedHex(in[i], 2));
                sb.append(" ");

                // Bytes are signed, so 0x80..0xff are negative, fall under < 32 and print as '.'.
                if((in[i] < 32) || (in[i] >= 127))
                {
                    trailer.setCharAt(i % 16, '.');
                }
                else
                {
                    trailer.setCharAt(i % 16, (char)in[i]);
                }
            }
            else
            {
                sb.append("   ");
            }

            if((i + 1) % 16 == 0)
            {
                sb.append("[");
                sb.append(trailer);
                sb.append("]\n");
                // Reset so that positions outside the range on the next line show as blanks.
                for(int j = 0; j < 16; j++)
                {
                    trailer.setCharAt(j, ' ');
                }
            }
        }

        return sb.toString();
    }

    /**
     * Integer hex formatter. The resulting String representation will be padded with beginning zeros if necessary.
     *
     * @param i The integer we wish to convert to hex; only its lowest <i>len</i> hex digits are kept.
     * @param len How many hex digits the resulting String should have.
     * @return A String representation of the <i>i</i> argument as a hex number. The result is always in lower case.
     */
    private static String toPaddedHex(int i, int len)
    {
        // Example: i = -1 with len 2 masks to 0xff and gives "ff". i = 10 with len 4 gives "a",
        // padded to "000a".
        int j = i & ((1 << (len*4)) - 1);
        String s5 = Integer.toHexString(j);
        if(s5.length() < len) {
            StringBuffer sb = new StringBuffer(s5);
            for(int k = 0; k < (len - s5.length()); k++) {
                sb.insert(0, '0');
            }
            s5 = sb.toString();
        }
        return s5;
    }

    public static String toCommaString(byte[] in) {
        // in must not be null here, because in.length is read before the other overload checks for
        // null.
        return toCommaString(in, 0, in.length);
    }

    /**
     * Converts the specified range of bytes to a comma separated String of unsigned decimal values.
     *
     * @param in The byte array with the data we want to print out.
     * @param offset Where in the specifed byte array the conversion should start.
     * @param len How many bytes within the specifed byte array should be printed out.
     * @return The comma separated values, or an empty String for a null or empty array.
     */
    public static String toCommaString(byte[] in, int offset, int len) {

        if(in == null || in.length == 0 || len == 0) {
            return "";
        }

        StringBuffer sb = new StringBuffer();

        // Every value but the last gets a trailing ", ". Example: {1, -1} gives "1, 255".
        for(int i = 0; i < (len - 1); i++) {
            sb.append(in[i + offset] & 0xFF);
            sb.append(", ");
        }
        sb.append(in[offset + len - 1] & 0xFF);

        return sb.toString();
    }
}
