/*
 * Indexes private keys and their X.509 chains, taken from a KeyStore or from another
 * X509KeyManager, and chooses server credentials for a TLS handshake. Each entry becomes a
 * Credential that works out its key type, signature scheme, host names, curve, chain issuers and
 * export and Suite B flags once, at load time. addKey then stores it by alias and under its key
 * type. selectCredential walks the client's cipher suites in two passes over these type lists,
 * filters with isUsable, prefers SNI name matches and returns a Selection. The standard
 * X509KeyManager methods answer alias queries from the same two maps.
 */
package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;
import com.rsa.jsse.engine.util.Debug;
import com.rsa.jsse.engine.util.EccSupport;

import java.math.BigInteger;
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

public class CertKeyManager implements X509KeyManager {

	/**
	 * Result of selectCredential: the chosen cipher suite plus the credential backing it. For an
	 * anonymous suite the credential and alias are null, so only getRequest may be called on such
	 * a Selection.
	 */
	public static final class Selection {

		private CipherSuite3 request;
		private Credential credential;
		/**
		 * The SNI server name that matched one of the credential's host names, or null when none
		 * matched; getKeyAlias gives the keystore alias instead.
		 */
		private String selectedAlias;

		private Selection(CipherSuite3 request, Credential credential, String selectedAlias) {
			this.request = request;
			this.credential = credential;
			this.selectedAlias = selectedAlias;
		}

		public CipherSuite3 getRequest() {
			return request;
		}

		public X509Certificate[] getCertificateChain() {
			return credential.getCertificateChain();
		}

		public String getSelectedAlias() {
			return selectedAlias;
		}

		public String getKeyAlias() {
			return credential.getAlias();
		}

		public PrivateKey getPrivateKey() {
			return credential.getPrivateKey();
		}

		public PublicKey getPublicKey() {
			return credential.getPublicKey();
		}

		public HashAndSignature getAuthType() {
			return credential.getAuthType();
		}

		/**
		 * The TLS 1.2 signature scheme for the server key exchange: the scheme of the selected
		 * certificate, which matched the client's signature_algorithms.
		 */
		public HashAndSignature getSignatureScheme() {
			return credential.getAuthType();
		}

	}

	/**
	 * Per-alias data computed once in the constructor, so that selection only compares precomputed
	 * fields.
	 */
	private final class Credential {

		private String alias;

		private PrivateKey privateKey;
		private PublicKey publicKey;
		private X509Certificate[] certificateChain;

		/**
		 * JSSE KeyType matching the certificate key ("", RSA, DSA, ECDSA, DH, ECDH)
		 */
		private String keyType;

		/**
		 * HashAndSignature scheme for matching against TLS 1.2 certificate_type field
		 */
		private HashAndSignature authType;

		/**
		 * List of all host names (from SAN or common name) in client (or server) certificate.
		 */
		private List<String> hostNames;

		/**
		 * Named curve of an EC key, set by initEcCredential; it stays null for other key types.
		 */
		private NamedCurve curve;

		/**
		 * True when an RSA modulus or DH prime is at most 512 bits; see isExportGradeKey.
		 */
		private boolean exportGrade;

		/**
		 * Issuer names of every certificate in the chain, so a requested authority may match any
		 * level and not just the leaf's issuer.
		 */
		private Set<X500Principal> issuers;

		private boolean suiteBEnabled;
		/**
		 * Set in initEcCredential for a P-256 key in a SHA256_ECDSA-signed certificate (suiteB128)
		 * or a P-384 key in a SHA384_ECDSA-signed one (suiteB192).
		 */
		private boolean suiteB128;
		private boolean suiteB192;

