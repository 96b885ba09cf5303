/*
 * Adapts a CertKeyManager to the X509ExtendedKeyManager API by forwarding every alias,
 * certificate-chain and private-key lookup to one CertKeyManager, which is built in the
 * constructor from a key store, a password and a CryptoContext. The two SSLEngine methods reuse
 * the socket-based lookups but pass a null socket, so the choice of alias never depends on the
 * engine.
 */
package com.rsa.sslj.asn1;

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

public class AliasKeyManager extends X509ExtendedKeyManager {

    /**
     * The delegate that serves every lookup; it is assigned only in the constructor.
     */
    CertKeyManager keyManager;

    /**
     * Creates an AliasKeyManager with the KeyStore that contains the private keys 
     * and certificates. 
     */
    public AliasKeyManager(KeyStore keystore, char[] password, CryptoContext provider) throws UnrecoverableKeyException,
        KeyStoreException, NoSuchAlgorithmException {
        // Key store and key recovery exceptions from CertKeyManager reach the caller unchanged,
        // and no instance is created.
        keyManager = new CertKeyManager(keystore, password, provider);
    }

    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
        return keyManager.chooseClientAlias(keyType, issuers, socket);
    }

    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
        return keyManager.chooseServerAlias(keyType, issuers, socket);
    }

    public X509Certificate[] getCertificateChain(String alias) {
        return keyManager.getCertificateChain(alias);
    }

    public String[] getClientAliases(String keyType, Principal[] issuers) {
        return keyManager.getClientAliases(keyType, issuers);
    }

    public PrivateKey getPrivateKey(String alias) {
        return keyManager.getPrivateKey(alias);
    }

    public String[] getServerAliases(String keyType, Principal[] issuers) {
        return keyManager.getServerAliases(keyType, issuers);
    }

    
    
    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
        // The engine argument is dropped and null is passed where a socket is expected.
        return keyManager.chooseClientAlias(keyType, issuers, null);
    }

    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
        return keyManager.chooseServerAlias(keyType, issuers, null);
    }

    
}
