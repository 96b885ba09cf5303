package com.rsa.sslj.context;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.EccSupport;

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
import java.security.interfaces.RSAPublicKey;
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

/**
 * Key manager implementation.  Used to hold onto the initial keys and
 * select the right keys during negotiation and the standard JSSE
 * KeyManager methods.
 *
 */
public class KeyManagerImpl implements X509KeyManager {

  /**
   * This is the key type order for TLS 1.2 when the peer sends no types; earlier entries win.
   */
  private final static List<SigAlgorithm> preferredKeyTypes =
      Arrays.asList(SigAlgorithm.ECDSA, SigAlgorithm.RSA, SigAlgorithm.DSA);

  /* all key types, in the order we search through them */
  private final static List<SigAlgorithm> allKeyTypes =
    Arrays.asList(SigAlgorithm.ECDSA, SigAlgorithm.RSA, SigAlgorithm.DSA,
      SigAlgorithm.RSA_MD5);

  /* suite B key types, in the order we search through them */
  private final static List<SigAlgorithm> suiteBKeyTypes =
      Arrays.asList(SigAlgorithm.SUITE_B);

  /**
   * This captures the CN value up to the first comma or semicolon. Only the first match is used.
   */
  private final static Pattern commonNamePattern = Pattern.compile(
      "CN=([^,;]*)");

  /**
   * When set, the alias methods forward to it. selectKey still uses the maps filled at
   * construction.
   */
  private X509KeyManager delegate;
  /**
   * A later entry with the same alias replaces the earlier one here, while keysByAlgorithm keeps
   * both.
   */
  private Map<String,KeyEntry> entriesByAlias = new HashMap<String, KeyEntry>();
  /**
   * Entries keep insertion order, and chooseServerAlias and selectKey take the first one that
   * fits.
   */
  private Map<String,List<KeyEntry>> keysByAlgorithm =
    new HashMap<String, List<KeyEntry>>();

  /**
   * Maximum number of bits in a DH or RSA key for it be considered "weak."
   * (512 bits)
   */
  private static final int WEAK_KEY_BITS = 512;

  private static final String KEY_TYPES[] = { "RSA", "DSA", "ECDSA",
      "DiffieHellman", "ECDH" };
  private static final String EMPTY_ARRAY[] = new String[] {};

  /**
   * Initialize its keys and aliases from the given key store and password.
   *
   * @param store the key store containing the keys and certificates.
   * @param pass the password for recovering the keys.
   * @param config The configuration.
   *
   * @exception KeyStoreException the key store has not been initialized.
   * @exception NoSuchAlgorithmException an unknown decryption
   *   algorithm.
   * @exception UnrecoverableKeyException an incorrect password.
   */
  public KeyManagerImpl(KeyStore store,
                        char[] pass,
                        KeyManagerConfig config)
    throws KeyStoreException, NoSuchAlgorithmException,
      UnrecoverableKeyException
  {
    // if there's no key store, then finished before we have anything
    // initialized
    if (store == null) {
      // Both maps stay empty, so every lookup returns null.
      return;
    }

    Enumeration<String> names = store.aliases();
    while (names.hasMoreElements()) {
      String alias = names.nextElement();
      if (store.isKeyEntry(alias)) {
        // A wrong password throws UnrecoverableKeyException and aborts the whole constructor.
        Key key = store.getKey(alias, pass);
        if (key instanceof PrivateKey) {
          Certificate[] chain = store.getCertificateChain(alias);
          if (chain != null && chain.length != 0 &&
              chain[0] instanceof X509Certificate) {
            // need to convert to an X509Certificate chain
            if (!(chain instanceof X509Certificate[])) {
              X509Certificate[] x509Chain =
                new X509Certificate[chain.length];
              System.arraycopy(chain, 0, x509Chain, 0, chain.length);
              chain = x509Chain;
            }
            addKey(alias, (PrivateKey)key, chain, config);
          }
        }
      }
    }
  }

  /**
   * Initialize its keys and aliases from the given delegate key
   * manager.  The alias methods are passed on to the delegate.
   *
   * @param km the delegate key manager.
   * @param config The configuration.
   */
  public KeyManagerImpl(X509KeyManager km, KeyManagerConfig config) {
    delegate = km;

    for (int i = 0; i < KEY_TYPES.length; i++) {
      // Null issuers asks for every alias of this type. An alias returned for several types is
      // added once per type.
      String[] aliases = km.getServerAliases(KEY_TYPES[i], null);
      if (aliases != null) {
        for (int j = 0; j < aliases.length; j++) {
          String alias = aliases[j];
          X509Certificate[] chain = km.getCertificateChain(alias);
          PrivateKey privKey = km.getPrivateKey(alias);
          if (chain != null && chain.length > 0 && privKey != null) {
            addKey(alias, privKey, chain, config);
          }
        }
      }
    }
  }

