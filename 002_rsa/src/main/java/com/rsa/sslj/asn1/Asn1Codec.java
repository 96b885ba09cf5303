package com.rsa.sslj.asn1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.HashMap;
import java.util.Map;

/**
 *   This class provides the interface to manage ASN-1 entities. This class is
 *   not meant to be instantiated.
 */
public final class Asn1Codec {
    
    /**
     * This value is equal to -1 and be can be used to represent an invalid
     * or unknown tag value.
     */
    public static final int INVALID_TAG = -1;
    
    /**
     * This value is equal to -1 and be can be used to represent an invalid
     * or unknown length value.
     */
    public static final long UNDEFINED_LENGTH = -1;  
      
    /**
     * Class numbers are the two class bits of an ASN.1 identifier octet: universal 0, application
     * 1, context-specific 2, private 3. makeTag stores them in bits 29 and 30 of a tag identifier.
     */
    public static final int CLASS_UNIVERSAL = 0;
    public static final int CLASS_PRIVATE   = 3;
    
    /**
     * These aliases hold the same values as the constants they name, so comparing against either
     * gives the same result.
     */
    public static final int CLASS_UNIVERSAL_ALIAS = CLASS_UNIVERSAL;
    public static final int CLASS_APPLICATION     = 1;
    public static final int CLASS_CONTEXT         = 2;
    public static final int CLASS_PRIVATE_ALIAS   = CLASS_PRIVATE;
    public static final int CLASS_UNIVERSAL_ALIAS_2 = CLASS_UNIVERSAL;
    
    
    /**
     * (2 << 28) - 1 is 2^29 - 1 = 0x1FFFFFFF, the largest value that fits in the 29 bits below the
     * class field. getTagValue masks with this same value.
     */
    public static final int MAX_TAG_VALUE = (2 << 28) - 1;
        
    /**
     * Universal tag numbers. makeTag leaves universal-class numbers unchanged, so these are also
     * full tag identifiers and the keys of TAG_NAMES.
     */
    public static final int TAG_BOOLEAN           = 1;
    public static final int TAG_INTEGER           = 2;
    public static final int TAG_BIT_STRING        = 3;
    public static final int TAG_OCTET_STRING      = 4;
    public static final int TAG_NULL              = 5;
    public static final int TAG_OBJECT_IDENTIFIER = 6;
    public static final int TAG_ENUMERATED        = 10;
    public static final int TAG_RELATIVE_OID      = 13;
    public static final int TAG_SEQUENCE          = 16;
    public static final int TAG_SET               = 17;
       
    /**
     * Character string tag numbers, under the same rule as above.
     */
    public static final int TAG_UTF8_STRING      = 12;
    public static final int TAG_NUMERIC_STRING   = 18;
    public static final int TAG_PRINTABLE_STRING = 19;
    public static final int TAG_TELETEX_STRING   = 20;  // T61String
    /**
     * Shares its value with TAG_TELETEX_STRING, so TAG_NAMES holds a single name for it,
     * TeletexString.
     */
    public static final int TAG_T61_STRING       = TAG_TELETEX_STRING;
    public static final int TAG_VIDEOTEX_STRING  = 21;
    public static final int TAG_IA5_STRING       = 22;
    public static final int TAG_GRAPHIC_STRING   = 25;
    public static final int TAG_VISIBLE_STRING   = 26; // ISO646String
    /**
     * Shares its value with TAG_VISIBLE_STRING; TAG_NAMES names that value VisibleString.
     */
    public static final int TAG_ISO646_STRING    = TAG_VISIBLE_STRING;
    public static final int TAG_GENERAL_STRING   = 27;
    public static final int TAG_UNIVERSAL_STRING = 28;
    public static final int TAG_BMP_STRING       = 30;
    
    public static final int TAG_UTC_TIME         = 23;
    public static final int TAG_GENERALIZED_TIME = 24;
    
    /**
     * Has no entry in TAG_NAMES, so getTagName returns null for it.
     */
    static final int TAG_RESERVED_29    = 29;   
    
    static final int MAX_TAG_VALUE_ALIAS = MAX_TAG_VALUE;
        
	/**
	 * Filled once in the static block below and only read afterwards, by getTagName. Keys are
	 * universal tag identifiers, which equal their tag numbers.
	 */
	private static final Map TAG_NAMES = new HashMap();

