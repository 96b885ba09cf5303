/*
 * Implements an X509KeyManager over a fixed set of keys loaded once at construction, either from a
 * KeyStore or by asking a delegate key manager about five key algorithms. Each accepted key
 * becomes a KeyEntry that is stored by alias in keyEntries and filed under one or more lookup
 * strings in keysByAlgorithm; registerKey is the only code that fills both maps. selectKey walks
 * the offered cipher suites against that index and filters with isUsable by signature scheme,
 * issuer, curve and Suite B rules. The X509KeyManager methods ask the delegate first and fall back
 * to findAliases over the same index.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsafe.provider.X942DHParameterSpec;
import com.rsa.jsafe.provider.X942DHPrivateKeySpec;
import com.rsa.jsafe.provider.X942DHPublicKeySpec;
import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.JavaEnvironment;

import java.net.Socket;
import java.security.Key;
import java.security.KeyFactory;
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
import javax.crypto.spec.DHParameterSpec;
import javax.net.ssl.X509KeyManager;
import javax.security.auth.x500.X500Principal;

/**
 * An X509KeyManager that indexes keys from a KeyStore or a delegate key
 * manager by key algorithm.
 * 
 */
public class ProviderKeyManager implements X509KeyManager
{
    /**
     * Every scheme SignatureScheme reports as supported; selectKey switches to this list in its
     * second pass, so suites still tried there accept any supported certificate signature scheme.
     */
    private final static List<SignatureScheme>
        allKeyTypes = Arrays.asList(SignatureScheme.getSupportedSchemes());

    /**
     * Builds a new list on each call: SHA-1 with RSA, DSA and ECDSA, plus MD5 with RSA only when
     * strict is false and the weak key type flag is on. selectKey passes strict=true for TLS 1.2
     * when the peer sent no hash list, which keeps MD5/RSA out even with the flag set.
     */
    private List<SignatureScheme> defaultKeyTypes(boolean strict)
    {
        List<SignatureScheme> defaultKeyTypes = new ArrayList<SignatureScheme>();
        defaultKeyTypes.addAll(Arrays
            .asList(SignatureScheme.sha1Rsa, SignatureScheme.sha1Dsa, SignatureScheme.sha1Ecdsa));

        if (!strict && FeatureFlags.isWeakKeyTypeEnabled())
            defaultKeyTypes.add(SignatureScheme.md5Rsa);

        return defaultKeyTypes;
    }

    /**
     * Result of selectKey: the chosen suite, the key entry and, when a requested alias matched one
     * of the entry's names, that alias. For an anonymous suite the entry is null, so callers may
     * then only use getSuite and getMatchedAlias.
     */
    public static final class SelectedKey
    {
        private final CipherSuite suite;
        private final KeyEntry entry;
        private final String matchedAlias;

        public SelectedKey(CipherSuite suite, KeyEntry entry, String matchedAlias)
        {
            this.suite = suite;
            this.entry = entry;
            this.matchedAlias = matchedAlias;
        }

        public CipherSuite getSuite()
        {
            return this.suite;
        }

        public X509Certificate[] getChain()
        {
            return this.entry.getCertificateChain();
        }

        public String getMatchedAlias()
        {
            return this.matchedAlias;
        }

        public String getKeyAlias()
        {
            return this.entry.getAlias();
        }

        public PrivateKey getPrivateKey()
        {
            return this.entry.getPrivateKey();
        }

        public PublicKey getPublicKey()
        {
            return this.entry.getPublicKey();
        }

        public SignatureScheme getKeyType()
        {
            return this.entry.getKeyType();
        }
    }

    /**
     * Captures the CN value up to the next comma or semicolon and is used only as the name
     * fallback in collectNames; for example "CN=server1,O=Org" yields "server1".
     */
    private final static Pattern commonNamePattern = Pattern.compile("CN=([^,;]*)");

    /**
     * Side an entry was registered for: findAliases prefers entries with the exact side and uses
     * UNKNOWN entries only as a fallback, and registerKey resets an alias seen twice to UNKNOWN.
     */
    private static enum AliasUsage
    {
        SERVER, CLIENT, UNKNOWN;
    }

    /**
     * Key type names the delegate constructor passes to the delegate, each once for server aliases
     * and once for client aliases.
     */
    private final static String[] keyAlgorithms = new String[]
    {
        "RSA", "DSA", "ECDSA", "DiffieHellman", "ECDH"

    };

    /**
     * Passed to toArray so lists of any size convert to String[].
     */
    private final static String[] emptyStringArray = new String[0];

    /**
     * Set only by the delegate constructor; with the KeyStore constructor it stays null and the
     * alias methods use only the local index.
     */
    private X509KeyManager delegate;