		private Credential(PrivateKey privateKey, X509Certificate[] certificateChain, String alias,
			CryptoContext ctx) {
			this.privateKey = privateKey;
			this.alias = alias;
			this.certificateChain = certificateChain;

			// The leaf at index 0 supplies the public key, signature scheme, key usage and host
			// names. Both constructors drop empty chains before reaching here.
			X509Certificate cert = certificateChain[0];
			publicKey = cert.getPublicKey();

			issuers = new HashSet<X500Principal>();
			for (int i = 0; i < certificateChain.length; i++) {
				issuers.add(certificateChain[i].getIssuerX500Principal());
			}

			String algorithm = AlgorithmNames.normalize(publicKey.getAlgorithm());
			keyType = algorithm;
			String sigAlg = AlgorithmNames.normalize(cert.getSigAlgName());
			// authType comes from the algorithm the certificate was signed with, not from its key,
			// and it is the value isUsable compares against the allowed schemes.
			authType = HashAndSignature.fromAlgorithmName(sigAlg);

			if (algorithm.equals("DiffieHellman")) {

				// convert the keys to DH keys of the configured provider

				if (!(publicKey instanceof DHPublicKey)) {
					publicKey = CertChainUtil.convertKey(publicKey, "DH", ctx.jsafeJce);
				}
				if (!(privateKey instanceof DHPrivateKey)) {
					this.privateKey = CertChainUtil.convertKey(privateKey, "DH", ctx.jsafeJce);
				}
			}
			else if (algorithm.equals("EC")) {
				initEcCredential(ctx);
			}

			// we now use SubjectAlternativeNames, if not present we fall back to the CN
			this.hostNames = collectHostNames(cert);

			this.exportGrade = isExportGradeKey(publicKey);

		}

		/**
		 * Converts the EC keys to the configured provider, records the curve and refines keyType
		 * from the leaf's KeyUsage bits. digitalSignature wins over keyAgreement, so a certificate
		 * with both bits becomes ECDSA. An empty keyType keeps the credential out of the type
		 * index in addKey, so it can then be fetched only by alias.
		 */
		private void initEcCredential(CryptoContext ctx) {

			// if neccessary, convert to the right provider key
			privateKey = ECKeyUtils.convertEcPrivateKeyWithProvider(privateKey, ctx.jsafeJce);
			publicKey = ECKeyUtils.convertEcPublicKeyWithProvider(publicKey, ctx.jsafeJce);
			curve = NamedCurve.fromPublicKey(publicKey);

			boolean[] keyUsage = certificateChain[0].getKeyUsage();

			// certificates without KeyUsage extension are ignored
			if (keyUsage == null) {
				if (Debug.keyManager) {
					Debug
						.println("Ignoring ECC Certificate that does not contain KeyUsage extension: "
							+ certificateChain[0].toString());
				}
				keyType = "";
			}
			else {
				// bit 0: digitalSignature, bit 4: keyAgreement
				if (CertTrustManager.isKeyUsageSet(keyUsage, 0)) {
					keyType = "ECDSA";
					// Suite B flags need both the right curve and a matching signature scheme; for
					// example, a P-256 key under a SHA384_ECDSA signature sets neither flag.
					if (curve == NamedCurve.SECP256R1
						&& authType == HashAndSignature.SHA256_ECDSA) {
						suiteB128 = true;
					}
					else if (curve == NamedCurve.SECP384R1
						&& authType == HashAndSignature.SHA384_ECDSA) {
						suiteB192 = true;
					}
				}
				else if (CertTrustManager.isKeyUsageSet(keyUsage, 4)) {
					keyType = "ECDH";
				}
				else {
					if (Debug.keyManager) {
						Debug.println("ECC Certificate with unusable KeyUsage extension: "
							+ certificateChain[0].toString());
					}
					keyType = "";
				}
			}
		}

