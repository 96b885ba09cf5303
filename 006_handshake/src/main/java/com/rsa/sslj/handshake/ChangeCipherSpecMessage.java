package com.rsa.sslj.handshake;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;

/**
 * ChangeCipherSpec for TLS handshake
 *
 */
public class ChangeCipherSpecMessage implements ProtocolMessage
{
   public ChangeCipherSpecMessage()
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
        return 20;
    }

   @Override
   public void readBody(ByteBuffer in)
   {
       if (in.remaining() != 1)
       {
           throw new CodedException("ChangeCipherSpec record was wrong size (expected 1): "
                                    + in.remaining(),
                                    47);
       }

       int type = in.get();

       if (type != 1)
       {
           throw new CodedException("ChangeCipherSpec contained a bad value: "
                                    + type,
                                    47);
       }
   }

   @Override
   public void writeBody(ByteBuffer out)
   {
       out.put((byte)1);
   }

   void logMessage(boolean read)
   {
       if (Debug.isVerbose())
       {
           String s = (read ? "***READ " : "***WRITE ")
                      + "ChangeCipherSpec";
           Debug.println(s);
       }
   }
}