    /**
     * One key with its certificate chain and the values derived from the leaf certificate at
     * construction. keyAlgorithm decides which lookup strings registerKey files the entry under,
     * and for EC keys it is narrowed by the leaf's key usage bits.
     */
    public final class KeyEntry
    {
        /**
         * Holds the AliasUsage, not the alias name; registerKey resets it to UNKNOWN when the same
         * alias is registered again.
         */
        private AliasUsage alias;

        private PrivateKey privateKey;
        private PublicKey publicKey;
        private final X509Certificate[] certificateChain;
        /**
         * The alias the entry was registered under, returned by getAlias.
         */
        private final String publicKeyHolder;
        private String keyAlgorithm;
        /**
         * Taken from the leaf certificate's signature algorithm name, not from the key; isUsable
         * checks it against the allowed scheme list.
         */
        private SignatureScheme keyType;
        private final List<String> names;
        /**
         * Issuer names of every certificate in the chain, so an issuer filter matches a key whose
         * chain passes through that issuer anywhere, not only at the leaf.
         */
        private final Set<X500Principal> issuers;
        private CurveType curveType;
        /**
         * Set by initEcKeys for a signing key on P-256 with a SHA-256 ECDSA leaf; isUsable
         * requires it for Suite B 128 suites when Suite B is enforced.
         */
        private boolean strictEcdsa;
        /**
         * Set by initEcKeys for a signing key on P-384 with a SHA-384 ECDSA leaf; isUsable
         * requires it for Suite B 192 suites when Suite B is enforced.
         */
        private boolean strictEcdh;

        private KeyEntry(PrivateKey privateKey, X509Certificate[] chain, String alias,
            ConnectionConfig config, AliasUsage usage)
        {
            this.alias = usage;
            this.privateKey = privateKey;
            this.publicKeyHolder = alias;
            this.certificateChain = chain;
            // Index 0 is taken as the leaf, so the chain must be non-empty; both constructors
            // check this before registering.
            X509Certificate cert = this.certificateChain[0];

            this.publicKey = cert.getPublicKey();
            this.issuers = new HashSet<X500Principal>();
            for (int i = 0; i < this.certificateChain.length; i++)
            {
                this.issuers.add(this.certificateChain[i].getIssuerX500Principal());
            }

            // The normalized name picks the branch below: names starting with Diffie get DH
            // conversion, exactly EC goes to initEcKeys, and any other algorithm keeps its keys as
            // given.
            this.keyAlgorithm = AlgorithmNames.normalize(this.publicKey.getAlgorithm());
            this.keyType =
                SignatureScheme.fromName(AlgorithmNames.normalize(cert.getSigAlgName()));
            if (this.keyAlgorithm.startsWith("Diffie"))
            {
                // Convert both keys to DH keys of the configured provider.
                if (!(this.publicKey instanceof DHPublicKey))
                {
                    // The casts to DHPublicKey and DHPrivateKey below depend on these conversions
                    // yielding DH keys of the configured provider.
                    this.publicKey =
                        (PublicKey)KeyConverter.convert(this.publicKey, "DH", config.provider);
                }
                if (!(this.privateKey instanceof DHPrivateKey))
                {
                    this.privateKey =
                        (PrivateKey)KeyConverter.convert(this.privateKey, "DH", config.provider);
                }

                // Replace plain DH parameters by the matching known X9.42
                // parameters, if any.
                DHPublicKey publicDHKey = (DHPublicKey)this.publicKey;
                // Keys that already carry X942DHParameterSpec are kept; otherwise the (p, g) pair
                // is looked up among the known X9.42 parameter sets, which also supply q.
                if (!(publicDHKey.getParams() instanceof X942DHParameterSpec))
                {
                    DHParameterSpec sunJsseDhParams = publicDHKey.getParams();
                    DhKeyAgreement.DhParamsKey paramsKey = new DhKeyAgreement.DhParamsKey(
                        sunJsseDhParams.getP(), sunJsseDhParams.getG());
                    X942DHParameterSpec params =
                        DhKeyAgreement.SPECS_BY_PARAMS.get(paramsKey);
                    // A null lookup means the group is not a known set, and both keys keep their
                    // plain parameters.
                    if (params != null)
                    {
                        // Rebuild the public and private key with the X9.42
                        // parameters.
                        X942DHPublicKeySpec publicKeySpec = new X942DHPublicKeySpec(
                            publicDHKey.getY(), params.getP(), params.getG(), params.getQ());
                        // If this rebuild throws, the public key keeps its earlier value, and the
                        // private key is still rebuilt on its own below.
                        try
                        {
                            this.publicKey =
                                (PublicKey)KeyFactory.getInstance("DiffieHellman",
                                    config.provider).generatePublic(publicKeySpec);
                        }
                        catch (Exception e)
                        {
                          // Ignored
                        }

                        DHPrivateKey privateDHKey =
                            (DHPrivateKey)this.privateKey;
                        X942DHPrivateKeySpec privateKeySpec = new X942DHPrivateKeySpec(
                            privateDHKey.getX(), params.getP(), params.getG(), params.getQ());
                        try
                        {
                            this.privateKey =
                                (PrivateKey)KeyFactory.getInstance("DiffieHellman",
                                    config.provider).generatePrivate(privateKeySpec);
                        }
                        catch (Exception e)
                        {
                          // Ignored
                        }
                    }
                }
            }
            else if (this.keyAlgorithm.equals("EC"))
            {
                initEcKeys(config);
            }

            this.names = collectNames(cert);
        }

