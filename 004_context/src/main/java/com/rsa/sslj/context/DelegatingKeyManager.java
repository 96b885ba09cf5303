/*
 * Wraps a KeyManagerImpl, built from a key store, password and config, in the
 * X509ExtendedKeyManager API by forwarding each call to it. The socket methods pass their socket
 * through. The two engine methods call the same socket-based choosers with a null socket, so alias
 * choice never sees the SSLEngine.
 */
package com.rsa.sslj.context;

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
 * Delegate-pattern extension of X509ExtendedKeyManager.
 */
public class DelegatingKeyManager extends X509ExtendedKeyManager {

	/**
	 * Set once in the constructor; package-private, so same-package code can reach the wrapped
	 * manager directly.
	 */
	KeyManagerImpl delegate;

	public DelegatingKeyManager(KeyStore ks, char[] password,
			KeyManagerConfig config) throws UnrecoverableKeyException,
			KeyStoreException, NoSuchAlgorithmException {

		// Any of the declared key-store exceptions thrown while building the delegate propagate
		// out unchanged and no manager is created.
		delegate = new KeyManagerImpl(ks, password, config);
	}

	public String chooseClientAlias(String[] keyAlgorithms, Principal[] issuers,
			Socket socket) {
		return delegate.chooseClientAlias(keyAlgorithms, issuers, socket);
	}

	public String chooseServerAlias(String keyAlgorithm, Principal[] issuers,
			Socket socket) {
		return delegate.chooseServerAlias(keyAlgorithm, issuers, socket);
	}

	public X509Certificate[] getCertificateChain(String alias) {
		return delegate.getCertificateChain(alias);
	}

	public String[] getClientAliases(String keyAlgorithm, Principal[] issuers) {
		return delegate.getClientAliases(keyAlgorithm, issuers);
	}

	public PrivateKey getPrivateKey(String alias) {
		return delegate.getPrivateKey(alias);
	}

	public String[] getServerAliases(String keyAlgorithm, Principal[] issuers) {
		return delegate.getServerAliases(keyAlgorithm, issuers);
	}

	@Override
	public String chooseEngineClientAlias(String[] keyAlgorithms,
			Principal[] issuers, SSLEngine engine) {
		// The engine argument is dropped; the delegate gets a null socket and must cope with it.
		return delegate.chooseClientAlias(keyAlgorithms, issuers, null);
	}

	@Override
	public String chooseEngineServerAlias(String keyAlgorithm,
			Principal[] issuers, SSLEngine engine) {
		return delegate.chooseServerAlias(keyAlgorithm, issuers, null);
	}
}