	static {
		// getTagName also boxes with new Integer. Integer.equals compares values, so a distinct
		// instance still finds the entry.
		TAG_NAMES.put(new Integer(TAG_BOOLEAN),
				"BOOLEAN");
		TAG_NAMES.put(new Integer(TAG_INTEGER),
				"INTEGER");
		TAG_NAMES.put(new Integer(TAG_BIT_STRING),
				"BIT STRING");
		TAG_NAMES.put(new Integer(TAG_OCTET_STRING),
				"OCTET STRING");
		TAG_NAMES.put(new Integer(TAG_NULL),
				"NULL");
		TAG_NAMES.put(new Integer(TAG_OBJECT_IDENTIFIER),
				"OBJECT IDENTIFIER");
		TAG_NAMES.put(new Integer(TAG_ENUMERATED),
				"ENUMERATED");
		TAG_NAMES.put(new Integer(TAG_RELATIVE_OID),
				"RELATIVE OID");
		TAG_NAMES.put(new Integer(TAG_SEQUENCE),
				"SEQUENCE");
		TAG_NAMES.put(new Integer(TAG_SET),
				"SET");
		TAG_NAMES.put(new Integer(TAG_UTF8_STRING),
				"UTF8String");
		TAG_NAMES.put(new Integer(TAG_NUMERIC_STRING),
				"NumericString");
		TAG_NAMES.put(new Integer(TAG_PRINTABLE_STRING),
				"PrintableString");
		TAG_NAMES.put(new Integer(TAG_TELETEX_STRING),
				"TeletexString");
		TAG_NAMES.put(new Integer(TAG_VIDEOTEX_STRING),
				"VideotexString");
		TAG_NAMES.put(new Integer(TAG_IA5_STRING),
				"IA5String");
		TAG_NAMES.put(new Integer(TAG_GRAPHIC_STRING),
				"GraphicString");
		TAG_NAMES.put(new Integer(TAG_VISIBLE_STRING),
				"VisibleString");
		TAG_NAMES.put(new Integer(TAG_GENERAL_STRING),
				"GeneralString");
		TAG_NAMES.put(new Integer(TAG_UNIVERSAL_STRING),
				"UniversalString");
		TAG_NAMES.put(new Integer(TAG_BMP_STRING),
				"BMPString");
		TAG_NAMES.put(new Integer(TAG_UTC_TIME),
				"UTCTime");
		TAG_NAMES.put(new Integer(TAG_GENERALIZED_TIME),
				"GeneralizedTime");
	}

