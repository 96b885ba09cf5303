package com.rsa.sslj.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Handles decoding of primitive types that were implicitly tagged, so that their
 * contents can be concatenated into a content buffer.
 *
 */
abstract class ImplicitTaggedType extends PrimitiveType
{
    /**
     * Constructs a new instance of a primitive type which may be implicitly tagged.
     *
     * @param tagClass   The tag class of the implicit tag.
     * @param tagNumber  The tag number of the implicit tag, if the tag class is set.
     * @param universalTag  The universal tag number.
     * @param typeName   The type name string for this instance.
     */
    ImplicitTaggedType( final int tagClass,
                        final int tagNumber,
                        final int universalTag,
                        final String typeName ) {
        super( tagClass, tagNumber, universalTag, typeName );
    }
    
    @Override
    Value decodeContent( final Decoder decoder ) throws IOException {
        // A primitive encoding is decoded directly; constructed, segmented content is gathered
        // first.
        if( !decoder.isConstructed() ) {
            return super.decodeContent( decoder );
        }
        
        final ContentBuffer contentBuffer = newContentBuffer( decoder );
        // The outer element must carry this type's tag, and nested segments must carry the
        // universal tag.
        readImplicitContent( getTag(), contentBuffer, decoder );
        return decode( contentBuffer.toByteArray() );
    }
    
    ContentBuffer newContentBuffer( final Decoder decoder )
    {
        // Length -1 marks indefinite length; the buffer then starts at the default size and grows.
        return decoder.getLength() == -1
               ? new ContentBuffer(false)
               : new ContentBuffer(false,(int)decoder.getLength());
    }

    void readImplicitContent( final int elementTag, final ContentBuffer buffer, final Decoder decoder ) throws IOException {
        if( decoder.getTag() != elementTag ) {
            throw new SslRuntimeException( "Invalid implicit tag encountered." );
        }
        // Constructed segments may nest. Each level is read depth first, and primitive pieces are
        // appended in order.
        if( decoder.isConstructed() ) {
            while( decoder.hasMore() ) {
                readImplicitContent( getUniversalTag(), buffer, decoder );
            }
        } else {
            buffer.write( decoder.readContent() );
        }
    }

    /**
     * A buffer used for content when this type is implicitly tagged.
     * It can reserve a leading octet whose value is set with
     * {@link #setFirstByte(int)}.
     */
    static class ContentBuffer extends ByteArrayOutputStream {
        public ContentBuffer( final boolean includeFirstByte ) {
           // With includeFirstByte, count starts at 1, so position 0 is reserved for setFirstByte
           // and is included in toByteArray.
           count = includeFirstByte ? 1 : 0;
        }

        public ContentBuffer( final boolean includeFirstByte, int size ) {
           super( size );
           count = includeFirstByte ? 1 : 0;
        }
        
        void setFirstByte( final int value ) {
            buf[0] = (byte)value;
        }
    }
}