        /**
         * Converts both keys to the configured provider's EC form, records the curve and
         * recomputes keyAlgorithm from the leaf's keyUsage bits. No extension or both bits gives
         * EC, digitalSignature alone gives ECDSA, keyAgreement alone gives ECDH, and neither
         * leaves an empty string. registerKey files an entry with an empty keyAlgorithm under no
         * lookup string, so selectKey and findAliases never return it, although getPrivateKey
         * still finds it by alias.
         */
        private void initEcKeys(ConnectionConfig config)
        {
            // Convert both keys to EC keys of the configured provider.
            privateKey =
                (PrivateKey)EcKeyUtil.toEcPrivateKey(privateKey, config.provider);
            publicKey =
                (PublicKey)EcKeyUtil.toEcPublicKey(publicKey, config.provider);
            curveType = CurveType.fromKey(this.publicKey);

            // getKeyUsage returns null when the certificate has no KeyUsage extension.
            boolean[] keyUsages = certificateChain[0].getKeyUsage();
            if (keyUsages == null)
            {
                // No key usage extension at all - allow both ECDSA and ECDH.
                if (Debug.keyManager)
                {
                    Debug
                        .println("ECC Certificate with no KeyUsage extension, allow ECDSA or ECDH: "
                            + certificateChain[0].toString());
                }
                keyAlgorithm = "EC";
            }
            else
            {
                keyAlgorithm = "";
                // Bit 0: digitalSignature
                if (CertificateTrustManager.hasKeyUsage(keyUsages, 0))
                {
                    keyAlgorithm = "ECDSA";
                    // Checked only for signing keys, so a key with keyAgreement alone never gets
                    // either Suite B flag.
                    if (this.curveType == CurveType.P_256
                        && this.keyType == SignatureScheme.sha256Ecdsa)
                    {
                        this.strictEcdsa = true;
                    }
                    else if (this.curveType == CurveType.P_384
                        && this.keyType == SignatureScheme.sha384Ecdsa)
                    {
                        this.strictEcdh = true;
                    }
                }
                // Bit 4: keyAgreement
                if (CertificateTrustManager.hasKeyUsage(keyUsages, 4))
                {
                    if (keyAlgorithm.equals("ECDSA"))
                    {
                        keyAlgorithm = "EC";
                    }
                    else
                    {
                        keyAlgorithm = "ECDH";
                    }
                }
                if (keyAlgorithm.length() == 0 && Debug.keyManager)
                {
                    Debug
                        .println("ECC Certificate with unusable KeyUsage extension: "
                            + certificateChain[0].toString());
                }
            }
        }

        /**
         * Returns the dNSName subject alternative names. If there are none, it returns a
         * one-element list with the subject CN, and if that is missing too, an empty list. For
         * example, SANs a and b with CN=c give [a, b], and no SANs give [c]. selectKey matches
         * requested aliases against this list, and a malformed SAN extension aborts construction
         * with an unchecked exception.
         */
        private List<String> collectNames(X509Certificate cert)
        {
            List<String> names = new ArrayList<String>();
            Collection<List<?>> certNames;
            try
            {
                certNames = cert.getSubjectAlternativeNames();
            }
            catch (CertificateParsingException e)
            {
                throw new RuntimeException(e);
            }
            if (certNames != null)
            {
                for (List<?> sanEntry : certNames)
                {
                    // Each SAN entry is a list whose first element is the Integer type tag and
                    // whose second is the value; for dNSName the value is a String.
                    Integer nameType = (Integer)sanEntry.get(0);
                    // 2 = dNSName
                    if (nameType.intValue() == 2)
                    {
                        names.add((String)sanEntry.get(1));
                    }
                }
            }
            if (names.isEmpty())
            {
                // No DNS name present: fall back to the CN of the subject
                // name.
                String sub = cert.getSubjectX500Principal().getName();
                Matcher m = commonNamePattern.matcher(sub);
                // Only the first CN= match is used, and an empty CN value falls through to the
                // empty list.
                if (m.find())
                {
                    String cn = m.group(1);
                    if (!cn.isEmpty())
                    {
                        List<String> cnName = new ArrayList<String>();
                        cnName.add(cn);
                        return cnName;
                    }
                }
            }
            return names;
        }

