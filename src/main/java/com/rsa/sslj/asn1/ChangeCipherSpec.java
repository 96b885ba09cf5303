/*
 * Reads, writes and traces the one-byte ChangeCipherSpec message, whose only legal content is the
 * value 1. readFrom rejects any other size or value with alert 47; writeTo emits that byte,
 * matching getLength.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * ChangeCipherSpec for TLS handshake
 *
 */
public class ChangeCipherSpec implements Message
{
   public ChangeCipherSpec()
   {
   }

    @Override
    public int getLength()
    {
        return 1;
    }

    @Override
    public int getContentType()
    {
        return RecordProtector.CONTENT_CHANGE_CIPHER_SPEC;
    }

   @Override
   public void readFrom(ByteBuffer in)
   {
       // An empty or longer record fails here, before any byte is consumed.
       if (in.remaining() != 1)
       {
           throw new AlertException("ChangeCipherSpec record was wrong size (expected 1): "
                                    + in.remaining(),
                                    47);
       }

       // The byte is sign-extended, so 0xFF is reported as -1.
       int type = in.get();

       if (type != 1)
       {
           throw new AlertException("ChangeCipherSpec contained a bad value: "
                                    + type,
                                    47);
       }
   }

   @Override
   public void writeTo(ByteBuffer out)
   {
       out.put((byte)1);
   }

   void trace(boolean read)
   {
       if (Debug.verbose)
       {
           String s = (read ? "***READ " : "***WRITE ")
                      + "ChangeCipherSpec";
           Debug.println(s);
       }
   }
}
