/*
 * Encrypts one outgoing record with a Cipher initialized once for encryption (mode 1). The record
 * data, spread over several ByteBuffers, is MACed and encrypted, and then the MAC is encrypted
 * right after it in the same cipher stream.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class RecordEncrypter2 extends AbstractEncrypter {
   private final Cipher cipher;
   private final MacComputer mac;
   /**
    * Sized once to the MAC length and reused for every record.
    */
   private final ByteBuffer macBuffer;

   RecordEncrypter2(ProtocolVersion protocol, CipherSuite suite, Cipher cipher, SecretKey key, SecretKey macKey, boolean v2mac, Provider provider) throws GeneralSecurityException {
      super();
      this.cipher = cipher;
      this.cipher.init(1, key);
      this.mac = new CipherState(suite, macKey, provider, protocol, v2mac);
      this.macBuffer = ByteBuffer.allocate(this.mac.macLength());
   }

   @Override
   int encryptArray(int contentType, ByteBuffer[] inputBufs, int inputIndex, int inputLength, ByteBuffer output) throws ShortBufferException {
      int saveOutputOffset = output.position();
      int input_len = (int)BufferUtil.remainingBytes(inputBufs, inputIndex, inputLength);
      this.mac.updateHeader(contentType, input_len);
      BufferUtil.updateMacArray(this.mac, inputBufs, inputIndex, inputLength);
      BufferUtil.processCipherArray(this.cipher, inputBufs, inputIndex, inputLength, output);
      this.macBuffer.rewind();
      this.mac.computeMac(this.macBuffer);
      this.macBuffer.rewind();
      BufferUtil.processCipher(this.cipher, this.macBuffer, output);

      assert output.position() - saveOutputOffset == input_len + this.mac.macLength();

      return output.position() - saveOutputOffset;
   }

   @Override
   public void clearSensitiveData() {
      if (Debug.isVerbose()) {
         Debug.println("Clearing sensitive encrypter data");
      }

      SecretWiper.wipe(this.cipher);
      SecretWiper.wipe(this.mac);
   }

}