        public Set<X500Principal> getIssuers()
        {
            return this.issuers;
        }

        public String getAlias()
        {
            return this.publicKeyHolder;
        }

        public AliasUsage getUsage()
        {
            return this.alias;
        }

        public void setUsage(AliasUsage alias)
        {
            this.alias = alias;
        }

        public PrivateKey getPrivateKey()
        {
            return this.privateKey;
        }

        public PublicKey getPublicKey()
        {
            return this.publicKey;
        }

        public X509Certificate[] getCertificateChain()
        {
            return this.certificateChain;
        }

        public String getKeyAlgorithm()
        {
            return this.keyAlgorithm;
        }

        public SignatureScheme getKeyType()
        {
            return this.keyType;
        }

        public List<String> getNames()
        {
            return this.names;
        }

        public CurveType getCurveType()
        {
            return this.curveType;
        }
    }

    /**
     * Maps an alias to its entry. The first registration of an alias wins, so a later key under
     * the same alias is dropped.
     */
    private final Map<String, KeyEntry> keyEntries = new HashMap<String, KeyEntry>();

    /**
     * Index from lookup strings to entries in registration order. A lookup string is either a key
     * algorithm such as RSA, ECDSA or ECDH, or an algorithm plus "_" and the leaf's signature
     * name. selectKey and findAliases look up these same strings, so a type never filed here is
     * never found.
     */
    private final Map<String, List<KeyEntry>> keysByAlgorithm =
        new HashMap<String, List<KeyEntry>>();

    /**
     * Appends entry to the list for algo and creates the list on first use; the append order is
     * the order in which selectKey and findAliases visit entries.
     */
    private void indexEntry(String algo, KeyEntry entry)
    {
        List<KeyEntry> matching = keysByAlgorithm.get(algo);
        if (matching == null)
        {
            matching = new ArrayList<KeyEntry>();
            this.keysByAlgorithm.put(algo, matching);
        }
        matching.add(entry);
    }

    /**
     * Alias used to store the key that the delegate returns for the empty alias.
     */
    private static final String defaultAlias = "default";

    /**
     * Loads each key entry whose key is a PrivateKey and whose chain starts with an
     * X509Certificate, unlocking all of them with the one password; other entries are skipped
     * without notice. A null KeyStore gives an empty manager, and an UnrecoverableKeyException
     * from getKey aborts construction.
     */
    public ProviderKeyManager(KeyStore keyStore, final char[] password,
        ConnectionConfig config) throws KeyStoreException, NoSuchAlgorithmException,
        UnrecoverableKeyException
    {
        if (keyStore == null)
            return;

        for (Enumeration<String> e = keyStore.aliases(); e.hasMoreElements();)
        {
            String alias = e.nextElement();

            if (keyStore.isKeyEntry(alias))
            {
                Key privateKey = keyStore.getKey(alias, password);
                if (privateKey instanceof PrivateKey)
                {
                    Certificate[] chain = keyStore.getCertificateChain(alias);
                    if (chain == null || chain.length == 0
                        || !(chain[0] instanceof X509Certificate))
                    {
                        continue;
                    }
                    // KeyStore returns Certificate[]; copying into an X509Certificate[] is needed
                    // because registerKey and KeyEntry cast the array itself, and that cast fails
                    // for a Certificate[] even when each element is an X509Certificate.
                    if (!(chain instanceof X509Certificate[]))
                    {
                        X509Certificate chain2[] = new X509Certificate[chain.length];
                        System.arraycopy(chain, 0, chain2, 0, chain.length);
                        chain = chain2;
                    }

                    // KeyStore entries carry no side, so they are registered as UNKNOWN and serve
                    // both client and server lookups.
                    registerKey(alias, (PrivateKey)privateKey, (X509Certificate[])chain,
                        config, AliasUsage.UNKNOWN);
                }
            }
        }
    }