	/** Don't allow instantiation. */
    private Asn1Codec() {
        // Empty
    }
    
    
    /**
     * Decode the next ASN-1 entity from the specified stream as an ASN-1
     * type specified by name. The name is looked up in the TypeRegistry.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * <p>
     * If the inputStream immediately reaches EOF, a SslRuntimeException
     * is thrown.
     * </p>
     * @param typeName the ASN-1 type as a name.
     * @param inputStream the input stream from which to decode the next
     *             ASN-1 entity. This cannot be <code>null</code>.
     * @return the decoded ASN-1 entity.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>inputStream</code> is
     *             <code>null</code>.
     */
    public static Value decode(String typeName, InputStream inputStream)
    throws IOException 
    {
        return decode(TypeRegistry.INSTANCE.lookup(typeName), inputStream);
    }
    
    
    /**
     * Decode the next ASN-1 entity from the specified stream as the
     * specified ASN-1 type.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * <p>
     * If the inputStream immediately reaches EOF, a SslRuntimeException
     * is thrown.
     * </p>
     * @param asn1Type the ASN-1 type.
     * @param inputStream the input stream from which to decode the next
     *             ASN-1 entity. This cannot be <code>null</code>.
     * @return the decoded ASN-1 entity.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>inputStream</code> is
     *             <code>null</code>.
     */
    public static Value decode(AsnType asn1Type, InputStream inputStream)
        throws IOException 
    {
        if(inputStream == null)
            throw new IllegalArgumentException("inputStream parameter is null.");
        Decoder decoder = Decoder.fromStream(inputStream);
        // If decoder has no data but has not thrown IOException, then the
        // stream was immediately empty. Treat this as EOF, and throw
        // SslRuntimeException.
        if(!decoder.hasData())
            throw new SslRuntimeException("Immediate EOF on inputStream parameter.");
        return asn1Type.decode(decoder);
    }
    
    
    /**
     * Decode the next ASN-1 entity from the specified channel as an ASN-1
     * type specified by name. The name is looked up in the TypeRegistry.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * @param typeName the ASN-1 type as a name.
     * @param readableByteChannel The readable channel from which to decode
     *             the next ASN-1 entity.
     * @return the decoded ASN-1 entity.
     * @throws IOException if an I/O error occured.
     */
    public static Value decode(
        String typeName,
        ReadableByteChannel readableByteChannel
    ) throws IOException 
    {
        return decode(TypeRegistry.INSTANCE.lookup(typeName), readableByteChannel);
    }
    
    
    /**
     * Decode the next ASN-1 entity from the specified channel as the
     * specified ASN-1 type.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * @param asn1Type the ASN-1 type.
     * @param readableByteChannel The readable channel from which to decode
     *             the next ASN-1 entity.
     * @return the decoded ASN-1 entity.
     * @throws IOException if an I/O error occured.
     */
    public static Value decode(
        AsnType asn1Type,
        ReadableByteChannel readableByteChannel
    ) throws IOException 
    {
        // The adapter stream is never closed here, so the channel stays open. The immediate-EOF
        // check of the stream variant applies.
        return decode(asn1Type, Channels.newInputStream(readableByteChannel));
    }
    
    
    /**
     * Decode a single ASN-1 entity from the specified byte array as an 
     * ASN-1 type specified by name. The name is looked up in the
     * TypeRegistry.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * 
     * @param typeName the ASN-1 type as a name.
     * @param encoding the byte array containing the ASN-1 entity to decode.
     *             This cannot be <code>null</code>.
     * @return the decoded ASN-1 entity.
     * @throws IllegalArgumentException if <code>encoding</code> is
     *             <code>null</code>.
     */
    public static Value decode(
        String typeName,
        byte[] encoding
    ) {
        // Offset 0: decoding starts at the first byte of the array.
        return decode(TypeRegistry.INSTANCE.lookup(typeName), encoding, 0);
    }
    
    
    /**
     * Decode a single ASN-1 entity from the specified byte array as an
     * specified ASN-1 type.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * @param asn1Type the ASN-1 type.
     * @param encoding the byte array containing the ASN-1 entity to decode.
     *             This cannot be <code>null</code>.
     * @return the decoded ASN-1 entity.
     * @throws IllegalArgumentException if <code>encoding</code> is
     *             <code>null</code>.
     */
    public static Value decode(
        AsnType asn1Type,
        byte[] encoding
    ) {
        return decode(asn1Type, encoding, 0);
    }
    
    
    /**
     * Decode a single ASN-1 entity from the specified byte array beginning
     * at the specified offset, as an ASN-1 type specified by name. The name
     * is looked up in the TypeRegistry.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * @param typeName the ASN-1 type as a name.
     * @param encoding the byte array containing the ASN-1 entity to decode.
     *             This cannot be <code>null</code>.
     * @param offset the offset at which the encoded ASN-1 entity begins.
     * @return the decoded ASN-1 entity.
     * @throws SslRuntimeException if an I/O error occured while decoding.
     * @throws IllegalArgumentException if <code>encoding</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>offset</code> is out of
     *             bounds for the the <code>buf</code> parameter.
     */
    public static Value decode(
        String typeName,
        byte[] encoding,
        int offset
    ) {
        return decode(TypeRegistry.INSTANCE.lookup(typeName), encoding, offset);
    }
    
    
    /**
     * Decode a single ASN-1 entity from the specified byte array beginning
     * at the specified offset, as an ASN-1 type.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * @param asn1Type the ASN-1 type.
     * @param encoding the byte array containing the ASN-1 entity to decode.
     *             This cannot be <code>null</code>.
     * @param offset the offset at which the encoded ASN-1 entity begins.
     * @return the decoded ASN-1 entity.
     * @throws SslRuntimeException if an I/O error occured while decoding.
     * @throws IllegalArgumentException if <code>encoding</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>offset</code> is out of
     *             bounds for the the <code>buf</code> parameter.
     */
    public static Value decode(
        AsnType asn1Type,
        byte[] encoding,
        int offset
    ) {
        // The byte-array variants declare no checked exception. Argument errors are
        // IllegalArgumentException, and I/O errors below become SslRuntimeException.
        if(encoding == null)
            throw new IllegalArgumentException("buf parameter is null.");
        // offset equal to encoding.length is accepted. The stream is then empty, and decoding
        // fails with the immediate-EOF SslRuntimeException.
        if(offset < 0 || offset > encoding.length) {
            throw new IllegalArgumentException(
                "offset parameter is out of bounds: " + offset +
                " (buf length = " + encoding.length + ")"
            );
        }
        
        // The stream runs from offset to the end of the array; for example, length 10 and offset 4
        // expose 6 bytes.
        InputStream inputStream = new ByteArrayInputStream(encoding,
                offset, encoding.length - offset);
        try {
            // Any IOException raised while decoding is rethrown as SslRuntimeException, which
            // keeps this signature free of checked exceptions.
            return decode(asn1Type, inputStream);
        } catch(IOException e) {
            throw new SslRuntimeException(e);
        }
    }
    
    
    /**
     * Decode a single ASN-1 entity from the specified buffer beginning
     * at the current position, as an ASN-1 type specified by name. The name
     * is looked up in the TypeRegistry.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * @param typeName the ASN-1 type as a name.
     * @param buffer the buffer containing the ASN-1 entity to decode.
     *             This cannot be <code>null</code>.
     * @return the decoded ASN-1 entity.
     * @throws IllegalArgumentException if <code>buffer</code> is
     *             <code>null</code>.
     */
    public static Value decode(String typeName, ByteBuffer buffer) {
        return decode(TypeRegistry.INSTANCE.lookup(typeName), buffer);
    }
    