  /**
   * Add an entry to the list of possible matches for its algorithm.
   */
  private void addEntry(String algorithm, KeyEntry entry) {
    List<KeyEntry> list = keysByAlgorithm.get(algorithm);
    if (list == null) {
      list = new ArrayList<KeyEntry>();
      keysByAlgorithm.put(algorithm, list);
    }

    list.add(entry);
  }

  /**
   * Store a key in the various maps.
   */
  private void addKey(
      String            alias,
      PrivateKey        key,
      Certificate[]     chain,
      KeyManagerConfig  config)
  {
    // With ECC disabled, EC keys are dropped before they reach either map.
    if (!EccSupport.isEnabled()) {
      // Skip over ECC EE certificates
      if (key.getAlgorithm().startsWith("EC")) {
        return;
      }
    }

    KeyEntry entry = new KeyEntry(key, (X509Certificate[]) chain, alias,
      config);

    entriesByAlias.put(alias, entry);

    String algo = entry.getAlgorithm();

    // An EC key with both usages, or no key usage extension, is listed under ECDH, a
    // curve-specific ECDH name and ECDSA. An empty algorithm is in no list but can still be found
    // by alias.
    if (algo == "EC") {
      addEntry("ECDH", entry);
      addEntry("ECDH_" + entry.getKeyType().getKeyAlgorithmName(),
        entry);
      addEntry("ECDSA", entry);
    } else if (algo != "") {
      addEntry(algo, entry);
    }

    if (algo == "DiffieHellman" || algo == "ECDH") {
      addEntry(algo + "_" + entry.getKeyType().getKeyAlgorithmName(), entry);
    }

    if (Debug.keyManager) {
      Debug.println("*** Found key for alias: " + alias);
      Debug.println(chain);
    }
  }