    /**
     * Instantiate new key manager from a delegate x509 KeyManager.
     * 
     * @param delegate
     *          A delegate X509KeyManager, that is consulted first for all key
     *          lookups.
     * @param config
     *          ConnectionConfig.
     */
    public ProviderKeyManager(X509KeyManager delegate, ConnectionConfig config)
    {
        // Keeping the delegate makes each X509KeyManager lookup ask it first; the keys copied
        // below serve selectKey and the local fallback.
        this.delegate = delegate;

        // Register the delegate's server and client keys.
        for (int i = 0; i < keyAlgorithms.length; i++)
        {
            // A null issuer list asks the delegate for all aliases of this type. An alias returned
            // more than once, for another type or for the client side, reaches registerKey again
            // and is reset to UNKNOWN.
            String aliases[] = delegate.getServerAliases(keyAlgorithms[i], null);
            if (aliases != null)
            {
                for (int j = 0; j < aliases.length; j++)
                {
                    String alias = aliases[j];
                    X509Certificate[] chain = delegate.getCertificateChain(alias);
                    PrivateKey privateKey = delegate.getPrivateKey(alias);
                    if (chain != null && chain.length > 0 && privateKey != null)
                    {
                        registerKey(alias, privateKey, chain, config, AliasUsage.SERVER);
                    }
                }
            }
            aliases = delegate.getClientAliases(keyAlgorithms[i], null);
            if (aliases != null)
            {
                for (int j = 0; j < aliases.length; j++)
                {
                    String alias = aliases[j];
                    X509Certificate[] chain = delegate.getCertificateChain(alias);
                    PrivateKey privateKey = delegate.getPrivateKey(alias);
                    if (chain != null && chain.length > 0 && privateKey != null)
                    {
                        registerKey(alias, privateKey, chain, config, AliasUsage.CLIENT);
                    }
                }
            }
        }
        // Add the default "single key" if available, using the default alias.
        if (keyEntries.isEmpty())
        {
            // Tried only when no alias produced a key. The key found under the empty alias is
            // stored under defaultAlias, so on this manager it is found by "default", not by "".
            X509Certificate[] chain = delegate.getCertificateChain("");
            PrivateKey privateKey = delegate.getPrivateKey("");
            if (chain != null && chain.length > 0 && privateKey != null)
            {
                registerKey(defaultAlias, privateKey, chain, config, AliasUsage.UNKNOWN);
            }
        }
    }

    /**
     * Registers a key under its alias and indexes it by key algorithm. EC keys
     * are skipped unless the environment checks pass. An alias registered
     * twice gets unspecified usage.
     */
    private void registerKey(String signatureAlgoName, PrivateKey privateKey,
        Certificate[] chain, ConnectionConfig config, AliasUsage usage)
    {
        // On a runtime where JavaEnvironment reports neither isJava15OrLater nor isAndroid, keys
        // whose algorithm begins with EC are dropped before any entry is built.
        if (!JavaEnvironment.isJava15OrLater() && !JavaEnvironment.isAndroid()
            && privateKey.getAlgorithm().startsWith("EC"))
        {
            return;
        }
        // signatureAlgoName holds the alias here. A repeat registration only changes the first
        // entry's usage, and the new key, chain and index entries are discarded.
        KeyEntry existing = keyEntries.get(signatureAlgoName);
        if (existing != null)
        {
            existing.setUsage(AliasUsage.UNKNOWN);
            return;
        }

        // The cast requires chain to be an X509Certificate[] array, which both constructors
        // ensure.
        KeyEntry entry = new KeyEntry(privateKey, (X509Certificate[])chain,
            signatureAlgoName, config, usage);
        this.keyEntries.put(signatureAlgoName, entry);
        String keyAlgo = entry.getKeyAlgorithm();
        // An EC key (sign and agree) is filed under ECDH, under ECDH_ plus the leaf's signature
        // name, and under ECDSA, but not under EC itself; a P-256 key with no KeyUsage extension
        // therefore lands in three lists.
        if (keyAlgo.equals("EC"))
        {
            // Will match both ECDH and ECDSA.
            indexEntry("ECDH", entry);
            indexEntry("ECDH_" + entry.getKeyType().getSigName(), entry);
            indexEntry("ECDSA", entry);
        }
        else
        {
            if (keyAlgo.length() > 0)
            {
                indexEntry(keyAlgo, entry);
            }
            // DH keys and ECDH-only keys are also filed under the algorithm joined to the leaf's
            // signature name, the same form an EC entry gets for ECDH.
            if (keyAlgo.startsWith("Diffie") || keyAlgo.equals("ECDH"))
            {
                String algoAsName = keyAlgo + "_" + entry.getKeyType().getSigName();
                indexEntry(algoAsName, entry);
            }
        }
        if (Debug.isKeyManager())
        {
            Debug.println("*** Found key for alias: " + signatureAlgoName);
            Debug.println(chain);
        }
    }