    /**
     * Decode a single ASN-1 entity from the specified buffer beginning
     * at the current position, as an ASN-1 type.
     * <p>
     * The decoded ASN-1 entity is returned as an {@link Value}.
     * </p>
     * @param asn1Type the ASN-1 type. This cannot be <code>null</code>.
     * @param buffer the buffer containing the ASN-1 entity to decode.
     *             This cannot be <code>null</code>.
     * @return the decoded ASN-1 entity.
     * @throws SslRuntimeException if the buffer holds no data or an I/O
     *             error occured while decoding.
     * @throws IllegalArgumentException if <code>asn1Type</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>buffer</code> is
     *             <code>null</code>.
     */
    public static Value decode(AsnType asn1Type, ByteBuffer buffer) {
        if(asn1Type == null)
            throw new IllegalArgumentException("asn1Type parameter is null.");
        if(buffer == null)
            throw new IllegalArgumentException("buffer parameter is null.");
            
        Decoder decoder = Decoder.fromBuffer(buffer);
        
        try {
            // A buffer with no data is rejected here, as the stream variants reject an empty
            // stream.
            if(!decoder.hasData())
                throw new SslRuntimeException("Immediate EOF on inputStream parameter.");
            return asn1Type.decode(decoder);
        } catch(IOException e) {
            throw new SslRuntimeException(e);
        }
    }
    
    
    /**
     * Decode the next ASN-1 entity from the specified decoder. Unlike
     * other variants of decode(), this method does not throw
     * a SslRuntimeException if the decoder holds no data.
     * @param typeName the ASN-1 type as a name.
     * @param decoder the decoder to read from.
     * @return the decoded ASN-1 entity.
     */
    public static Value decode(String typeName, Decoder decoder)
    throws IOException {
        return decode(TypeRegistry.INSTANCE.lookup(typeName), decoder);
    }
    
    /**
     * Decode the next ASN-1 entity from the specified decoder. Unlike
     * other variants of decode(), this method does not throw
     * a SslRuntimeException if the decoder holds no data.
     * @param asn1Type the ASN-1 type. This cannot be <code>null</code>.
     * @param decoder the decoder to read from.
     * @return the decoded ASN-1 entity.
     */
    public static Value decode(AsnType asn1Type, Decoder decoder)
    throws IOException {
        // There is no empty-input check here. At end of data, the outcome is whatever the type's
        // decode reports.
        if(asn1Type == null)
            throw new IllegalArgumentException("asn1Type parameter is null.");
        return asn1Type.decode(decoder);
    }
    
    
    /**
     * These three helpers decode one OCTET STRING and return its contents as a buffer. The cast
     * requires OctetString.INSTANCE to decode to an OctetStringValue; any other result throws
     * ClassCastException.
     */
    public static ByteBuffer decodeOctetString(InputStream inputStream)
        throws IOException
    {
        return ((OctetStringValue)decode(OctetString.INSTANCE, inputStream)).toByteBuffer();
    }
    
    
    public static ByteBuffer decodeOctetString(ReadableByteChannel readableByteChannel)
        throws IOException
    {
        return ((OctetStringValue)decode(OctetString.INSTANCE, readableByteChannel)).toByteBuffer();
    }
    
    
    /**
     * An empty buffer fails with SslRuntimeException through decode(AsnType, ByteBuffer).
     */
    public static ByteBuffer decodeOctetString(ByteBuffer buffer)
    {
        return ((OctetStringValue)decode(OctetString.INSTANCE, buffer)).toByteBuffer();
    }
    
    
    /**
     * Create an ASN-1 value whose type is specified by name, and which
     * is derived from an external value. The name is looked up in the
     * TypeRegistry.
     *
     * @param typeName the ASN-1 type, as a name.
     * @param externalValue the external value from which to derive an ASN-1
     *             value.
     * @return The Value whose type is the specified ASN-1 type.
     */
    public static Value toValue(String typeName, Object externalValue) {
        return toValue(TypeRegistry.INSTANCE.lookup(typeName), 
            externalValue);
    }
    
    
    /**
     * Create an ASN-1 value of the specified type, derived from an
     * external value.
     *
     * @param asn1Type the ASN-1 type. This cannot be <code>null</code>.
     * @param externalValue the external value from which to derive an ASN-1
     *             value.
     * @return The Value whose type is the specified ASN-1 type.
     * @throws IllegalArgumentException if <code>asn1Type</code> is
     *             <code>null</code>.
     */
    public static Value toValue(
        AsnType asn1Type,
        Object externalValue
    ) {
        if(asn1Type == null)
            throw new IllegalArgumentException("asn1Type parameter is null.");
        return asn1Type.createValue(externalValue);
    }
    
    
    /**
     * Create a stream encoder that wraps the specified output stream.
     * @param outputStream the stream to write to. This cannot be
     *             <code>null</code>.
     * @return the encoder.
     */
    public static EncoderStream newEncoder(OutputStream outputStream) {
        // The OutputStream variants of encode, encodeDer and encodeCer reach this check, so a null
        // stream fails with IllegalArgumentException.
        if(outputStream == null)
            throw new IllegalArgumentException("outputStream parameter is null.");
        return new EncoderStream(outputStream);
    }
    
    
    /**
     * Create a stream encoder that wraps the specified WritableByteChannel.
     * @param channel the channel to write to.
     * @return the encoder.
     */
    public static EncoderStream newEncoder(WritableByteChannel channel) {
        // The encode methods never close this adapter, so the channel stays open for the caller.
        return newEncoder(Channels.newOutputStream(channel));
    }
    
