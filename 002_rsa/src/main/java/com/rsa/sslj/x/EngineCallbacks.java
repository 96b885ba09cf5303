/*
 * Callbacks that let a handshake driver reach the record layer: installing read and write ciphers,
 * fixing the protocol version and fragment size, queueing outbound records and alerts, marking
 * flush points, and handing off tasks.
 */
package com.rsa.sslj.x;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

public interface EngineCallbacks {

   void setReadCipher(CipherSuite cipherSuite, SecretKey cipherKey, byte[] cipherIV, SecretKey macKey, boolean clientMode);

   void setWriteCipher(CipherSuite cipherSuite, SecretKey cipherKey, byte[] cipherIV, SecretKey macKey, boolean clientMode);

   void setProtocolVersion(ProtocolVersion version);

   void setMaxFragmentLength(int length);


   void sendRecord(int contentType, ByteBuffer contentBuf);

   void setEncryptionEnabled(boolean enabled);

   void markFlush(boolean ready);

   void sendAlert(int level, int description);

   void addTask(Runnable task);

   boolean isDelegatingTasks();
}
