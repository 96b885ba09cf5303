/*
 * Decrypts one incoming record with the given Cipher, which is initialized once for decryption
 * (mode 2), and feeds the plaintext to a MacComputer built from the suite and MAC key.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.engine.util.Debug;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.Provider;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

final class RecordDecrypter extends AbstractDecrypter {
   private final Cipher cipher;
   private final MacComputer mac;

   RecordDecrypter(ProtocolVersion protocol, CipherSuite suite, Cipher cipher, SecretKey key, SecretKey macKey, boolean v2mac, Provider provider) throws GeneralSecurityException {
      super();
      this.cipher = cipher;
      this.cipher.init(2, key);
      this.mac = new CipherState(suite, macKey, provider, protocol, v2mac);
   }

   @Override
   int decryptSingle(int type, ByteBuffer input, ByteBuffer output) throws ShortBufferException {
      int length = input.remaining() - this.mac.macLength();
      if (length < 0) {
         throw new AlertException("TLSCiphertext fragment smaller than mac size.", 20);
      } else {
         int saveOutputOffset = output.position();
         BufferUtil.processCipher(this.cipher, input, output);
         this.mac.updateHeader(type, length);
         this.mac.updateMac(output.array(), output.arrayOffset() + saveOutputOffset, length);
         output.position(saveOutputOffset + length);
         this.mac.writeMac(output.array(), output.arrayOffset() + output.position());
         return length;
      }
   }

   @Override
   public void clearSensitiveData() {
      if (Debug.isVerbose()) {
         Debug.println("Clearing sensitive decrypter data");
      }

      SecretWiper.wipe(this.cipher);
      SecretWiper.wipe(this.mac);
   }
}