    /**
     * Create a stream encoder that wraps the specified bytebuffer.
     * @param buffer the buffer to write to. This cannot be <code>null</code>.
     * @return the encoder.
     */
    public static EncoderStream newEncoder(ByteBuffer buffer) {
        if(buffer == null)
            throw new IllegalArgumentException("buffer parameter is null.");
        
        // Writes go to the buffer's current position and advance it; the ByteBuffer encode methods
        // count bytes from that advance. BufferOverflowException is unchecked, so it is turned
        // into IOException to fit the OutputStream contract.
        OutputStream outputStream =  new OutputStream() {
            @Override
            public void write(int arg0) throws IOException {
                try {
                    buffer.put((byte)arg0);
                } catch(BufferOverflowException e) {
                    // Convert to normal IOException
                    throw new IOException("Unsufficient space to store encoding.");
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    // put with an array checks room first: if len exceeds remaining, nothing is
                    // copied before the exception.
                    buffer.put(b, off, len);
                } catch(BufferOverflowException e) {
                    // Convert to normal IOException
                    throw new IOException("Unsufficient space to store encoding.");
                }
            }
           
        };
        
        return new EncoderStream(outputStream);
    }
    
    
    /**
     * Create a stream encoder that wraps the specified byte array.
     * The data is written starting at the specified offset within the array.
     * @param buffer the array to write to. This cannot be <code>null</code>.
     * @param offset the offset at which writing starts.
     * @return the encoder.
     */
    public static EncoderStream newEncoder(byte[] buffer, final int offset) {
        // Callers must pass 0 <= offset <= buffer.length; encodeCer(Value, byte[], int) checks
        // this before calling.
        if(buffer == null)
            throw new IllegalArgumentException("buffer parameter is null.");
        
        // Final copy so the anonymous stream below can capture it.
        final byte[] buffer2 = buffer;
        
        OutputStream outputStream = new OutputStream() {
            
            // Next index to write. It starts at offset and only moves forward.
            int position = offset;
        
            @Override
            public void write(int arg0) throws IOException {
                try {
                    buffer2[position++] = (byte)arg0;
                } catch(ArrayIndexOutOfBoundsException e) {
                    // Convert to normal IOException.
                    throw new IOException("Destination array too small.");
                }
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // Room is checked before copying, so a block that does not fit changes nothing.
                // For example, length 10, position 8 and len 3 fails with the array untouched.
                if(position+len > buffer2.length) {
                    throw new IOException("Destination array to small.");
                }
                System.arraycopy(
                    (Object) b, off,
                    (Object) buffer2, position,
                    len
                );
                position += len;
            }
        };
        
        return new EncoderStream(outputStream);
    }
    
    
    /**
     * Encode an ASN-1 entity to the specified stream.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param out the stream into which to write the encoding.
     * @return the total number of bytes written to the specified stream.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>out</code> is
     *             <code>null</code>.
     */
    public static long encode(
        Value asn1Value,
        OutputStream out
    ) throws IOException{
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        // The returned count is what the encoder stream recorded, not a position difference as in
        // the ByteBuffer variants.
        EncoderStream encoderStream = newEncoder(out);
        asn1Value.encode(encoderStream);
        return encoderStream.length();
    }
    
    
    /**
     * Encode an ASN-1 entity to the specified channel.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param writableByteChannel the channel into which to write the encoding.
     * @return the total number of bytes written to the specified channel.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     */
    public static long encode(
        Value asn1Value,
        WritableByteChannel writableByteChannel
    ) throws IOException{
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        EncoderStream encoderStream = newEncoder(writableByteChannel);
        asn1Value.encode(encoderStream);
        return encoderStream.length();
    }
    
    
    /**
     * Encode an ASN-1 entity into the specified byte array.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param encoding the byte array into which to write the encoding.
     * @param offset the offset within the byte array at which to 
     *             write the encoding.
     * @return the total number of bytes written to the specified byte
     *             array.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>encoding</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>offset</code> is out of
     *             bounds for the the <code>buf</code> parameter.
     */
    public static int encode(
        Value asn1Value,
        byte[] encoding,
        int offset
    ) {
        if(encoding == null)
            throw new IllegalArgumentException("buf parameter is null.");
        if(offset < 0 || offset > encoding.length) {
            throw new IllegalArgumentException(
                "offset parameter is out of bounds: " + offset +
                " (buf length = " + encoding.length + ")"
            );
        }
        
        // The whole array is wrapped, so the limit is encoding.length and the encoding may fill
        // everything from offset to the end. An offset equal to the length leaves zero bytes of
        // room.
        ByteBuffer byteBuffer = ByteBuffer.wrap(encoding);
        byteBuffer.position(offset);
        return encode(asn1Value, byteBuffer);
    }
    
    
    /**
     * Encode an ASN-1 entity into the specified ByteBuffer.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param byteBuffer the buffer into which to write the encoding.
     * @return the total number of bytes written to the specified buffer.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>byteBuffer</code> is
     *             <code>null</code>.
     */
    public static int encode(
        Value asn1Value,
        ByteBuffer byteBuffer
    ) {
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        if(byteBuffer == null)
            throw new IllegalArgumentException("buffer parameter is null.");
        // Bytes written are the advance of the position; for example, position 5 before and 17
        // after returns 12. The buffer is left positioned just after the encoding.
        int position = byteBuffer.position();
        asn1Value.encode(newEncoder(byteBuffer));
        return byteBuffer.position() - position;
    }
    
    
    /**
     * Encode an ASN-1 entity to a new byte array.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @throws SslRuntimeException if an I/O error occured while encoding.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     */
    public static byte[] encode(
        Value asn1Value
    ) {
        // ByteArrayOutputStream grows as needed, so there is no space limit. Only an IOException
        // from encoding itself is converted to SslRuntimeException.
        ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
        try {
            encode(asn1Value, byteArrayOutputStream);
        } catch(IOException e) {
            throw new SslRuntimeException(e);
        }
        return byteArrayOutputStream.toByteArray();
    }
    
    
    /**
     * Encode an ASN-1 entity to the specified stream using the DER encoding
     * rules.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param out the stream into which to write the encoding.
     * @return the total number of bytes written to this stream.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>out</code> is
     *             <code>null</code>.
     */
    public static long encodeDer(
        Value asn1Value,
        OutputStream out
    ) throws IOException{
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        // Same flow as encode, with the value's encodeDer applying the DER rules.
        EncoderStream encoderStream = newEncoder(out);
        asn1Value.encodeDer(encoderStream);
        return encoderStream.length();
    }
    
    
    /**
     * Encode an ASN-1 entity to the specified channel using the DER encoding
     * rules.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param writableByteChannel the channel into which to write the encoding.
     * @return the total number of bytes written to this channel.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     */
    public static long encodeDer(
        Value asn1Value,
        WritableByteChannel writableByteChannel
    ) throws IOException{
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        EncoderStream encoderStream = newEncoder(writableByteChannel);
        asn1Value.encodeDer(encoderStream);
        return encoderStream.length();
    }
    
    
    /**
     * Encode an ASN-1 entity into the specified byte array.
     * The ASN-1 entity is encoded according to the DER encoding rules.
     * @param asn1Value the ASN-1 entity to encoded.
     * @param encoding the byte array into which to write the encoding.
     * @param offset the offset within the byte array at which to 
     *             write the encoding.
     * @return the total number of bytes written to the specified byte
     *             array.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>encoding</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>offset</code> is out of
     *             bounds for the the <code>buf</code> parameter.
     */
    public static int encodeDer(
        Value asn1Value,
        byte[] encoding,
        int offset
    ) {
        if(encoding == null)
            throw new IllegalArgumentException("buf parameter is null.");
        if(offset < 0 || offset > encoding.length) {
            throw new IllegalArgumentException(
                "offset parameter is out of bounds: " + offset +
                " (buf length = " + encoding.length + ")"
            );
        }
        
        // Same wrapping as encode(Value, byte[], int): room runs from offset to the end of the
        // array.
        ByteBuffer byteBuffer = ByteBuffer.wrap(encoding);
        byteBuffer.position(offset);
        return encodeDer(asn1Value, byteBuffer);
    }
    
    
    /**
     * Encode an ASN-1 entity into the specified ByteBuffer.
     * The ASN-1 entity is encoded according to the DER encoding rules.
     * @param asn1Value the ASN-1 entity to encoded.
     * @param byteBuffer the buffer into which to write the encoding.
     * @return the total number of bytes written to the specified buffer.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>byteBuffer</code> is
     *             <code>null</code>.
     */
    public static int encodeDer(
        Value asn1Value,
        ByteBuffer byteBuffer
    ) {
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        if(byteBuffer == null)
            throw new IllegalArgumentException("buffer parameter is null.");
        // The count is the advance of the buffer position, as in encode(Value, ByteBuffer).
        int position = byteBuffer.position();
        asn1Value.encodeDer(newEncoder(byteBuffer));
        return byteBuffer.position() - position;
    }
    
    
    /**
     * Encode an ASN-1 entity into a new byte array using the DER encoding
     * rules.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @throws SslRuntimeException if an I/O error occured while encoding.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     */
    public static byte[] encodeDer(
        Value asn1Value
    ) {
        ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
        try {
            encodeDer(asn1Value, byteArrayOutputStream);
        } catch(IOException e) {
            throw new SslRuntimeException(e);
        }
        return byteArrayOutputStream.toByteArray();
    }
    