  /**
   * Find a key to present to the peer with.
   *
   * @param suites the negotiable suites for this connection.
   * @param types the requested certificate key types, or null.
   * @param curves the supported elliptic curves.
   * @param sa supported signature algorithms, or null if none were given.
   * @param version the connection version.
   * @param enabled when true, suites that need no key are skipped.
   * @param suiteb the Suite B mode.
   * @param issuers a list of CAs that the peer trusts.
   *
   * @return a selection result or <code>null</code> if we couldn't find
   *     anything for this version.
   */
  public Selection selectKey(
      List<CipherSuite>           suites,
      List                        types,
      List<EcCurve>               curves,
      String[]                    sa,
      ProtocolVersion             version,
      boolean                     enabled,
      SuiteBMode                suiteb,
      Principal[]                 issuers)
  {
    if (keysByAlgorithm == null) {
      return null;
    }

    Selection ret = null;
    // TLS 1.2 and later choose key types from the peer's list; earlier versions always use
    // allKeyTypes.
    boolean use12 = (version.getValue() >=
        ProtocolVersion.TLS_1_2.getValue());

    // An empty array is treated like null.
    boolean signatureAlgorithmsProvided = (sa != null && sa.length > 0);
    List newTypes;
    if (use12) {
      // A non-null types list is used in the order given; otherwise the
      // preferred ordering is used.
      if (types == null) {
        newTypes = preferredKeyTypes;
      } else {
        newTypes = types;
      }
    } else {
      newTypes = allKeyTypes;
    }

    // issuers are compared as X500Principals
    if (issuers != null &&
        !(issuers instanceof X500Principal[]))
    {
      // Converted once so that Set.contains on the entry issuers compares X500Principals.
      issuers = toX500Principals(issuers);
    }

    int useSuiteBParams = 0;

    // Two passes. The loop condition compares the old value, so the second pass, with
    // useSuiteBParams 1 and newTypes set to suiteBKeyTypes, is the last.
    do {
      for (CipherSuite suite : suites) {
        KeyAlgorithm keyAlg = suite.getKeyAlgorithm();
        KeyAlgorithm.AuthType sigAlg = keyAlg.getAuthType();

        // if ECDSA authentication was used, then we also require that
        // their be a curve that we can use.
        if (sigAlg == KeyAlgorithm.AuthType.ECDSA) {
          // if there are no curves then skip over this suite
          if (curves.isEmpty()) {
            continue;
          }
        }

        // Anonymous suites are skipped when enabled is true. Otherwise the first one is returned
        // with no entry, so the key accessors of that Selection must not be called.
        if (suite.isAnonymous()) {
          if (enabled) {
            continue;
          } else {
            // no key is needed for this suite
            return new Selection(suite, null,
                null);
          }
        }

        // the second pass only looks at suites that need no signature
        if (use12 && useSuiteBParams != 0 && suite.requiresSignature()) {
          continue;
        }

        List curTypes;
        if (use12 && !suite.requiresSignature()) {
          curTypes = (useSuiteBParams == 0) ? allKeyTypes : suiteBKeyTypes;
        } else {
          curTypes = newTypes;
        }

        // All the keys we'll accept.  For ECDH, we'll accept any kind of
        // ECC key here, and we'll restrict it down later
        List<String> keyalgos;
        // The names here are keys into keysByAlgorithm. Fixed key exchange uses the certificate
        // key type. Otherwise TLS 1.2 uses the auth type name and earlier versions the key
        // algorithm name.
        if (use12) {
          if (suite.isFixedKeyExchange()) {
            keyalgos = Arrays.asList(suite.getCertificateKeyType());
          } else {
            keyalgos = Arrays.asList(sigAlg.toString());
          }
        } else {
          if (suite.isFixedKeyExchange()) {
            keyalgos = Arrays.asList(suite.getCertificateKeyType());
          } else {
            keyalgos = Arrays.asList(keyAlg.toString());
          }
        }

        for (String keyalgo : keyalgos) {
          List<KeyEntry> entries = keysByAlgorithm.get(keyalgo);
          if (entries == null || entries.isEmpty()) {
            continue;
          }

          for (KeyEntry entry : entries) {
            if (matches(suite, entry, curTypes, keyalgo, curves, suiteb, issuers)) {
              // accept this key
              if (signatureAlgorithmsProvided) {
                // if signature algorithms were given, prefer a key whose
                // names match one of them.
                String alg = firstMatch(sa, entry.getNames());
                if (alg != null) {
                  return new Selection(suite,
                    entry,
                    alg);
                } else if (ret == null) {
                  ret = new Selection(suite, entry,
                    null);
                }
              } else {
                // no restrictions, just return the match now
                return new Selection(suite, entry,
                  null);
              }
            }
          }
        }
      }
      // The second pass uses the Suite B key types.
      newTypes = suiteBKeyTypes;
    } while (useSuiteBParams++ == 0);

    // the first accepted key whose names matched none of the signature
    // algorithms, if any
    return ret;
  }

  private boolean matches(CipherSuite suite, KeyEntry entry,
    List<SigAlgorithm> curTypes, String keyalgo, List<EcCurve> curves, SuiteBMode suiteb,
    Principal[] issuers)
  {
    // Is the key-type enabled?
    if (!curTypes.contains(entry.getKeyType())) {
      // The entry's certificate signature type must be among the allowed types.
      return false;
    }

    // Does it match a trusted root?
    if (issuers != null && !anyIssuerMatches(entry.getIssuers(), issuers)) {
      return false;
    }


    // Does it match suiteb suite?
    if (keyalgo.startsWith("EC")) {
      // check if this is a Suite B algorithm
      EcCurve keyCurve = entry.getCurve();
      // Null curves means any curve is accepted.
      if (curves != null) {
        if (!curves.contains(keyCurve)) {
          return false;
        }
      }

      if (SuiteBPolicy.appliesTo(
              suiteb, suite))
      {
        if (suite.requiresSuiteBEcdsaKey() && !entry.suiteBEcdsa) {
          return false;
        }
        if (suite.requiresSuiteBEcdhKey() && !entry.suiteBEcdh) {
          return false;
        }
      }
    } else if (suite.isExport() &&
        keyalgo.startsWith("DiffieHellman") &&
        !entry.dhKeyLegal) {
      return false;
    }
    return true;
  }

  private String firstMatch(String[] sa, List<String> names) {
    // The order of sa decides which name is returned.
    for (int i = 0; i < sa.length; i++) {
      String str = sa[i];
      if (names.contains(str)) {
        return str;
      }
    }
    return null;
  }

