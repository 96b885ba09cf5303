package com.rsa.sslj.handshake;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/**
 * Operations through which the handshaker controls the record layer of the
 * engine.
 */

public interface ConnectionControl {
	/**
	 * Change the decryption cipher
	 */
	void changeReadCipher(CipherSuites cs, SecretKey key, byte[] rawIv,
			SecretKey macKey, boolean serverFinished);

	/**
	 * Change the encryption cipher
	 * 
	 * @param cs
	 *            The cipher suite
	 * @param key
	 *            The key
	 * @param rawIv
	 *            The IV
	 * @param macKey
	 *            The MAC key;
	 */
	void changeWriteCipher(CipherSuites cs, SecretKey key, byte[] rawIv,
			SecretKey macKey, boolean serverFinished);

	/**
	 * Change the protocol version
	 * 
	 * @param protocolVer
	 *            The new protocol version
	 */
	void changeProtocolVersion(ProtocolSelector protocolVer);

	/**
	 * Set the maximum size of plaintext per outgoing record. The maximum size
	 * must be in the range [1, 16384].
	 * 
	 * @param limit
	 *            The maximum size of a data fragment on output
	 */
	void setMaxFragmentSize(int limit);

    /**
     * Send handshake protocol message.
     *
     * @param contentType record content type.
     * @param data record data.
     */
    void sendHandshakeMessage(int contentType, ByteBuffer data);

	/** Called when a ChangeCipherSpec has been received */
	void onChangeCipherSpec(boolean serverFinished);

	/** Flush buffered handshake data into a record and mark the Finished record */
	void markFinishedSent(boolean serverFinished);

    /**
     * Send alert message.
     *
     * @param level alert level.
     * @param description alert description.
     */
    void sendAlert(int level, int description);

	/**
	 * Queue a task which carries out some step of the handshake.
	 * 
	 * @param runnable the task, or null for none
	 */
	void addDelegatedTask(Runnable runnable);

	/**
	 * Method isRecordSplitEnabled()
	 */
	boolean isRecordSplitEnabled();
}