    /**
     * Encode an ASN-1 entity to the specified stream using the CER encoding
     * rules.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param out the stream into which to write the encoding.
     * @return the total number of bytes written to this stream.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>out</code> is
     *             <code>null</code>.
     */
    public static long encodeCer(
        Value asn1Value,
        OutputStream out
    ) throws IOException{
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        EncoderStream encoderStream = newEncoder(out);
        asn1Value.encodeCer(encoderStream);
        return encoderStream.length();
    }

    
    /**
     * Encode an ASN-1 entity to the specified channel using the CER encoding
     * rules.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @param writableByteChannel the channel into which to write the encoding.
     * @return the total number of bytes written to this channel.
     * @throws IOException if an I/O error occured.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     */
    public static long encodeCer(
        Value asn1Value,
        WritableByteChannel writableByteChannel
    ) throws IOException{
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        EncoderStream encoderStream = newEncoder(writableByteChannel);
        asn1Value.encodeCer(encoderStream);
        return encoderStream.length();
    }
    
    
    /**
     * Encode an ASN-1 entity into the specified byte array.
     * The ASN-1 entity is encoded according to the CER encoding rules.
     * @param asn1Value the ASN-1 entity to encoded.
     * @param encoding the byte array into which to write the encoding.
     * @param offset the offset within the byte array at which to 
     *             write the encoding.
     * @return the total number of bytes written to the specified byte
     *             array.
     * @throws IllegalArgumentException if <code>encoding</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>offset</code> is out of
     *             bounds for the the <code>buf</code> parameter.
     */
    public static int encodeCer(
        Value asn1Value,
        byte[] encoding,
        int offset
    ) {
        if(encoding == null)
            throw new IllegalArgumentException("buf parameter is null.");
        if(offset < 0 || offset > encoding.length) {
            throw new IllegalArgumentException(
                "offset parameter is out of bounds: " + offset +
                " (buf length = " + encoding.length + ")"
            );
        }
        
        // Unlike the encode and encodeDer array variants, this one writes through the byte-array
        // stream rather than a wrapped ByteBuffer, and takes its count from the encoder stream.
        EncoderStream encoderStream = newEncoder(encoding, offset);
        asn1Value.encodeCer(encoderStream);
        return (int)(encoderStream.length());
    }
    
    
    /**
     * Encode an ASN-1 entity into the specified ByteBuffer.
     * The ASN-1 entity is encoded according to the CER encoding rules.
     * @param asn1Value the ASN-1 entity to encoded.
     * @param byteBuffer the buffer into which to write the encoding.
     * @return the total number of bytes written to the specified buffer.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     * @throws IllegalArgumentException if <code>byteBuffer</code> is
     *             <code>null</code>.
     */
    public static int encodeCer(
        Value asn1Value,
        ByteBuffer byteBuffer
    ) {
        if(asn1Value == null)
            throw new IllegalArgumentException("value parameter is null.");
        if(byteBuffer == null)
            throw new IllegalArgumentException("buffer parameter is null.");
        int position = byteBuffer.position();
        asn1Value.encodeCer(newEncoder(byteBuffer));
        return byteBuffer.position() - position;
    }
    
    
    /**
     * Encode an ASN-1 entity into a new byte array using the CER encoding
     * rules.
     *
     * @param asn1Value the ASN-1 entity to encoded.
     * @throws SslRuntimeException if an I/O error occured while encoding.
     * @throws IllegalArgumentException if <code>asn1Value</code> is
     *             <code>null</code>.
     */
    public static byte[] encodeCer(
        Value asn1Value
    ) {
        ByteArrayOutputStream byteArrayOutputStream =
            new ByteArrayOutputStream();
        try {
            encodeCer(asn1Value, byteArrayOutputStream);
        } catch(IOException e) {
            throw new SslRuntimeException(e);
        }
        return byteArrayOutputStream.toByteArray();
    }
            

