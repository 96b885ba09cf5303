package com.rsa.sslj.keyexchange;

import java.nio.ByteBuffer;

import javax.crypto.SecretKey;

/**
 * Callbacks used by a handshaker to configure the record layer of a
 * connection and to send handshake and alert messages to the peer.
 */
public interface ServerConnection {

    /**
     * Sets the parameters for decrypting data read from the peer.
     * 
     * 
     * @param suite
     *            The cipher suite that was negotiated during the
     *            ClientHello/ServerHello sequence
     * @param cipherKey
     *            The cipher key that will be used to decrypt the data
     * @param cipherIv
     *            The cipher initialization vector that will be used to decrypt
     *            the data
     * @param macKey
     *            The MAC key that will be used to verify the hash of the data
     * @param macMultiplete
     *            Option passed on to the record decoder
     * @see #setWriteCipher
     */
    void setReadCipher(CipherSuiteSelector suite, SecretKey cipherKey, byte[] cipherIv, SecretKey macKey,
            boolean macMultiplete);

    /**
     * Sets the parameters for encrypting data written to the peer.
     * 
     * @param suite
     *            The cipher suite that was negotiated during the
     *            ClientHello/ServerHello sequence
     * @param cipherKey
     *            The cipher key that will be used to encrypt the data
     * @param cipherIv
     *            The cipher initialization vector that will be used to encrypt
     *            the data
     * @param macKey
     *            The MAC key that will be used to generate the hash of the data
     * @param macMultiplete
     *            Option passed on to the record encoder
     * @see #setReadCipher
     */
    void setWriteCipher(CipherSuiteSelector suite, SecretKey cipherKey, byte[] cipherIv, SecretKey macKey,
            boolean macMultiplete);

    /**
     * Sets the protocol version that will be used to encode any outbound
     * messages.
     * 
     * @param version
     *            The protocol version
     */
    void setVersion(ProtocolVersion version);

    /**
     * Sets the fragment size that will be used to fragment outbound
     * messages.
     * 
     * @param fragSize
     *            The fragment size (in bytes)
     */
    void setFragmentSize(int fragSize);

    /**
     * Queues a handshake or ChangeCipherSpec message for sending.
     * 
     * @param contentType
     *            The record content type of the message
     * @param contents
     *            The message bytes
     */
    void writeRecord(int contentType, ByteBuffer contents);

    /**
     * Marks the connection as encrypted, so that inbound Application Data
     * records are accepted.
     * 
     * @param enableAppData
     *            Should Application Data records be allowed to be sent
     */
    void enableEncryption(boolean enableAppData);

    /**
     * Informs the Connection that the write cipher has been changed. Pending
     * data is flushed into a record.
     * 
     * @param enableAppData
     *            Should Application Data records be allowed to be sent
     */
    void onWriteCipherChanged(boolean enableAppData);

    /**
     * Sends an Alert to the peer.
     * 
     * @param level
     *            The level of the alert (warning/fatal)
     * @param description
     *            The code identifying which error occurred
     * @see AlertNames
     * @see AlertException
     */
    void sendAlert(int level, int description);

    /**
     * Adds a task to this Connection. The task will be returned to the Engine
     * via nextTask, and it is the engine's responsibility to perform this
     * task. A null task is ignored.
     * 
     * @param task
     *            The task to be added to this Connection
     */
    void addTask(Runnable task);

    /**
     * Reports whether a handshake on this connection may set up a new session. When false, the
     * handshake can only go ahead by resuming an existing session. The implementation returns the
     * value given to setSessionCreationEnabled, which starts from
     * ProtocolOptions.getDefaultSessionCreation().
     */
    boolean isSessionCreationEnabled();

}