		/**
		 * Only DH and RSA keys are measured, by the bit length of the prime or modulus: a 512-bit
		 * RSA modulus counts as export grade and a 1024-bit one does not. Any other key type
		 * returns false.
		 */
		private boolean isExportGradeKey(PublicKey key) {
			final int MAX_EXPORT_KEY_BITS = 512;
			if (key instanceof DHPublicKey) {
				BigInteger bi = ((DHPublicKey) key).getParams().getP();
				if (bi.bitLength() <= MAX_EXPORT_KEY_BITS) {
					return true;
				}
			}
			else if (key instanceof RSAPublicKey) {
				BigInteger bi = ((RSAPublicKey) key).getModulus();
				if (bi.bitLength() <= MAX_EXPORT_KEY_BITS) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Collects the dNSName entries of subjectAltName, and falls back to the first CN in the
		 * subject only when there are none. A parse error in the extension is rethrown unchecked,
		 * which aborts building the credential and so the whole manager constructor.
		 */
		private List<String> collectHostNames(X509Certificate cert) {
			List<String> hosts = new ArrayList<String>();
			Collection<List<?>> col;
			try {
				col = cert.getSubjectAlternativeNames();
			}
			catch (CertificateParsingException e) {
				throw new RuntimeException(e);
			}

			// col is null if not present
			if (col != null) {
				for (List<?> list : col) {
					int type = (Integer) list.get(0);
					// 2 means dNSName
					if (type == 2) {
						String name = (String) list.get(1);
						hosts.add(name);
					}
				}
			}

			if (hosts.isEmpty()) {
				String principal = cert.getSubjectX500Principal().getName();
				Matcher m = commonNamePattern.matcher(principal);
				if (m.find()) {
					String cn = m.group(1);
					if (cn != "") {
						hosts = new ArrayList<String>();
						hosts.add(cn);
					}
				}
			}
			return hosts;
		}

		// package visibility only

		Set<X500Principal> getIssuers() {
			return issuers;
		}

		String getAlias() {
			return alias;
		}

		PrivateKey getPrivateKey() {
			return privateKey;
		}

		PublicKey getPublicKey() {
			return publicKey;
		}

		X509Certificate[] getCertificateChain() {
			return certificateChain;
		}

		String getKeyType() {
			return keyType;
		}

		HashAndSignature getAuthType() {
			return authType;
		}

		List getHostNames() {
			return hostNames;
		}

		NamedCurve getCurve() {
			return curve;
		}

		boolean isExportGrade() {
			return exportGrade;
		}

		boolean isSuiteBEnabled() {
			return suiteBEnabled;
		}

		boolean isSuiteB128() {
			return suiteB128;
		}

		boolean isSuiteB192() {
			return suiteB192;
		}

	}

	/**
	 * Schemes accepted under TLS 1.2 when the client sends no signature_algorithms list.
	 */
	private static final List<HashAndSignature> defaultSuiteTypes = Arrays
		.asList(new HashAndSignature[] { HashAndSignature.SHA1_RSA, HashAndSignature.SHA1_DSA,
			HashAndSignature.SHA1_ECDSA });

	/**
	 * Schemes used for every suite below TLS 1.2, and in TLS 1.2 for suites outside tier 4 in the
	 * first pass; it adds MD5_RSA_SCHEME to the three SHA-1 defaults.
	 */
	private static final List<HashAndSignature> suiteBSuiteTypes = Arrays
		.asList(new HashAndSignature[] { HashAndSignature.SHA1_RSA, HashAndSignature.SHA1_DSA,
			HashAndSignature.SHA1_ECDSA, HashAndSignature.MD5_RSA_SCHEME });

	/**
	 * Every known scheme, used in the second (demotion) pass so that any certificate signature is
	 * accepted there.
	 */
	private static final List<HashAndSignature> dheSuiteTypes = Arrays
		.asList(HashAndSignature.ALL_SCHEMES);

	private List<Credential> candidates;

	/**
	 * Maps each alias to its credential for the X509KeyManager lookups; a later entry with the
	 * same alias replaces the earlier one.
	 */
	private Map<String, Credential> aliasCredentials = new HashMap<String, Credential>();

	/**
	 * Maps a key type name (RSA, DSA, ECDSA, ECDH, DiffieHellman, or the DH types joined with a
	 * signature name) to credentials in load order. Selection and alias searches take the first
	 * fitting entry, so this order decides ties.
	 */
	private Map<String, List<Credential>> credentialsByType = new HashMap<String, List<Credential>>();

	// currently not used....
	private Map<String, List<Credential>> credentialsByHost = new HashMap<String, List<Credential>>();

	private Map<SuiteBMode.SecurityLevel, List<Credential>> credentialsByLevel = new HashMap<SuiteBMode.SecurityLevel, List<Credential>>();

	private static final Pattern commonNamePattern = Pattern.compile("CN=([^,;]*)");

	/**
	 * Loads each key entry whose recovered key is a PrivateKey and whose chain starts with an
	 * X509Certificate; other entries are skipped silently. A null keystore yields a manager with
	 * no credentials, and a wrong password surfaces as UnrecoverableKeyException from
	 * KeyStore.getKey.
	 */
	public CertKeyManager(KeyStore ks, char[] password, CryptoContext cryptoContext)
		throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {

		credentialsByType = new HashMap<String, List<Credential>>();
		aliasCredentials = new HashMap<String, Credential>();

		if (ks == null) {
			return;
		}

		Key key;

		for (Enumeration en = ks.aliases(); en.hasMoreElements();) {
			String alias = (String) en.nextElement();

			if (ks.isKeyEntry(alias)) {

				key = ks.getKey(alias, password);
				if (!(key instanceof PrivateKey)) {
					continue;
				}
				Certificate[] certificateChain = ks.getCertificateChain(alias);

				if (certificateChain == null || certificateChain.length == 0) {
					continue;
				}
				if (!(certificateChain[0] instanceof X509Certificate)) {
					continue;
				}
				// addKey casts the array to X509Certificate[], so a Certificate[] holding X.509
				// elements is first copied into an array of that runtime type.
				if (!(certificateChain instanceof X509Certificate[])) {
					// convert array from Certificate[] to X509Certificate[]
					X509Certificate[] temp = new X509Certificate[certificateChain.length];
					System.arraycopy(certificateChain, 0, temp, 0, certificateChain.length);
					certificateChain = temp;
				}
				addKey(alias, (PrivateKey) key, certificateChain, cryptoContext);
			}
		}

	}

	/**
	 * Copies credentials from another key manager by asking it for server aliases of each name in
	 * keyTypeNames, with no issuer filter. An alias listed under several types goes through addKey
	 * once per listing. Aliases with no chain or no private key are skipped.
	 */
	public CertKeyManager(X509KeyManager km, CryptoContext cryptoContext) {

		credentialsByType = new HashMap<String, List<Credential>>();
		aliasCredentials = new HashMap<String, Credential>();

		for (int i = 0; i < keyTypeNames.length; i++) {
			String[] aliases = km.getServerAliases(keyTypeNames[i], null);
			if (aliases != null) {
				for (int j = 0; j < aliases.length; j++) {
					String alias = aliases[j];
					X509Certificate[] certificates = km.getCertificateChain(alias);
					PrivateKey privateKey = km.getPrivateKey(alias);
					if (certificates != null && certificates.length > 0 && privateKey != null) {
						addKey(alias, privateKey, certificates, cryptoContext);
					}
				}
			}
		}
	}

	/**
	 * Builds the Credential and indexes it. When ECC support is absent, EC keys are dropped before
	 * construction, so they are neither converted nor stored.
	 */
	private void addKey(String alias, PrivateKey privateKey, Certificate[] certificateChain,
		CryptoContext cryptoContext) {

		// EC keys are skipped when EC support is not available

		if (!EccSupport.isEccSupported() && privateKey.getAlgorithm().startsWith("EC")) {
			return;
		}

		Credential c = new Credential(privateKey, (X509Certificate[]) certificateChain, alias,
			cryptoContext);

		// Stored by alias even when keyType is empty, so getPrivateKey and getCertificateChain
		// still find the credential.
		aliasCredentials.put(alias, c);

		String keyType = c.getKeyType();

		if (keyType != "") {
			List<Credential> list = credentialsByType.get(keyType);
			if (list == null) {
				list = new ArrayList<Credential>();
				credentialsByType.put(keyType, list);
			}
			list.add(c);

			// DiffieHellman and ECDH keys are also registered
			// under the key type joined with the signature name
			if (keyType == "DiffieHellman" || keyType == "ECDH") {
				String dhType = keyType + "_" + c.getAuthType().getSignatureName();
				list = credentialsByType.get(dhType);
				if (list == null) {
					list = new ArrayList();
					credentialsByType.put(dhType, list);
				}
				list.add(c);
			}

		}
		if (Debug.keyManager) {
			Debug.println("*** Found key for alias: " + alias);
			Debug.println(certificateChain);
		}
	}

	/**
	 * Server side cipher suite and credential selection.
	 * 
	 * Returns the first possible match; if SNI server names are given, a credential whose host
	 * names contain one of them is preferred.
	 */
	public Selection selectCredential(List<CipherSuite3> requested, List keyTypes,
		List<NamedCurve> eccCurvesInExtension, String[] sniServerNames, ProtocolVersion version,
		boolean dheDemoted, SuiteBMode suiteBMode, Principal[] authorities) {

		if (credentialsByType == null) {
			return null;
		}

		Selection sel = null;

		/*
		 * PRECONDITION
		 * 
		 * TLS 1.2 may use the signature types sent by the client, older versions use a fixed list.
		 */
		final boolean tls12Enabled = version.getCode() >= ProtocolVersion.TLS_1_2.getCode();

		// With SNI names, a usable credential whose host names match none of them is only
		// remembered in sel as a fallback. The search then goes on for a credential whose host
		// names include a requested name.
		final boolean hasSniNames = sniServerNames != null && sniServerNames.length > 0;

		List<HashAndSignature> defaultKeyTypes;

		// For TLS 1.2 the client's signature_algorithms list (keyTypes) is used when present;
		// older versions use the fixed suiteBSuiteTypes list.
		if (tls12Enabled) {
			defaultKeyTypes = keyTypes != null ? keyTypes : defaultSuiteTypes;
		}
		else {
			defaultKeyTypes = suiteBSuiteTypes;
		}

		/*
		 * PASS 1
		 * 
		 * try the cipher suites from the client's list with the default signature types
		 * 
		 * PASS 2
		 * 
		 * fallback to suites in demotion tier
		 */

		boolean demotionMode = false;

		// Authorities are turned into X500Principal once, because the Credential issuer sets hold
		// X500Principal and issuerMatches looks them up with equals.
		if (authorities != null) {
			if (!( authorities instanceof X500Principal[])) {
				authorities = toX500Principals(authorities);
			}
		}

		// The loop runs exactly twice. demotionMode is false in the first pass, is flipped to true
		// and the loop repeats, then it is flipped back to false, which ends the loop. A non-SNI
		// match returns at once, so the second pass, which accepts all schemes, runs only when the
		// first pass returned nothing.
		do {
			List<HashAndSignature> suiteTypes;

			if (!demotionMode) {
				// first pass uses the default types
				suiteTypes = defaultKeyTypes;
			}
			else {
				suiteTypes = dheSuiteTypes;
			}

			for (CipherSuite3 requestSuite : requested) {

				CipherSuite2 kex = requestSuite.getKeyExchange();
				CipherSuite2.KeyExchangeType kexType = kex.getType();

				// EC suites need a curve offered by the client
				if (kexType == CipherSuite2.KeyExchangeType.ECDH) {
					if (eccCurvesInExtension.isEmpty()) {
						continue;
					}
				}

				// An anonymous suite ends the search at once, before any credential is looked at,
				// unless dheDemoted makes both passes skip it.
				if (requestSuite.isAnonymous()) {
					if (dheDemoted) {
						continue;
					}
					else {
						// anonymous suites need no credential
						return new Selection(requestSuite, null, null);
					}
				}

				// in demotion mode skip tier 4 suites
				if (tls12Enabled && demotionMode) {
					if (requestSuite.isInTier4()) {
						continue;
					}
				}

				List<HashAndSignature> authTypes;

				// In TLS 1.2 the first pass limits suites outside tier 4 to suiteBSuiteTypes and
				// lets tier 4 suites use the client's list. The demotion pass uses all schemes but
				// has already dropped tier 4 suites.
				if (tls12Enabled) {
					if (requestSuite.isInTier4() || demotionMode) {
						authTypes = suiteTypes;
					}
					else {
						authTypes = suiteBSuiteTypes;
					}
				}
				else {
					authTypes = suiteTypes;
				}

				// for ephemeral keyexchanges we use the auth algorithm

				List<String> keyAlgos;

				// Each suite yields one lookup key. For ephemeral exchanges it is the
				// authentication algorithm, because the certificate only signs. Otherwise it is
				// the key exchange itself: TLS 1.2 uses the name of the exchange type, older
				// versions the exchange's own string.
				if (tls12Enabled) {
					if (requestSuite.isEphemeral()) {
						keyAlgos = Arrays.asList(new String[] { requestSuite.getAuthentication() });
					}
					else {
						keyAlgos = Arrays.asList(new String[] { kexType.toString() });
					}
				}
				else {
					if (requestSuite.isEphemeral()) {
						keyAlgos = Arrays.asList(new String[] { requestSuite.getAuthentication() });
					}
					else {
						keyAlgos = Arrays.asList(new String[] { kex.toString() });
					}
				}

				for (String keyAlgoName : keyAlgos) {
					List<Credential> list = credentialsByType.get(keyAlgoName);
					if (list == null || list.isEmpty()) {
						continue;
					}

					for (Credential c : list) {
						// first match can be used

						if (isUsable(requestSuite, c, authTypes, keyAlgoName, eccCurvesInExtension,
							suiteBMode, authorities)) {

							// A credential matching an SNI name is returned at once; otherwise
							// only the first usable credential across both passes is kept in sel.
							if (hasSniNames) {
								String snimatch = firstMatchingAlias(sniServerNames,
									c.getHostNames());
								if (snimatch != null) {
									return new Selection(requestSuite, c, snimatch);
								}
								else {
									if (sel == null) {
										sel = new Selection(requestSuite, c, null);
									}
								}
							}
							else {
								return new Selection(requestSuite, c, null);
							}
						}
					}
				}
			}

			demotionMode = !demotionMode;
		} while (demotionMode);

		// Null when no suite could be served; otherwise the first usable credential that lacked an
		// SNI match.
		return sel;
	}

	/**
	 * Applies the filters in order. The credential's scheme must be in authTypes and, when
	 * authorities are given, an issuer in its chain must be among them. EC lookup keys then get
	 * the curve and Suite B checks, and DiffieHellman export suites get the key-size check. A null
	 * curve list skips the curve test.
	 */
	private boolean isUsable(CipherSuite3 requestSuite, Credential c,
		List<HashAndSignature> authTypes, String keyAlgoName, List<NamedCurve> eccCurvesInExtension,
		SuiteBMode suiteBMode, Principal[] authorities) {

		if (!authTypes.contains(c.getAuthType())) {
			return false;
		}

		if (authorities != null) {
			if (!issuerMatches(c.getIssuers(), authorities)) {
				return false;
			}
		}

		if (keyAlgoName.startsWith("EC")) {

			NamedCurve curve = c.getCurve();

			if (eccCurvesInExtension != null) {
				if (!eccCurvesInExtension.contains(curve)) {
					return false;
				}
			}

			// When Suite B is enforced, a suite that prefers the 128- or 192-bit level needs a
			// credential with the matching flag from initEcCredential.
			if (SuiteBSupport.isSuiteBEnforced(suiteBMode, requestSuite)) {
				if (requestSuite.isSuiteB128Preferred() && !c.suiteB128) {
					return false;
				}
				if (requestSuite.isSuiteB192Preferred() && !c.suiteB192) {
					return false;
				}
			}
		}
		else {
			// export suites with DiffieHellman need an export grade key
			if (requestSuite.isExport() && keyAlgoName.startsWith("DiffieHellman")) {
				if (!c.exportGrade) {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Checks the names in the client's order and returns the first one found in the credential's
	 * host list, using exact, case-sensitive string equality.
	 */
	private String firstMatchingAlias(String[] sniServerNames, List<String> hostNames) {
		for (int i = 0; i < sniServerNames.length; i++) {
			String sni = sniServerNames[i];
			if (hostNames.contains(sni)) {
				// take the first match
				return sni;
			}
		}
		return null;
	}

	/**
	 * True if any requested authority is an issuer anywhere in the credential's chain; an empty
	 * authorities array yields false.
	 */
	private boolean issuerMatches(Set<X500Principal> issuers, Principal[] authorities) {
		for (int i = 0; i < authorities.length; i++) {
			if (issuers.contains(authorities[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Type names queried from a wrapped X509KeyManager in the second constructor.
	 */
	private final static String[] keyTypeNames = new String[] { "RSA", "DSA", "ECDSA",
		"DiffieHellman", "ECDH"

	};

	// from here JSSE X509KeyManager

	public X509Certificate[] getCertificateChain(String alias) {
		if (alias == null) {
			return null;
		}
		Credential c = aliasCredentials.get(alias);
		if (c == null) {
			return null;
		}
		// Returns a copy of the array, so callers cannot reorder or replace the stored chain
		// entries.
		return c.getCertificateChain().clone();
	}

	public PrivateKey getPrivateKey(String alias) {
		if (alias == null) {
			return null;
		}
		Credential c = aliasCredentials.get(alias);
		if (c == null) {
			return null;
		}
		return c.getPrivateKey();
	}

	public PublicKey getPublicKey(String alias) {
		if (alias == null) {
			return null;
		}
		Credential c = aliasCredentials.get(alias);
		if (c == null) {
			return null;
		}
		return c.getPublicKey();
	}

	// aliases are returned in the order in which they were found

	public String chooseClientAlias(String[] keyAlgosJSSE, Principal[] issuers, Socket socket) {

		// keyAlgos contains DiffieHellman or ECDH as well

		if (keyAlgosJSSE == null) {
			return null;
		}

		// Key types are tried in the caller's order; the first alias of the first type with any
		// match is chosen, and the socket is not consulted.
		for (int i = 0; i < keyAlgosJSSE.length; i++) {
			String[] aliases = getClientAliases(keyAlgosJSSE[i], issuers);
			if (aliases != null && aliases.length > 0) {
				return aliases[0];
			}
		}
		return null;
	}

	public String chooseServerAlias(String keyAlgoJSSE, Principal[] issuers, Socket socket) {

		// keyAlgos contains DiffieHellman or ECDH as well

		if (keyAlgoJSSE == null) {
			return null;
		}

		// Without issuers, the first credential loaded for the type is chosen. With issuers,
		// findAliases filters by chain issuers and returns null rather than an empty array when
		// nothing matches, which the null check relies on.
		if (issuers == null || issuers.length == 0) {
			List<Credential> list = credentialsByType.get(keyAlgoJSSE);
			if (list == null || list.isEmpty()) {
				return null;
			}
			else
				return list.get(0).getAlias();
		}
		else {
			String[] aliases = getServerAliases(keyAlgoJSSE, issuers);
			return aliases != null ? aliases[0] : null;
		}
	}

	public String[] getClientAliases(String keyAlgoJSSE, Principal[] issuers) {
		return findAliases(keyAlgoJSSE, issuers);

	}

	public String[] getServerAliases(String keyAlgoJSSE, Principal[] issuers) {
		return findAliases(keyAlgoJSSE, issuers);

	}

	private static final String[] NO_ALIASES = new String[0];

	/**
	 * Lists the aliases indexed under the type whose chain has any requested issuer; a null or
	 * empty issuer array accepts every credential. Results keep load order, and when none are
	 * found the result is null.
	 */
	private String[] findAliases(String keyAlgoJSSE, Principal[] issuers) {
		if (keyAlgoJSSE == null) {
			return null;
		}
		if (issuers == null) {
			issuers = new X500Principal[0];
		}

		if (!(issuers instanceof X500Principal[])) {
			issuers = toX500Principals(issuers);
		}

		List<String> aliases = new ArrayList<String>();
		List<Credential> list = credentialsByType.get(keyAlgoJSSE);

		if (list != null) {
			for (Credential c : list) {
				if (issuers.length > 0) {
					Set<X500Principal> cissuers = c.getIssuers();
					for (int i = 0; i < issuers.length; i++) {
						if (cissuers.contains(issuers[i])) {
							aliases.add(c.getAlias());
							break;
						}
					}
				}
				else {
					aliases.add(c.getAlias());
				}
			}
		}
		String[] sa = aliases.toArray(NO_ALIASES);
		return sa.length == 0 ? null : sa;
	}

	/**
	 * Keeps X500Principal entries as they are and rebuilds the others from getName(), which the
	 * X500Principal constructor parses as a distinguished name; a name it cannot parse raises
	 * IllegalArgumentException.
	 */
	private X500Principal[] toX500Principals(Principal[] issuers) {
		ArrayList<X500Principal> x500Principals = new ArrayList<X500Principal>(issuers.length);
		for (int i = 0; i < issuers.length; i++) {
			Principal p = issuers[i];
			if (p instanceof X500Principal) {
				x500Principals.add((X500Principal) p);
			}
			else {
				x500Principals.add(new X500Principal(p.getName()));
			}
		}
		return x500Principals.toArray(new X500Principal[x500Principals.size()]);
	}

}