    /**
     * Create a new tag identifier, from a tag class and a tag value.
     */
    public static int makeTag(int tagClass, int tagValue) {
        // The class must fit in two bits (0..3) and the value in 29 bits, so class << 29 never
        // reaches the sign bit. Every identifier made here is therefore non-negative and distinct
        // from INVALID_TAG (-1).
        if(tagClass < 0 || tagClass > 3)
            throw new IllegalArgumentException("Tag class out of range: " + tagClass);
        if(tagValue < 0 || tagValue > MAX_TAG_VALUE)
            throw new IllegalArgumentException("Tag value out of range: " + tagValue);
        // Example: makeTag(CLASS_CONTEXT, 0) = 2 << 29 = 0x40000000; makeTag(CLASS_PRIVATE, 5) =
        // 0x60000005.
        return tagValue | (tagClass << 29);
    }
    

    /**
     * Universal identifiers equal their tag number; for example, universalTag(TAG_SEQUENCE) = 16.
     */
    public static int universalTag(int value) {
        return makeTag(CLASS_UNIVERSAL, value);
    }
    
    
    public static int applicationTag(int value) {
        return makeTag(CLASS_APPLICATION, value);
    }
    
    
    public static int contextTag(int value) {
        return makeTag(CLASS_CONTEXT, value);
    }
    
    
    public static int privateTag(int value) {
        return makeTag(CLASS_PRIVATE, value);
    }
    
    
    /**
     * Returns the integer identifying the tag class for a tag identifier, or
     * INVALID_TAG if INVALID_TAG is passed in. Note no error will result
     * from passing in invalid tag identifiers - the high three bits of the
     * argument valuer will just be returned.
     */
    public static int getTagClass(int tagIdentifier) {
        // Unsigned shift: a negative identifier other than -1 gives a class of 4 to 7, not a
        // negative number.
        return (tagIdentifier == INVALID_TAG) ?
            INVALID_TAG : (tagIdentifier >>> 29);
    }
    
    
    /**
     * Returns the integer identifying a tag value within a tag class, or
     * INVALID_TAG if INVALID_TAG is passed in.  Note no error will result
     * from passing in invalid tag identifiers - the low 29 bits of the
     * argument valuer will just be returned.
     */
    public static int getTagValue(int tagIdentifier) {
        // 0x1FFFFFFF equals MAX_TAG_VALUE, so this undoes the OR in makeTag; for example,
        // 0x60000005 gives 5.
        return (tagIdentifier == INVALID_TAG) ?
            INVALID_TAG : (tagIdentifier & 0x1FFFFFFF);
    }

    
    /**
     * Returns the diagnostic string for a tag identifier, like [UNIVERSAL 3].
     */
    public static String describeTag(
        int tagIdentifier
    ) {
        // Negative identifiers are handled first, so the switch below only sees classes 0 to 3 and
        // always sets tagStr.
        if(tagIdentifier == INVALID_TAG)
            return "[invalid]";
        else if(tagIdentifier < 0)
            return "[illegal tag identifier {" + tagIdentifier + "}]";
        String tagStr = null;
        switch (getTagClass(tagIdentifier)) {
            case CLASS_UNIVERSAL :
                tagStr = "[UNIVERSAL ";
            break;
            case CLASS_APPLICATION :
                tagStr = "[APPLICATION ";
            break;
            case CLASS_CONTEXT :
                // Context-specific tags print with no keyword, for example [2], as in ASN.1
                // notation.
                tagStr = "[";
            break;
            case CLASS_PRIVATE :
                tagStr = "[PRIVATE ";
            break;
        }
        // Example: contextTag(3) prints [3], and universalTag(16) prints [UNIVERSAL 16].
        return tagStr + getTagValue(tagIdentifier) + "]";
    }

