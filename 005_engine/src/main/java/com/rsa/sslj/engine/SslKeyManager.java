package com.rsa.sslj.engine;

import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * <P> The JSSE X509 KeyManager.  This subclass simply delegates the
 * implementation to a KeyManagerDelegate.
 */
public class SslKeyManager extends X509ExtendedKeyManager
{
    /**
     * Every call is forwarded to this delegate. This class keeps no state of its own.
     */
    KeyManagerDelegate delegate;

    /**
     * @param store the KeyStore containing the certificates
     *        and keys used by this KeyManager.
     * @param pin the PIN for accessing the key store.
     * @param options the KeyManagerOptions instance
     * @exception  UnrecoverableKeyException if the KeyStore key cannot be recovered.
     * @exception  KeyStoreException if the KeyStore has not been initialized.
     * @exception  NoSuchAlgorithmException if no such algorithm can be provided.
     */
    public SslKeyManager(KeyStore store, char[] pin, KeyManagerOptions options)
        throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException
    {
        // Errors from loading the key store or recovering keys come from the delegate unchanged.
        delegate = new KeyManagerDelegate(store, pin, options);
    }


    /**
     * see KeyManagerDelegate
     */
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        return delegate.chooseClientAlias(keyType, issuers, socket);
    }


    /**
     * see KeyManagerDelegate
     */
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return delegate.chooseServerAlias(keyType, issuers, socket);
    }


    /**
     * see KeyManagerDelegate
     */
    public X509Certificate[] getCertificateChain(String alias)
    {
        return delegate.getCertificateChain(alias);
    }


    /**
     * see KeyManagerDelegate
     */
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        return delegate.getClientAliases(keyType, issuers);
    }


    /**
     * see KeyManagerDelegate
     */
    public PrivateKey getPrivateKey(String alias)
    {
        return delegate.getPrivateKey(alias);
    }


    /**
     * see KeyManagerDelegate
     */
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return delegate.getServerAliases(keyType, issuers);
    }


    /**
     * see KeyManagerDelegate; the engine is not passed on.
     */
    @Override
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        // The delegate gets null in place of a socket, so alias choice cannot depend on the
        // engine's connection.
        return delegate.chooseClientAlias(keyType, issuers, null);
    }


    /**
     * see KeyManagerDelegate; the engine is not passed on.
     */
    @Override
    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        // As for the client side, null stands in for the socket, and the engine is ignored.
        return delegate.chooseServerAlias(keyType, issuers, null);
    }

}