    /**
     * Picks the first suite, in the caller's order, that has a usable key in keysByAlgorithm, and
     * within a suite the first usable entry in index order. An anonymous suite reached first ends
     * the search with no key unless nonAnonOnly is set. When aliases are given, an entry whose
     * names contain one of them returns at once; otherwise the first usable entry is kept and
     * returned only after both passes. The result is null when nothing fits.
     */
    public SelectedKey selectKey(List<CipherSuite> cipherSuites,
        List<SignatureScheme> hashes,
        List<CurveType> curves, String[] aliases, ProtocolVersion protocolVersion,
        boolean nonAnonOnly, SuiteBMode suiteBMode, Principal[] issuers)
    {
        if (this.keysByAlgorithm == null)
            return null;

        SelectedKey bestSelection = null;
        // TLS 1.2 and later are detected by comparing numeric protocol codes.
        boolean tls12 = protocolVersion.getCode() >= ProtocolVersion.TLS_V1_2.getCode();
        boolean matchWithAlias = aliases != null && aliases.length > 0;

        // Key type filter: before TLS 1.2 the default list, with MD5/RSA allowed by the flag; in
        // TLS 1.2 the peer's hash list, or the strict default list if the peer sent none.
        List<SignatureScheme> kt = defaultKeyTypes(false);
        if (tls12)
        {
            if (hashes == null)
            {
                kt = defaultKeyTypes(true /* strict */);
            }
            else
            {
                kt = hashes;
            }
        }
        // Converting once here lets matchesIssuer compare against the X500Principal sets of the
        // entries; a non-X500 principal is rebuilt from its name.
        if (issuers != null && !(issuers instanceof X500Principal[]))
        {
            issuers = toX500Principals(issuers);
        }

        // Two passes: the second one (retry) accepts all key types.
        boolean retry = false;
        boolean firstRun;
        do
        {
            for (CipherSuite suite : cipherSuites)
            {
                CipherSuite2 evenPrivateSuite = suite.getSuiteInfo();
                CipherSuite2.KeyExchangeType kex = evenPrivateSuite
                    .getKeyExchange();
                // curves is dereferenced here, so callers must pass a list, possibly empty; with
                // no curves, suites with ECDH key exchange are skipped.
                if (kex == CipherSuite2.KeyExchangeType.ECDH && curves.isEmpty())
                {
                    continue;
                }
                // The first anonymous suite reached, in either pass, ends the search even when a
                // bestSelection without alias match is waiting.
                if (suite.isAnonymous())
                {
                    if (nonAnonOnly)
                        continue;
                    return new SelectedKey(suite, null, null);
                }
                // In TLS 1.2, SHA2 suites are only tried in the first pass.
                if (retry && tls12 && suite.isSha2Suite())
                    continue;

                // In TLS 1.2, non-SHA2 suites use the default key types in the
                // first pass and all key types in the second pass.
                List<SignatureScheme> keyTypesForSuite = kt;
                // Example in TLS 1.2 with peer hashes [sha256Rsa]: a SHA-2 suite is checked
                // against that list in pass one and skipped in pass two, while a non-SHA-2 suite
                // is checked against the default list and then against allKeyTypes, never against
                // the peer's list.
                if (tls12 && !suite.isSha2Suite())
                {
                    keyTypesForSuite = retry ? allKeyTypes : defaultKeyTypes(false);
                }

                // The lookup string is the suite's fixed key algorithm when it has one; otherwise
                // it is the key exchange name in TLS 1.2, or the string form of the suite info
                // before that. It must equal a string registerKey filed entries under, or the
                // suite finds no keys.
                List<String> keys;
                if (tls12)
                {
                    // TLS 1.2 looks up keys by key exchange.
                    if (suite.hasFixedKeyAlgorithm())
                    {
                        keys = Arrays.asList(suite.getFixedKeyAlgorithm());
                    }
                    else
                    {
                        keys = Arrays.asList(kex.toString());
                    }
                }
                // TLS 1.0/1.1 need keys for the appropriate key algorithm.
                else
                {
                    if (suite.hasFixedKeyAlgorithm())
                    {
                        keys = Arrays.asList(suite.getFixedKeyAlgorithm());
                    }
                    else
                    {
                        keys = Arrays.asList(evenPrivateSuite.toString());
                    }
                }

                for (String key : keys)
                {
                    List<KeyEntry> interesting = this.keysByAlgorithm.get(key);
                    if (interesting == null || interesting.isEmpty())
                        continue;

                    for (KeyEntry entry : interesting)
                    {
                        if (isUsable(suite, entry, keyTypesForSuite, key, curves, suiteBMode,
                            issuers))
                        {
                            // With aliases, prefer a key whose names match one
                            // of them; without, take the first usable key.
                            if (matchWithAlias)
                            {
                                // maliasity is the first requested alias, in the caller's order,
                                // that appears among the entry's names.
                                String maliasity = firstMatchingAlias(aliases, entry.getNames());
                                if (maliasity != null)
                                {
                                    return new SelectedKey(suite, entry, maliasity);
                                }
                                else if (bestSelection == null)
                                {
                                    // This will survive, if we found no better
                                    // match (sans alias).
                                    bestSelection = new SelectedKey(suite, entry, null);
                                }
                            }
                            else
                            {
                                return new SelectedKey(suite, entry, null);
                            }
                        }
                    }
                }
            }
            // firstRun is true only at the end of the first pass, so the body runs exactly twice
            // unless a return comes first.
            firstRun = !retry;
            kt = allKeyTypes;
            retry = true;
        } while (firstRun);
        return bestSelection;
    }