    /**
     * Returns null for any identifier without an entry, including every non-universal one, since
     * the class bits make the key differ from the tag number. For example, contextTag(1) =
     * 0x40000001 has no entry.
     */
    public static String getTagName(int tagIdentifier) {
    	return (String) TAG_NAMES.get(new Integer(tagIdentifier));
    }

    /**
     * Move buffer past any bytes that are part of a tag and length.
     */
    public static void skipTagAndLength(ByteBuffer buffer) {
        // Reads only BER identifier and length octets and leaves the content unread. The buffer
        // must be positioned at the first identifier byte.
        try {
            // Low five bits equal to 31 mean the tag number continues in the following bytes.
            int tag = buffer.get() & 0x1F;
            // Every continuation byte except the last has its high bit set, making it negative as
            // a signed byte. The loop therefore consumes up to and including the first
            // non-negative byte.
            if(tag == 31) {
                // Multibyte tag
                while(buffer.get() < 0) {}
            }
            // Read as a signed byte, 0..127 is a short-form length with nothing more to skip. A
            // set high bit means long form, and the low seven bits count the length bytes that
            // follow: 0x82 skips two, while 0x80 (indefinite length) skips none.
            int lengthLen = buffer.get();
            if(lengthLen < 0) {
                // Multibyte length
                lengthLen = (lengthLen & 127);
                while(lengthLen-- > 0)
                    buffer.get();
            }
        } catch(BufferUnderflowException e) {
            // Running out of bytes mid-header throws SslRuntimeException, and the bytes read so
            // far stay consumed.
            throw new SslRuntimeException(e);
        }
    }    
            


    public static void writeHeader(
        boolean constructed,
        int tag,
        long length,
        ByteBuffer buffer
    ) {
        EncoderStream.writeHeader(constructed, tag, length, buffer);
    }
    
    
    public static long encodedLength(int tag, long length) {
        return EncoderStream.encodedLength(tag, length);
    }
        
}