  private boolean anyIssuerMatches(
    Set<X500Principal> issuers,
    Principal[] pills)
  {
    for (int i = 0; i < pills.length; i++) {
      if (issuers.contains(pills[i])) {
        return true;
      }
    }

    return false;
  }

  /**
   * Return the full certificate path for the key with the given alias.
   *
   * @param alias the alias of the key.
   *
   * @see #getPrivateKey
   */
  public X509Certificate[] getCertificateChain(String alias) {
    if (alias == null) {
      return null;
    }

    KeyEntry entry = entriesByAlias.get(alias);
    if (entry == null) {
      return null;
    }

    // The array is cloned so callers cannot reorder the stored chain; the certificates themselves
    // are shared.
    return (X509Certificate[]) entry.chain.clone();
  }

  /**
   * Return the private key for the given alias.
   *
   * @param alias the alias of the key.
   *
   * @see #getCertificateChain
   */
  public PrivateKey getPrivateKey(String alias) {
    if (alias == null) {
      return null;
    }

    KeyEntry entry = entriesByAlias.get(alias);
    if (entry == null) {
      return null;
    }

    return entry.getPrivateKey();
  }

  /**
   * Find the public key that corresponds given alias.
   */
  public PublicKey getPublicKey(String alias) {
    if (alias == null) {
      return null;
    }

    KeyEntry entry = entriesByAlias.get(alias);
    if (entry == null) {
      return null;
    }

    return entry.getPublicKey();
  }

  //////////////////////////////////////////////////////////////////////

  /**
   * Implementation of X509KeyManager.chooseClientAlias
   */
  public String chooseClientAlias(
      String[]      keyTypes,
      Principal[]   issuers,
      Socket        socket)
  {
    if (delegate != null) {
      return delegate.chooseClientAlias(keyTypes, issuers, socket);
    }

    if (keyTypes == null) {
      return null;
    }

    for (int i = 0; i < keyTypes.length; i++) {
      String[] aliases = getClientAliases(keyTypes[i], issuers);
      if (aliases != null && aliases.length > 0) {
        return aliases[0];
      }
    }

    return null;
  }

  /**
   * Implementation of X509KeyManager.chooseServerAlias.
   */
  public String chooseServerAlias(
      String        keyType,
      Principal[]   issuers,
      Socket        socket)
  {
    if (delegate != null) {
      return delegate.chooseServerAlias(keyType, issuers, socket);
    }

    if (keyType == null) {
      return null;
    }

    // With no issuers, the first entry in insertion order wins.
    if ((issuers == null) || (issuers.length == 0)) {
      List<KeyEntry> entries = keysByAlgorithm.get(keyType);
      if (entries != null && !entries.isEmpty()) {
        return entries.get(0).getAlias();
      } else {
        return null;
      }
    }

    String[] aliases = getServerAliases(keyType, issuers);
    // findAliases returns null rather than an empty array, so aliases[0] is safe here.
    return aliases != null ? aliases[0] : null;
  }

  /**
   * Implementation of X509KeyManager.getClientAliases.
   */
  public String[] getClientAliases(
      String        keyType,
      Principal[]   issuers)
  {
    if (delegate != null) {
      return delegate.getClientAliases(keyType, issuers);
    }

    return findAliases(keyType, issuers);
  }

  /**
   * Implementation of X509KeyManager.getServerAliases.
   */
  public String[] getServerAliases(
      String        keyType,
      Principal[]   issuers)
  {
    if (delegate != null) {
      return delegate.getServerAliases(keyType, issuers);
    }

    return findAliases(keyType, issuers);
  }

  /**
   * Find the aliases for a given set of issuers and a keyType.
   */
  private String[] findAliases(String keyType, Principal[] issuers) {
    if (keyType == null) {
      return null;
    }

    if (issuers == null) {
      // No issuers means no filtering.
      issuers = new X500Principal[0];
    }

    if (!(issuers instanceof X500Principal[])) {
      issuers = toX500Principals(issuers);
    }

    List<String> results = new ArrayList<String>();

    List<KeyEntry> entries = keysByAlgorithm.get(keyType);
    if (entries != null) {
      for (KeyEntry entry : entries) {
        // An entry is kept if any certificate in its chain has one of the requested issuers; the
        // break adds its alias only once.
        if (issuers.length > 0) {
          Set principals = entry.getIssuers();
          for (int i = 0; i < issuers.length; i++) {
            if (principals.contains(issuers[i])) {
              results.add(entry.getAlias());
              break;
            }
          }
        } else {
          // no filtering necessary, just add every
          // alais that we have
          results.add(entry.getAlias());
        }
      }
    }

    // An empty result is returned as null.
    String[] retval = results.toArray(EMPTY_ARRAY);
    if (retval.length == 0) {
      retval = null;
    }

    return retval;
  }