    /**
     * The curve and Suite B checks apply only to lookup strings beginning with EC, so
     * DiffieHellman and RSA lookups skip them, and a null curves list turns the curve check off.
     * Example under enforced Suite B: a P-384 key with a SHA-384 ECDSA leaf has strictEcdh but not
     * strictEcdsa, so it fails isSuiteB128 suites and passes isSuiteB192 ones.
     */
    private boolean isUsable(CipherSuite suite, KeyEntry entry,
        List<SignatureScheme> kt, String key, List<CurveType> curves, SuiteBMode suiteBMode, Principal[] issuers)
    {
        // A key is usable, if is has been made for the desired signature type,
        // if it matches any of the
        // issuer we are looking for, and in an "E" suite, also if it's curve is
        // allowed. SHA-256 keys have to
        // be limited to P-256, SHA-384 keys to P-384 in Suite B mode.

        if (!kt.contains(entry.getKeyType()))
        {
            return false;
        }
        // An empty, non-null issuer array rejects every key here, unlike findAliases, where an
        // empty array means any issuer.
        if (issuers != null && !matchesIssuer(entry.getIssuers(), issuers))
        {
            return false;
        }

        if (key.startsWith("EC"))
        {
            CurveType curve = entry.getCurveType();
            if (curves != null && !curves.contains(curve))
            {
                return false;
            }
            if (SuiteBPolicy.isEnforced(suiteBMode, suite))
            {
                if (suite.isSuiteB128() && !entry.strictEcdsa)
                {
                    return false;
                }
                if (suite.isSuiteB192() && !entry.strictEcdh)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Uses exact, case-sensitive equality through List.contains and returns null when no alias
     * matches.
     */
    private String firstMatchingAlias(String[] aliases, List<String> connectionNames)
    {
        for (int i = 0; i < aliases.length; i++)
        {
            String alias = aliases[i];
            if (connectionNames.contains(alias))
            {
                return alias;
            }
        }
        return null;
    }

    /**
     * True when any requested issuer is among the issuers of the key's chain; selectKey has
     * already converted the requested issuers to X500Principal.
     */
    private boolean matchesIssuer(Set<X500Principal> keyIssuers, Principal[] issuers)
    {
        for (int i = 0; i < issuers.length; i++)
        {
            if (keyIssuers.contains(issuers[i]))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public X509Certificate[] getCertificateChain(String alias)
    {
        if (alias == null)
            return null;
        KeyEntry entry = this.keyEntries.get(alias);
        if (entry == null)
            return null;
        // Returns a copy of the array, so callers cannot reorder or replace the stored
        // certificates; a null or unknown alias gives null.
        return entry.getCertificateChain().clone();
    }

    @Override
    public PrivateKey getPrivateKey(String alias)
    {
        if (alias == null)
            return null;
        KeyEntry entry = this.keyEntries.get(alias);
        if (entry == null)
            return null;
        // Consults only the local map, never the delegate at call time; the delegate's keys were
        // copied in at construction.
        return entry.getPrivateKey();
    }

    /**
     * Not part of X509KeyManager; returns the key after any DH or EC provider conversion, which
     * need not be the leaf certificate's own key object.
     */
    public PublicKey getPublicKey(String alias)
    {
        if (alias == null)
            return null;
        KeyEntry entry = this.keyEntries.get(alias);
        if (entry == null)
            return null;
        return entry.getPublicKey();
    }

    /**
     * Returns the delegate's answer when it is non-empty. Otherwise it returns the first alias
     * that getClientAliases gives for each key type in order, and that call again asks the
     * delegate before the local index.
     */
    @Override
    public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket)
    {
        if (this.delegate != null)
        {
            String alias = this.delegate.chooseClientAlias(keyType, issuers, socket);
            if (alias != null && alias.length() > 0)
            {
                return alias;
            }
        }
        if (keyType == null)
        {
            return null;
        }
        // Choose the first usable match.
        for (int i = 0; i < keyType.length; i++)
        {
            String[] availableAliases = getClientAliases(keyType[i], issuers);
            if (availableAliases != null && availableAliases.length > 0)
            {
                return availableAliases[0];
            }
        }
        return null;
    }

    /**
     * getServerAliases returns either null or a non-empty array, so index 0 exists whenever the
     * result is not null.
     */
    @Override
    public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        if (this.delegate != null)
        {
            String alias = this.delegate.chooseServerAlias(keyType, issuers, socket);
            if (alias != null && alias.length() > 0)
            {
                return alias;
            }
        }
        if (keyType == null)
        {
            return null;
        }

        String aliases[] = getServerAliases(keyType, issuers);
        if (aliases == null)
            return null;
        return aliases[0];
    }

    @Override
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
        if (this.delegate != null)
        {
            String[] aliases = this.delegate.getClientAliases(keyType, issuers);
            if (aliases != null && aliases.length > 0)
                return aliases;
        }
        return findAliases(keyType, issuers, AliasUsage.CLIENT);
    }

    @Override
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
        if (this.delegate != null)
        {
            String[] aliases = this.delegate.getServerAliases(keyType, issuers);
            if (aliases != null && aliases.length > 0)
                return aliases;
        }
        return findAliases(keyType, issuers, AliasUsage.SERVER);
    }

    /**
     * Collects aliases filed under keyType whose usage is the requested side or UNKNOWN and whose
     * chain holds one of the issuers, or any issuer if none are given. Exact-side entries win, and
     * UNKNOWN ones are returned only when there is no exact match. Example: A(SERVER), B(UNKNOWN)
     * and C(CLIENT) under RSA give [A] for a server query and [C] for a client query; without A,
     * the server query gives [B]. No match returns null, not an empty array.
     */
    private String[] findAliases(String keyType, Principal[] issuers, AliasUsage usage)
    {
        if (keyType == null)
        {
            return null;
        }
        // A null issuer list is treated like an empty one, meaning no issuer filter.
        if (issuers == null)
        {
            issuers = new X500Principal[0];
        }
        else if (!(issuers instanceof X500Principal[]))
        {
            issuers = toX500Principals(issuers);
        }

        // Prefer aliases for the intended usage, then for unspecified usage.
        List<String> restricted = new ArrayList<String>();
        List<String> unspecified = new ArrayList<String>();
        List<KeyEntry> matching = this.keysByAlgorithm.get(keyType);
        if (matching != null)
        {
            for (KeyEntry entry : matching)
            {
                AliasUsage aliasUsage = entry.getUsage();
                if (aliasUsage != usage && aliasUsage != AliasUsage.UNKNOWN)
                {
                    continue;
                }

                boolean anyIssuer = false;
                if (issuers.length > 0)
                {
                    Set<X500Principal> keyIssuers = entry.getIssuers();
                    for (int i = 0; i < issuers.length; i++)
                    {
                        if (keyIssuers.contains(issuers[i]))
                        {
                            anyIssuer = true;
                            break;
                        }
                    }
                }
                else
                {
                    // No issuer specified, all match.
                    anyIssuer = true;
                }
                if (anyIssuer)
                {
                    if (aliasUsage == usage)
                    {
                        restricted.add(entry.getAlias());
                    }
                    else
                    {
                        unspecified.add(entry.getAlias());
                    }
                }
            }
        }

        String[] aliases = null;
        if (!restricted.isEmpty())
        {
            aliases = restricted.toArray(emptyStringArray);
        }
        else if (!unspecified.isEmpty())
        {
            aliases = unspecified.toArray(emptyStringArray);
        }
        return aliases;
    }

    /**
     * Keeps X500Principal instances and rebuilds others from getName; the X500Principal
     * constructor throws IllegalArgumentException for a name it cannot parse, and that exception
     * passes to the caller.
     */
    private X500Principal[] toX500Principals(Principal[] issuers)
    {
        ArrayList<X500Principal> x500Issuers = new ArrayList<X500Principal>(issuers.length);
        for (int i = 0; i < issuers.length; i++)
        {
            Principal principal = issuers[i];
            if (principal instanceof X500Principal)
            {
                x500Issuers.add((X500Principal)principal);
            }
            else
            {
                x500Issuers.add(new X500Principal(principal.getName()));
            }
        }
        return x500Issuers.toArray(new X500Principal[x500Issuers.size()]);
    }

}
