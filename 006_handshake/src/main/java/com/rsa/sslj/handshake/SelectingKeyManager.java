/*
 * Indexes private keys and their X.509 chains twice: by alias, and by key-algorithm tags such as
 * an exchange kind or "ECDH_" plus a signature scheme name. Handshake code calls findBestMatch to
 * pair a cipher suite with a key, and the X509KeyManager methods answer alias queries from the
 * same maps. Keys come either from a KeyStore, with usage UNKNOWN, or from a wrapped
 * X509KeyManager, with usage SERVER or CLIENT; in the latter case the wrapped manager is asked
 * first on each alias query. Both maps are filled only by the constructors through addKey, which
 * builds a KeyEntry that derives algorithm, signature scheme, issuer principals, host names and EC
 * curve from the leaf certificate.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.EcSupport;

import java.net.Socket;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

public class SelectingKeyManager implements X509KeyManager {
   /**
    * Default accepted certificate signature schemes for TLS 1.2 when findBestMatch gets no caller
    * list.
    */
   private static final List<SignatureScheme> serverKeyTypes = Arrays.asList(SignatureScheme.SHA1_RSA_SCHEME, SignatureScheme.SHA1_DSA, SignatureScheme.SHA1_ECDSA);
   /**
    * Signature schemes used before TLS 1.2, and for non-ephemeral suites in the first TLS 1.2 pass
    * of findBestMatch.
    */
   private static final List<SignatureScheme> clientKeyTypes = Arrays.asList(SignatureScheme.SHA1_RSA_SCHEME, SignatureScheme.SHA1_DSA, SignatureScheme.SHA1_ECDSA, SignatureScheme.MD5_RSA_SCHEME);
   /**
    * Every signature scheme; findBestMatch uses this list in its second pass.
    */
   private static final List<SignatureScheme> ecdhKeyTypes = Arrays.asList(SignatureScheme.ALL_SCHEMES);
   /**
    * Captures the value after the first "CN=" up to the next comma or semicolon; extractNames uses
    * it when a certificate has no dNSName.
    */
   private static final Pattern commonNamePattern = Pattern.compile("CN=([^,;]*)");
   /**
    * Algorithm names under which the wrapped key manager is asked for server and client aliases.
    */
   private static final String[] keyAlgorithms = new String[]{"RSA", "DSA", "ECDSA", "DiffieHellman", "ECDH"};
   private static final String[] emptyStrings = new String[0];
   /**
    * One entry per alias; a later addKey with the same alias never replaces the stored entry.
    */
   private final Map<String, SelectingKeyManager.KeyEntry> entriesByAlias;
   /**
    * Tag to entries in insertion order; one EC entry can sit under three tags, while an entry with
    * an empty algorithm sits under none.
    */
   private final Map<String, List<SelectingKeyManager.KeyEntry>> aliasesByAlgorithm;
   /**
    * Stays null for the key store constructor, so the alias query methods then use only the local
    * maps.
    */
   private X509KeyManager delegateKeyManager;
   private static final String DEFAULT_ALIAS = "default";

   public SelectingKeyManager(KeyStore keystore, char[] passwd, SecurityProvider provider) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      this.entriesByAlias = new HashMap<>();
      this.aliasesByAlgorithm = new HashMap<>();
      // A null key store yields a manager with empty maps.
      if (keystore == null) {
         return;
      }

      Enumeration<String> aliases = keystore.aliases();
      while (aliases.hasMoreElements()) {
         String alias = aliases.nextElement();
         // Trusted-certificate entries have no private key and are skipped.
         if (!keystore.isKeyEntry(alias)) {
            continue;
         }

         Key privateKeyObj = keystore.getKey(alias, passwd);
         // Secret keys, or a null result, are skipped; only entries with a private key and an
         // X.509 leaf certificate are indexed.
         if (privateKeyObj instanceof PrivateKey) {
            Certificate[] chain = keystore.getCertificateChain(alias);
            if (chain != null && chain.length != 0 && chain[0] instanceof X509Certificate) {
               X509Certificate[] x509chain;
               // A chain already typed as X509Certificate[] is used directly; otherwise its
               // elements are copied into a new array of that type.
               if (chain instanceof X509Certificate[]) {
                  x509chain = (X509Certificate[])chain;
               } else {
                  x509chain = new X509Certificate[chain.length];
                  System.arraycopy(chain, 0, x509chain, 0, chain.length);
               }

               this.addKey(alias, (PrivateKey)privateKeyObj, x509chain, provider, SelectingKeyManager.Usage.UNKNOWN);
            }
         }
      }
   }

   /**
    * Imports every key the wrapped manager lists for the five algorithm names and keeps the
    * manager for later alias queries. If an alias is returned twice, addKey makes it UNKNOWN. For
    * example, alias "a" listed as a server RSA alias and then as a client RSA alias is stored
    * first as SERVER, then downgraded to UNKNOWN. The same happens when it is listed under two
    * algorithms with the same usage.
    */
   public SelectingKeyManager(X509KeyManager keyManager, SecurityProvider provider) {
      this.entriesByAlias = new HashMap<>();
      this.aliasesByAlgorithm = new HashMap<>();
      this.delegateKeyManager = keyManager;

      X509Certificate[] chain;
      PrivateKey key;
      int i;
      String alias;
      for(int j = 0; j < keyAlgorithms.length; ++j) {
         String[] serverAliases = keyManager.getServerAliases(keyAlgorithms[j], null);
         if (serverAliases != null) {
            for(i = 0; i < serverAliases.length; ++i) {
               alias = serverAliases[i];
               chain = keyManager.getCertificateChain(alias);
               key = keyManager.getPrivateKey(alias);
               // Aliases whose chain or key is missing are ignored.
               if (chain != null && chain.length > 0 && key != null) {
                  this.addKey(alias, key, chain, provider, SelectingKeyManager.Usage.SERVER);
               }
            }
         }

         String[] clientAliases = keyManager.getClientAliases(keyAlgorithms[j], null);
         if (clientAliases != null) {
            for(i = 0; i < clientAliases.length; ++i) {
               alias = clientAliases[i];
               chain = keyManager.getCertificateChain(alias);
               key = keyManager.getPrivateKey(alias);
               if (chain != null && chain.length > 0 && key != null) {
                  this.addKey(alias, key, chain, provider, SelectingKeyManager.Usage.CLIENT);
               }
            }
         }
      }

      // If no listed alias produced a key, asks the wrapped manager for a chain and key under an
      // empty alias name. When both are present they are stored as alias "default" with UNKNOWN
      // usage.
      if (this.entriesByAlias.isEmpty()) {
         chain = keyManager.getCertificateChain("");
         key = keyManager.getPrivateKey("");
         if (chain != null && chain.length > 0 && key != null) {
            this.addKey("default", key, chain, provider, SelectingKeyManager.Usage.UNKNOWN);
         }
      }

   }

   /**
    * Creates the tag's list lazily. An entry cannot be added twice under one tag, because addKey
    * returns before tagging a repeated alias.
    */
   private void addAliasEntry(String alg, SelectingKeyManager.KeyEntry entry) {
      List<SelectingKeyManager.KeyEntry> aliases = this.aliasesByAlgorithm.get(alg);
      if (aliases == null) {
         aliases = new ArrayList<>();
         this.aliasesByAlgorithm.put(alg, aliases);
      }

      aliases.add(entry);
   }

   private void addKey(String alias, PrivateKey privKey, Certificate[] certChain, SecurityProvider provider, SelectingKeyManager.Usage usage) {
      // EC keys are dropped when neither EC check passes.
      if (!EcSupport.isAvailable() && !EcSupport.isProviderAvailable() && privKey.getAlgorithm().startsWith("EC")) {
         return;
      }

      // The first registration of an alias wins. A repeat only sets its usage to UNKNOWN, and the
      // key and chain passed in the repeat are discarded.
      SelectingKeyManager.KeyEntry replaced = this.entriesByAlias.get(alias);
      if (replaced != null) {
         replaced.setUsage(SelectingKeyManager.Usage.UNKNOWN);
         return;
      }

      SelectingKeyManager.KeyEntry entry = new SelectingKeyManager.KeyEntry(privKey, (X509Certificate[])certChain, alias, provider, usage);
      this.entriesByAlias.put(alias, entry);
      // After KeyEntry construction an EC key's algorithm is "EC", "ECDSA", "ECDH" or empty, set
      // from its KeyUsage bits in configureEcKeys.
      String alg = entry.getKeyAlgorithm();
      // An "EC" entry may both sign and agree keys, so it is filed under ECDH, ECDH_ plus the
      // leaf's signature scheme name, and ECDSA.
      if (alg.equals("EC")) {
         this.addAliasEntry("ECDH", entry);
         this.addAliasEntry("ECDH_" + entry.getSignatureType().getName(), entry);
         this.addAliasEntry("ECDSA", entry);
      } else {
         // An empty algorithm, from an EC certificate whose KeyUsage allows neither use, gets no
         // tag. That key is reachable only by alias, never by findBestMatch or alias queries.
         if (alg.length() > 0) {
            this.addAliasEntry(alg, entry);
         }

         // Diffie-Hellman and ECDH entries also go under a tag that adds the leaf's signature
         // scheme. An ECDH-only key thus lands under "ECDH" and "ECDH_" plus that scheme name.
         if (alg.startsWith("Diffie") || alg.equals("ECDH")) {
            this.addAliasEntry(alg + "_" + entry.getSignatureType().getName(), entry);
         }
      }

      if (Debug.isKeyManager()) {
         Debug.println("*** Found key for alias: " + alias);
         Debug.println(certChain);
      }

   }

   /**
    * Walks suites in the given order, in two passes, and pairs the first suite with the first
    * entry under its tag that passes isMatch. With issuer names given, an entry whose names hold
    * one of them returns at once. Otherwise the first compatible pair is kept as a fallback with a
    * null alias, and the search goes on through both passes. Returns null when nothing fits.
    */
   public SelectingKeyManager.KeyMatch findBestMatch(List<CipherSuites> suites, List checkKeyTypes, List<EcCurveClass> checkCurves, String[] issuers, ProtocolSelector minVersion, boolean keyRequired, SuiteBMode suiteBMode, Principal[] checkPrincipals) {
      if (null == this.aliasesByAlgorithm) {
         return null;
      }

      SelectingKeyManager.KeyMatch match = null;
      // The TLS 1.2 decision compares minVersion's version code with TLS 1.2; any higher code also
      // counts.
      boolean tls12 = minVersion.getVersionCode() >= ProtocolSelector.PROTOCOL_TLS_1_2.getVersionCode();
      boolean issuerFilter = issuers != null && issuers.length > 0;
      List<SignatureScheme> keyTypes;
      // Under TLS 1.2 the caller's scheme list, or serverKeyTypes by default, applies. Older
      // protocols always use clientKeyTypes.
      if (tls12) {
         if (null == checkKeyTypes) {
            keyTypes = serverKeyTypes;
         } else {
            keyTypes = checkKeyTypes;
         }
      } else {
         keyTypes = clientKeyTypes;
      }

      // Principals are turned into X500Principal, so Set.contains against an entry's issuer set
      // compares them as X.500 names.
      if (checkPrincipals != null && !(checkPrincipals instanceof X500Principal[])) {
         checkPrincipals = this.toX500Principals(checkPrincipals);
      }

      // The second pass retries every suite with the ECDH key type list.
      boolean searchEcdh = false;
      boolean repeat;
      do {
         for (CipherSuites suite : suites) {
            KeyExchangeType exType = suite.getKeyExchange();
            KeyExchangeType.Kind kind = exType.getKind();
            // Anonymous-kind suites are skipped when checkCurves is empty.
            if (kind == KeyExchangeType.Kind.ANONYMOUS && checkCurves.isEmpty()) {
               continue;
            }

            // Because this returns at once, an anonymous suite reached later in the list still
            // beats an earlier fallback match that lacked an issuer name. It returns a KeyMatch
            // with no entry. When keyRequired is set, it is skipped instead.
            if (suite.isAnonymous()) {
               if (keyRequired) {
                  continue;
               }
               return new SelectingKeyManager.KeyMatch(suite, null, null);
            }

            // In the TLS 1.2 second pass ephemeral suites are skipped. Before TLS 1.2 they are
            // retried with all signature schemes.
            if (tls12 && searchEcdh && suite.isEphemeral()) {
               continue;
            }

            List<SignatureScheme> suiteKeyTypes;
            // Non-ephemeral TLS 1.2 suites use clientKeyTypes first and all schemes in the second
            // pass. Other suites use keyTypes, which becomes ecdhKeyTypes in the second pass.
            if (tls12 && !suite.isEphemeral()) {
               suiteKeyTypes = searchEcdh ? ecdhKeyTypes : clientKeyTypes;
            } else {
               suiteKeyTypes = keyTypes;
            }

            List<String> lookupAliases;
            // The tag is the suite's key name for alias-based suites. Otherwise it is the exchange
            // kind name under TLS 1.2, or the exchange type name before it.
            if (tls12) {
               if (suite.isAliasBased()) {
                  lookupAliases = Arrays.asList(suite.getKeyName());
               } else {
                  lookupAliases = Arrays.asList(kind.toString());
               }
            } else if (suite.isAliasBased()) {
               lookupAliases = Arrays.asList(suite.getKeyName());
            } else {
               lookupAliases = Arrays.asList(exType.toString());
            }

            for (String alg : lookupAliases) {
               List<SelectingKeyManager.KeyEntry> aliasesWithAlg = this.aliasesByAlgorithm.get(alg);
               if (aliasesWithAlg != null && !aliasesWithAlg.isEmpty()) {
                  for (SelectingKeyManager.KeyEntry entry : aliasesWithAlg) {
                     if (this.isMatch(suite, entry, suiteKeyTypes, alg, checkCurves, suiteBMode, checkPrincipals)) {
                        // Issuer strings are compared exactly, with case, to the entry's dNSNames
                        // or common name. The matched string becomes the KeyMatch alias.
                        if (issuerFilter) {
                           String matchingAlias = this.firstMatchingAlias(issuers, entry.getNames());
                           if (matchingAlias != null) {
                              return new SelectingKeyManager.KeyMatch(suite, entry, matchingAlias);
                           }

                           if (match == null) {
                              match = new SelectingKeyManager.KeyMatch(suite, entry, null);
                           }
                        } else {
                           return new SelectingKeyManager.KeyMatch(suite, entry, null);
                        }
                     }
                  }
               }
            }
         }

         // The loop runs exactly twice: the first pass ends with repeat true and searchEcdh set to
         // true, and the second ends with repeat false.
         repeat = !searchEcdh;
         keyTypes = ecdhKeyTypes;
         searchEcdh = true;
      } while (repeat);

      return match;
   }

   /**
    * Checks, in order, that the leaf's signature scheme is in keyTypes and that some chain issuer
    * is among checkPrincipals. A non-null but empty checkPrincipals array fails every entry. For
    * any tag starting with "EC", including "ECDH_" tags, the key's curve must be listed when
    * ecCurves is non-null. Where Suite B is enforced, the P-256 or P-384 flags set by
    * configureEcKeys must also allow the suite.
    */
   private boolean isMatch(CipherSuites suite, SelectingKeyManager.KeyEntry entry, List<SignatureScheme> keyTypes, String alg, List<EcCurveClass> ecCurves, SuiteBMode suiteBMode, Principal[] checkPrincipals) {
      if (!keyTypes.contains(entry.getSignatureType())) {
         return false;
      } else if (checkPrincipals != null && !this.containsAnyPrincipal(entry.getPrincipals(), checkPrincipals)) {
         return false;
      } else {
         if (alg.startsWith("EC")) {
            EcCurveClass keyCurve = entry.getCurve();
            if (ecCurves != null && !ecCurves.contains(keyCurve)) {
               return false;
            }

            if (SuiteBUtil.isSuiteBEnforced(suiteBMode, suite)) {
               if (suite.requiresEcdsaP256() && !entry.ecdsaP256Allowed) {
                  return false;
               }

               if (suite.requiresEcdsaP384() && !entry.ecdsaP384Allowed) {
                  return false;
               }
            }
         }

         return true;
      }
   }

   /**
    * Returns the first element of issuers, in array order, that equals one of names, or null.
    */
   private String firstMatchingAlias(String[] issuers, List<String> names) {
      for(int i = 0; i < issuers.length; ++i) {
         String issuer = issuers[i];
         if (names.contains(issuer)) {
            return issuer;
         }
      }

      return null;
   }

   /**
    * True when any element of among is in set; an empty among gives false.
    */
   private boolean containsAnyPrincipal(Set<X500Principal> set, Principal[] among) {
      for(int i = 0; i < among.length; ++i) {
         if (set.contains(among[i])) {
            return true;
         }
      }

      return false;
   }

   @Override
   public X509Certificate[] getCertificateChain(String alias) {
      if (alias == null) {
         return null;
      } else {
         SelectingKeyManager.KeyEntry entry = this.entriesByAlias.get(alias);
         if (entry == null) {
            return null;
         } else {
            X509Certificate[] chain = entry.getCertificateChain();
            // Returns a copy of the stored array, so a caller reordering it leaves the entry's
            // chain intact; the certificates themselves are shared.
            return chain.clone();
         }
      }
   }

   @Override
   public PrivateKey getPrivateKey(String alias) {
      if (alias == null) {
         return null;
      } else {
         SelectingKeyManager.KeyEntry entry = this.entriesByAlias.get(alias);
         // Returns the key as stored by KeyEntry, which for DH and EC keys may be a converted form
         // of the key given to addKey.
         return entry == null ? null : entry.getPrivateKey();
      }
   }

   public PublicKey getPublicKey(String alias) {
      if (alias == null) {
         return null;
      } else {
         SelectingKeyManager.KeyEntry entry = this.entriesByAlias.get(alias);
         return entry == null ? null : entry.getPublicKey();
      }
   }

   /**
    * A non-empty answer from the wrapped manager wins. Otherwise each key type is tried in order,
    * and the first alias found is returned. getClientAliases consults the wrapped manager again
    * before using the local map.
    */
   @Override
   public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) {
      if (this.delegateKeyManager != null) {
         String ret = this.delegateKeyManager.chooseClientAlias(keyTypes, issuers, socket);
         if (ret != null && ret.length() > 0) {
            return ret;
         }
      }

      if (keyTypes == null) {
         return null;
      } else {
         for(int i = 0; i < keyTypes.length; ++i) {
            String[] ret = this.getClientAliases(keyTypes[i], issuers);
            if (ret != null && ret.length > 0) {
               return ret[0];
            }
         }

         return null;
      }
   }

   @Override
   public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
      if (this.delegateKeyManager != null) {
         String ret = this.delegateKeyManager.chooseServerAlias(keyType, issuers, socket);
         if (ret != null && ret.length() > 0) {
            return ret;
         }
      }

      if (keyType == null) {
         return null;
      } else {
         String[] aliases = this.getServerAliases(keyType, issuers);
         // getServerAliases returns either null or a non-empty array, so index 0 is always present
         // here.
         return aliases == null ? null : aliases[0];
      }
   }

   @Override
   public String[] getClientAliases(String keyType, Principal[] issuers) {
      if (this.delegateKeyManager != null) {
         String[] ret = this.delegateKeyManager.getClientAliases(keyType, issuers);
         if (ret != null && ret.length > 0) {
            return ret;
         }
      }

      return this.getAliasesOfUsage(keyType, issuers, SelectingKeyManager.Usage.CLIENT);
   }

   @Override
   public String[] getServerAliases(String keyType, Principal[] issuers) {
      if (this.delegateKeyManager != null) {
         String[] ret = this.delegateKeyManager.getServerAliases(keyType, issuers);
         if (ret != null && ret.length > 0) {
            return ret;
         }
      }

      return this.getAliasesOfUsage(keyType, issuers, SelectingKeyManager.Usage.SERVER);
   }

   /**
    * keyType is looked up as an addKey tag. The tag "EC" is never stored, so asking for "EC" gives
    * null; EC keys are found under "ECDSA" or "ECDH". Null or empty issuers mean no issuer filter.
    * Otherwise an entry matches when any issuer of any certificate in its chain is listed.
    */
   private String[] getAliasesOfUsage(String keyType, Principal[] issuers, SelectingKeyManager.Usage usage) {
      if (keyType == null) {
         return null;
      }

      if (issuers == null) {
         issuers = new X500Principal[0];
      }

      if (!(issuers instanceof X500Principal[])) {
         issuers = this.toX500Principals(issuers);
      }

      // Entries of exactly the requested usage win over entries of unknown usage.
      List<String> matches = new ArrayList<>();
      List<String> other = new ArrayList<>();
      List<SelectingKeyManager.KeyEntry> entries = this.aliasesByAlgorithm.get(keyType);
      if (entries != null) {
         for (SelectingKeyManager.KeyEntry entry : entries) {
            SelectingKeyManager.Usage entryUsage = entry.getUsage();
            // SERVER entries never answer client queries, and CLIENT entries never answer server
            // queries.
            if (entryUsage == usage || entryUsage == SelectingKeyManager.Usage.UNKNOWN) {
               boolean match = false;
               if (issuers.length > 0) {
                  Set<X500Principal> principals = entry.getPrincipals();

                  for(int i = 0; i < issuers.length; ++i) {
                     if (principals.contains(issuers[i])) {
                        match = true;
                        break;
                     }
                  }
               } else {
                  match = true;
               }

               if (match) {
                  if (entryUsage == usage) {
                     matches.add(entry.getAlias());
                  } else {
                     other.add(entry.getAlias());
                  }
               }
            }
         }
      }

      // For example, a server query over entries A (SERVER) and B (UNKNOWN) returns only A. With
      // only B it returns B, and with only CLIENT entries it returns null.
      if (!matches.isEmpty()) {
         return matches.toArray(emptyStrings);
      } else if (!other.isEmpty()) {
         return other.toArray(emptyStrings);
      } else {
         return null;
      }
   }

   /**
    * Non-X500 principals are re-parsed from getName(); X500Principal throws
    * IllegalArgumentException if that string is not a valid distinguished name.
    */
   private X500Principal[] toX500Principals(Principal[] in) {
      List<X500Principal> list = new ArrayList<>(in.length);

      for(int i = 0; i < in.length; ++i) {
         Principal p = in[i];
         if (p instanceof X500Principal) {
            list.add((X500Principal)p);
         } else {
            list.add(new X500Principal(p.getName()));
         }
      }

      X500Principal[] out = new X500Principal[list.size()];
      return list.toArray(out);
   }

   /**
    * SERVER and CLIENT come from the wrapped manager's alias lists. UNKNOWN marks key store
    * entries, the "default" fallback and any alias registered more than once.
    */
   private static enum Usage {
      SERVER,
      CLIENT,
      UNKNOWN;

      public static SelectingKeyManager.Usage[] copyValues() {
         return values().clone();
      }

      /**
       * Enum.valueOf throws IllegalArgumentException for a name that is not a constant.
       */
      public static SelectingKeyManager.Usage fromName(String name) {
         return Enum.valueOf(SelectingKeyManager.Usage.class, name);
      }
   }

   /**
    * The result of findBestMatch. For an anonymous suite, entry is null, so only getSuite and
    * getAlias may be called. alias holds the matched issuer name, or null when none matched.
    */
   public static final class KeyMatch {
      private final CipherSuites suite;
      private final SelectingKeyManager.KeyEntry entry;
      private final String alias;

      private KeyMatch(CipherSuites suite, SelectingKeyManager.KeyEntry entry, String alias) {
         this.suite = suite;
         this.entry = entry;
         this.alias = alias;
      }

      public CipherSuites getSuite() {
         return this.suite;
      }

      /**
       * Returns the stored array itself, not a copy as SelectingKeyManager.getCertificateChain
       * does.
       */
      public X509Certificate[] getCertificateChain() {
         return this.entry.getCertificateChain();
      }

      public String getAlias() {
         return this.alias;
      }

      /**
       * Returns the key entry's keystore or key-manager alias, which differs from getAlias, the
       * matched name.
       */
      public String getKeyAlgorithm() {
         return this.entry.getAlias();
      }

      public PrivateKey getPrivateKey() {
         return this.entry.getPrivateKey();
      }

      public PublicKey getPublicKey() {
         return this.entry.getPublicKey();
      }

      public SignatureScheme getSignatureType() {
         return this.entry.getSignatureType();
      }
   }

   /**
    * One indexed key. Its fields are derived from the first certificate of the chain. usage, both
    * keys and keyAlgorithm may change after construction, and curve and the two ECDSA flags are
    * set only for EC keys.
    */
   private final class KeyEntry {
      private SelectingKeyManager.Usage usage;
      private PrivateKey privateKey;
      private final X509Certificate[] certificateChain;
      private String keyAlgorithm;
      private final SignatureScheme signatureScheme;
      private final List<String> names;
      private EcCurveClass curve;
      private final Set<X500Principal> principals;
      private final String alias;
      private PublicKey publicKey;
      private boolean ecdsaP256Allowed;
      private boolean ecdsaP384Allowed;

      /**
       * Expects a non-empty chain, which both constructors ensure before calling addKey. Issuers
       * of every certificate in the chain go into principals. The signature scheme comes from the
       * leaf's signature algorithm, that is, how its issuer signed it, not from the key type.
       */
      private KeyEntry(PrivateKey privateKey, X509Certificate[] certificateChain, String alias, SecurityProvider provider, SelectingKeyManager.Usage usage) {
         this.usage = usage;
         this.privateKey = privateKey;
         this.alias = alias;
         this.certificateChain = certificateChain;
         X509Certificate cert = certificateChain[0];
         this.publicKey = cert.getPublicKey();
         this.principals = new HashSet<>();

         for(int i = 0; i < this.certificateChain.length; ++i) {
            X500Principal issuer = this.certificateChain[i].getIssuerX500Principal();
            this.principals.add(issuer);
         }

         this.keyAlgorithm = SignatureNameMapper.normalize(this.publicKey.getAlgorithm());
         this.signatureScheme = SignatureScheme.fromSignatureName(SignatureNameMapper.normalize(cert.getSigAlgName()));
         // Diffie-Hellman keys not already of the javax.crypto DH interfaces are converted through
         // the provider's JCE.
         if (this.keyAlgorithm.startsWith("Diffie")) {
            if (!(this.publicKey instanceof DHPublicKey)) {
               this.publicKey = CertificateConverter.toPublicKey(this.publicKey, "DH", provider.jsafeJce);
            }

            if (!(this.privateKey instanceof DHPrivateKey)) {
               this.privateKey = CertificateConverter.toPrivateKey(this.privateKey, "DH", provider.jsafeJce);
            }
         } else if (this.keyAlgorithm.equals("EC")) {
            this.configureEcKeys(provider);
         }

         this.names = this.extractNames(cert);
      }

      /**
       * Converts both EC keys through the provider and records the curve class. A certificate
       * without KeyUsage is tagged "EC" and allowed both uses. With KeyUsage, digitalSignature
       * alone gives "ECDSA", keyAgreement alone gives "ECDH", both give "EC", and neither leaves
       * the empty string.
       */
      private void configureEcKeys(SecurityProvider provider) {
         this.privateKey = EcSecretAgreement.prepareEcPrivateKey(this.privateKey, provider.jsafeJce);
         this.publicKey = EcSecretAgreement.prepareEcPublicKey(this.publicKey, provider.jsafeJce);
         this.curve = EcCurveClass.curveOf(this.publicKey);
         boolean[] usage = this.certificateChain[0].getKeyUsage();
         if (usage == null) {
            if (Debug.keyManager) {
               Debug.println("ECC Certificate with no KeyUsage extension, allow ECDSA or ECDH: " + this.certificateChain[0].toString());
            }

            this.keyAlgorithm = "EC";
         } else {
            this.keyAlgorithm = "";
            // bit 0: digitalSignature
            if (CertPathTrustManager.hasKeyUsage(usage, 0)) {
               this.keyAlgorithm = "ECDSA";
               // The P-256 flag needs curve class B with a SHA-256 ECDSA signature, and the P-384
               // flag needs class C with SHA-384. Both are set only when digitalSignature is
               // present, so a certificate without KeyUsage never meets an enforced Suite B
               // requirement.
               if (this.curve == EcCurveClass.CURVE_CLASS_B && this.signatureScheme == SignatureScheme.SHA256_ECDSA_SCHEME) {
                  this.ecdsaP256Allowed = true;
               } else if (this.curve == EcCurveClass.CURVE_CLASS_C && this.signatureScheme == SignatureScheme.SHA384_ECDSA_SCHEME) {
                  this.ecdsaP384Allowed = true;
               }
            }

            // bit 4: keyAgreement
            if (CertPathTrustManager.hasKeyUsage(usage, 4)) {
               if (this.keyAlgorithm.equals("ECDSA")) {
                  this.keyAlgorithm = "EC";
               } else {
                  this.keyAlgorithm = "ECDH";
               }
            }

            if (this.keyAlgorithm.length() == 0 && Debug.keyManager) {
               Debug.println("ECC Certificate with unusable KeyUsage extension: " + this.certificateChain[0].toString());
            }
         }

      }

      /**
       * Collects all dNSName entries of the leaf. Only when there are none does it fall back to
       * the first subject CN, read from the RFC 2253 string that getName returns. An empty CN, or
       * no CN at all, gives an empty list.
       */
      private List<String> extractNames(X509Certificate cert) {
         List<String> names = new ArrayList<>();

         Collection<List<?>> altNames;
         try {
            altNames = cert.getSubjectAlternativeNames();
         } catch (CertificateParsingException e) {
            // A malformed alternative-name extension aborts the whole key manager constructor with
            // an unchecked exception.
            throw new RuntimeException(e);
         }

         boolean found = false;
         if (altNames != null) {
            for (List<?> altName : altNames) {
               int type = (Integer)altName.get(0);
               // type 2 is a dNSName
               if (type == 2) {
                  names.add((String)altName.get(1));
                  found = true;
               }
            }
         }

         if (!found) {
            String name = cert.getSubjectX500Principal().getName();
            Matcher m = SelectingKeyManager.commonNamePattern.matcher(name);
            if (m.find()) {
               String cn = m.group(1);
               if (!cn.isEmpty()) {
                  List<String> cnNames = new ArrayList<>();
                  cnNames.add(cn);
                  return cnNames;
               }
            }
         }

         return names;
      }

      public Set<X500Principal> getPrincipals() {
         return this.principals;
      }

      public String getAlias() {
         return this.alias;
      }

      public SelectingKeyManager.Usage getUsage() {
         return this.usage;
      }

      public void setUsage(SelectingKeyManager.Usage usage) {
         this.usage = usage;
      }

      public PrivateKey getPrivateKey() {
         return this.privateKey;
      }

      public PublicKey getPublicKey() {
         return this.publicKey;
      }

      public X509Certificate[] getCertificateChain() {
         return this.certificateChain;
      }

      public String getKeyAlgorithm() {
         return this.keyAlgorithm;
      }

      public SignatureScheme getSignatureType() {
         return this.signatureScheme;
      }

      public List<String> getNames() {
         return this.names;
      }

      public EcCurveClass getCurve() {
         return this.curve;
      }
   }
}
