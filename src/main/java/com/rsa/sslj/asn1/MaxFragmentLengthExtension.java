/*
 * Holds the TLS max_fragment_length extension as a one-byte code from 1 to 4. The int constructor
 * or read sets the code and keeps the last byte of the five-byte encodedData in step with it, and
 * getMaxFragmentLength maps the code through LENGTH_TABLE.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;

public final class MaxFragmentLengthExtension implements TlsExtension 
{
    private static final int HEADER_LENGTH = 5;
    /**
     * Two-byte extension type 1, then two-byte body length 1, both big-endian; write appends the
     * code after these bytes.
     */
    private static final byte EXTENSION_HEADER[] = {0, 1, 0, 1};
    /**
     * Indexed by the code, so code 2 gives 1024; index 0 is reached only after the no-argument
     * constructor, where the code stays 0.
     */
    private static final int LENGTH_TABLE[] = {0,512,1024,2048,4096};
    
    private byte[] encodedData = {0, 1, 0, 1, 0};
    private byte fragmentLengthCode;
    
    public MaxFragmentLengthExtension() 
    {
    }

    public MaxFragmentLengthExtension(int fragmentLength) 
    {
        if (fragmentLength >= 1 && fragmentLength <= 4) 
        {
            encodedData[4] = (byte) fragmentLength;
            fragmentLengthCode = (byte)fragmentLength;
        } 
        else 
        {
            throw new IllegalArgumentException(
               "Using an illegal value to construct TLSMaxFragmentLengthExtension: "+fragmentLength);
        }
    }
    
    public int getMaxFragmentLength() 
    {
        return LENGTH_TABLE[fragmentLengthCode];
    }

    public ExtensionType getType() 
    {
        return ExtensionType.MAX_FRAGMENT_LENGTH;
    }

    public void write(ByteBuffer buffer) 
    {
        buffer.put(EXTENSION_HEADER);
        buffer.put(fragmentLengthCode);
    }

    public void read(byte[] data) 
    {
        // The length is checked before the range, so an empty array fails with alert 50 rather
        // than 47.
        if (data.length != 1) 
        {
            throw new AlertException(50);
        }
        if (data[0] < 1 || data[0] > 4) 
        {
            throw new AlertException(47);
        }
        fragmentLengthCode = data[0];
        encodedData[4] = data[0];
    }

    public byte[] getData() 
    {
        return encodedData;
    }

    public int getSize() 
    { 
        // Four header bytes plus the one code byte.
        return HEADER_LENGTH; 
    }

    public int getEncodedSize() 
    { 
        return HEADER_LENGTH; 
    }
}
