/*
 * Adapts SelectingKeyManager to the X509ExtendedKeyManager API. It builds one from a key store, a
 * password and a provider, then forwards each alias, chain and key query to it unchanged. The two
 * engine-based chooser methods call the socket-based choosers with a null socket, so the engine
 * argument is dropped.
 */
package com.rsa.sslj.handshake;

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

public class DelegatingKeyManager extends X509ExtendedKeyManager {
   /**
    * Package-private and assigned once by the constructor; it holds every key this adapter can
    * return.
    */
   SelectingKeyManager delegate;

   /**
    * Errors from reading the key store or recovering a key with the password propagate out of the
    * constructor. A null key store gives a delegate with no keys, so every lookup answers null.
    */
   public DelegatingKeyManager(KeyStore keystore, char[] passwd, SecurityProvider provider) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
      this.delegate = new SelectingKeyManager(keystore, passwd, provider);
   }

   @Override
   public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      return this.delegate.chooseClientAlias(keyTypes, issuers, socket);
   }

   @Override
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      return this.delegate.chooseServerAlias(keyType, issuers, socket);
   }

   @Override
   public X509Certificate[] getCertificateChain(String alias) {
      return this.delegate.getCertificateChain(alias);
   }

   @Override
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      return this.delegate.getClientAliases(keyType, issuers);
   }

   @Override
   public PrivateKey getPrivateKey(String alias) {
      return this.delegate.getPrivateKey(alias);
   }

   @Override
   public String[] getServerAliases(String keyType, Principal[] issuers) {
      return this.delegate.getServerAliases(keyType, issuers);
   }

   @Override
   public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
      // The delegate is built from a key store, so it has no wrapped key manager and its choosers
      // never read the socket. Passing null therefore changes nothing.
      return this.delegate.chooseClientAlias(keyType, issuers, null);
   }

   @Override
   public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
      return this.delegate.chooseServerAlias(keyType, issuers, null);
   }
}