  /**
   * Helper method to convert a set of Principal objects into a set of
   * X500Principal objects.
   *
   * @param input the principal objects.
   * @return the converted objects.
   */
  private X500Principal[] toX500Principals(Principal[] input) {
    ArrayList<X500Principal> list =
      new ArrayList<X500Principal>(input.length);
    for (int i = 0; i < input.length; i++) {
      Principal p = input[i];
      if (p instanceof X500Principal) {
        list.add((X500Principal) p);
      } else {
        // This rebuilds from the name; a name that is not a valid DN makes X500Principal throw
        // IllegalArgumentException.
        list.add(new X500Principal(p.getName()));
      }
    }

    X500Principal[] output = new X500Principal[list.size()];
    return (X500Principal[]) list.toArray(output);
  }

  /**
   * Contains an entry from the key store.
   */
  private final class KeyEntry {

    private String alias;
    private PrivateKey privateKey;
    private X509Certificate[] chain;
    private PublicKey publicKey;
    private Set<X500Principal> issuers;

    private String algorithm;
    private SigAlgorithm keyType;
    private List<String> names;
    private EcCurve curve;
    // true when the DH or RSA key has at most WEAK_KEY_BITS bits
    private boolean dhKeyLegal;
    private boolean suiteBEcdsa;
    private boolean suiteBEcdh;

    /**
     * Creates a KeyEntry with an alias, private key and certificate chain,
     * from the key stored.
     */
    private KeyEntry(
        PrivateKey          privateKey,
        X509Certificate[]   chain,
        String              alias,
        KeyManagerConfig    config)
    {
      this.privateKey = privateKey;
      this.alias = alias;
      this.chain = chain;

      // chain[0] is the end entity, and callers only pass non-empty chains.
      X509Certificate endEntity = chain[0];
      publicKey = endEntity.getPublicKey();
      issuers = new HashSet<X500Principal>();
      // This collects the issuers of every certificate in the chain, not just the end entity.
      for (int i = 0; i < this.chain.length; ++i) {
        issuers.add(chain[i].getIssuerX500Principal());
      }

      // normalize the algorithm name
      String jAlg = publicKey.getAlgorithm();
      algorithm = AlgorithmNames.toStandardName(jAlg);

      // get the signature algorithm type
      keyType = SigAlgorithm.fromName(AlgorithmNames.toStandardName(
        endEntity.getSigAlgName()));

      // convert DH keys to their correct type
      if (algorithm.equals("DiffieHellman")) {
        // DH keys not already DH interface types are re-decoded with the configured provider.
        if (!(publicKey instanceof DHPublicKey)) {
          publicKey = CertificateUtil.decodePublicKey(
              publicKey, "DH", config.provider);
        }

        if (!(privateKey instanceof DHPrivateKey)) {
          this.privateKey = CertificateUtil.decodePrivateKey(
            privateKey, "DH", config.provider);
        }
      } else if (algorithm.equals("EC")) {
        configureEc(config);
      }

      names = extractNames(endEntity);
      dhKeyLegal = isKeySizeAllowed(publicKey);
    }

    private void configureEc(KeyManagerConfig config) {
      privateKey =
          EcKeyConverter.toEcPrivateKey(privateKey, config.provider);
      publicKey =
          EcKeyConverter.toEcPublicKey(publicKey, config.provider);
      curve = EcCurve.fromKey(publicKey);

      // Key usage bit 0 is digitalSignature and bit 4 is keyAgreement.
      boolean[] usage = chain[0].getKeyUsage();
      if (usage == null) {
        // no key usage extension, allow ECDSA or ECDH in any case
        if (Debug.keyManager) {
          Debug.println("ECC Certificate with no KeyUsage extension, allow ECDSA or ECDH: " +
            chain[0].toString());
        }
        algorithm = "EC";
      } else {
        algorithm = "";
        // digitalSignature
        if (CertValidator.hasKeyUsage(usage,
            0))
        {
          algorithm = "ECDSA";

          // The Suite B flags depend on both the curve and the certificate's signature algorithm.
          if (curve == EcCurve.SECP256R1 &&
              keyType == SigAlgorithm.ECDSA_SHA256)
          {
            suiteBEcdsa = true;
          } else if (curve ==
              EcCurve.SECP384R1 &&
              keyType == SigAlgorithm.ECDSA_SHA384)
          {
            suiteBEcdh = true;
          }
        }

        // keyAgreement
        if (CertValidator.hasKeyUsage(usage, 4)) {
          // Both usage bits give "EC", so the key is listed for ECDSA and ECDH.
          if (algorithm == "ECDSA") {
            algorithm = "EC";
          } else {
            algorithm = "ECDH";
          }
        }

        if (algorithm == "" && Debug.keyManager) {
          Debug.println("ECC Certificate with unusable KeyUsage extension: " +
            chain[0].toString());
        }
      }
    }

    private boolean isKeySizeAllowed(PublicKey publicKey) {
      if (publicKey instanceof DHPublicKey) {
        // This compares the bit length of the DH prime or RSA modulus. For example, 512 bits gives
        // true and 1024 gives false.
        int bits = ((DHPublicKey) publicKey).getParams().getP().bitLength();
        if (bits <= WEAK_KEY_BITS) {
          return true;
        }
      } else if (publicKey instanceof RSAPublicKey) {
        int bits = ((RSAPublicKey) publicKey).getModulus().bitLength();
        if (bits <= WEAK_KEY_BITS) {
          return true;
        }
      }

      return false;
    }

    private List<String> extractNames(X509Certificate x509) {
      List<String> result = new ArrayList<String>();

      Collection<List<?>> altnames;
      try {
        altnames = x509.getSubjectAlternativeNames();
      } catch (CertificateParsingException cpe) {
        // A parse failure is rethrown unchecked and aborts building the key manager.
        throw new RuntimeException(cpe);
      }

      if (altnames != null) {
        for (List<?> altname : altnames) {
          // dNSName entries
          if (((Integer) altname.get(0)).intValue() == 2) {
            result.add((String) altname.get(1));
          }
        }
      }

      // The CN is used only when no dNSName was found.
      if (result.isEmpty()) {
        String name = x509.getSubjectX500Principal().getName();
        Matcher m = commonNamePattern.matcher(name);
        if (m.find()) {
          name = m.group(1);
          if (name != "") {
            result = new ArrayList<String>();
            result.add(name);
          }
        }
      }

      return result;
    }

    public Set<X500Principal> getIssuers() {
      return issuers;
    }

    /**
     * Get the alias of this key entry.
     */
    public String getAlias() {
      return alias;
    }

    /**
     * Get the private key.
     */
    public PrivateKey getPrivateKey() {
      return privateKey;
    }

    /**
     * Get the public key
     */
    public PublicKey getPublicKey() {
      return publicKey;
    }

    /**
     * Get the certificate chain for this alias key entry.
     */
    public X509Certificate[] getChain() {
      return chain;
    }

    /**
     * Get the algorithm for this key.  For EC keys this is ECDSA or ECDH
     * or "" depending on the key usage extension, and "EC" when both
     * bits are set or the extension is missing.
     */
    public String getAlgorithm() {
      return algorithm;
    }

    /**
     * Return the signature algorithm of the end entity certificate.
     */
    public SigAlgorithm getKeyType() {
      return keyType;
    }

    public List<String> getNames() {
      return names;
    }

    public EcCurve getCurve() {
      return curve;
    }
  }

  /**
   * getAlias is the matched signature algorithm name or null, while getEntryAlias is the key store
   * alias. The key accessors need a non-null entry.
   */
  public final static class Selection {
    private CipherSuite suite;
    private KeyEntry entry;
    private String alias;

    private Selection(CipherSuite suite, KeyEntry entry,
        String alias)
    {
      this.suite = suite;
      this.entry = entry;
      this.alias = alias;
    }

    public CipherSuite getSuite() {
      return suite;
    }

    public X509Certificate[] getChain() {
      return entry.getChain();
    }

    public String getAlias() {
      return alias;
    }

    public String getEntryAlias() {
      return entry.getAlias();
    }

    public PrivateKey getPrivateKey() {
      return entry.getPrivateKey();
    }

    public PublicKey getPublicKey() {
      return entry.getPublicKey();
    }

    public SigAlgorithm getKeyType() {
      return entry.getKeyType();
    }
  }
}
