package com.rsa.sslj.tls;

import com.rsa.jsse.SuiteBMode;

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
import java.util.Iterator;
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
 * Internal data model and services of the key manager.
 * 
 * Represents a set of key/chain pairs. The set is used to "match"
 * the certificate to the cipher suite selected during a handshake and to
 * return the private key, public key and certificate chain for that match.
 *
 * The algorithm is as follows:
 * <ul>
 * <li>Scan the offered cipher suite list for the
 * first cipher suite that has a matching key, where the type of public key
 * should match the type specified in the suite.
 * <li>Select the first certificate which chains to a certificate from the list
 * of trusted CAs provided by the peer.
 * <li>Select with preference the first certificate whose subject names
 * contain one of the requested aliases.
 * </ul>
 */

public class AliasKeyManager implements X509KeyManager
{

	/**
	 * Signature algorithms allowed on the first TLS pass when the peer gives no preferred key
	 * types; unlike allKeyTypes, this list has no MD5_RSA.
	 */
	private static final List ecKeyTypes = 
		Arrays.asList(new SignatureAlgorithm[] 
		{ 
			SignatureAlgorithm.SHA1_RSA, 
			SignatureAlgorithm.SHA1_DSA, 
			SignatureAlgorithm.SHA1_ECDSA 
		});
	
	/**
	 * Signature algorithms allowed for protocol versions up to TLS 1.1, and for non level 4 suites
	 * on the first TLS pass.
	 */
	private static final List allKeyTypes = 
		Arrays.asList(new SignatureAlgorithm[] 
		{ 
			SignatureAlgorithm.SHA1_RSA, 
			SignatureAlgorithm.SHA1_DSA, 
			SignatureAlgorithm.SHA1_ECDSA, 
			SignatureAlgorithm.MD5_RSA 
		});
	
	/**
	 * Widest list, used for every suite on the second pass of findMatch.
	 */
	private static final List defaultKeyTypes = 
			Arrays.asList(SignatureAlgorithm.ALL_ALGORITHMS);
	

	/**
	 * Captures the CN value up to the first comma or semicolon, e.g. "CN=server1,OU=Ops" yields
	 * "server1".
	 */
	private static final Pattern commonNamePattern =
				Pattern.compile("CN=([^,;]*)");
	
	
	// map alias to KeyEntries
	private Map entriesByAlias;
	
	// map the key type string to List of KeyEntries 
	private Map entriesByType = new HashMap();
	
	/**
	 * Keys whose RSA modulus or DH prime has at most this many bits count as small; only DH export
	 * suites look at this.
	 */
	private static final int maxSmallKeyBits = 512;
	
	// types used by the KeyManagerFactory methods
	private static final String[] keyTypeNames =
				new String[] { "RSA", "DSA", "ECDSA", "DiffieHellman", "ECDH" };

	/**
	 * Empty array passed to toArray only to fix the result type as String[].
	 */
	private static final String[] noAliases =
				new String[] {};

    /**
     * Constructor taking a KeyStore object.
     *
     * Note that we require the key password here and don't cache it.
     * This is the only time the keys are read.
     *
     * @param ks the KeyStore object.
     * @param keyPassword the password protecting keys in the key store.
     * @exception KeyStoreException internal error in accessing KeyStore
     * @exception NoSuchAlgorithmException internal error creating key entry
     * @exception UnrecoverableKeyException error getting keys from KeyStore
     */

	public AliasKeyManager( KeyStore ks, char[] keyPassword, 
			JsseFipsConfig config )
	throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// Set before the null check so alias lookups on a manager built from a null store return
		// null instead of failing.
		entriesByAlias = new HashMap();
		if( ks == null )
			return;
		
		Enumeration e = ks.aliases();
		while( e.hasMoreElements() )
		{
			String alias = (String)e.nextElement();
			if( ks.isKeyEntry( alias ) )
			{
				// Every key is read with the same password; a key that cannot be recovered with it
				// throws and aborts the whole constructor.
				Key key = ks.getKey( alias, keyPassword );
				if( key instanceof PrivateKey )
				{
					Certificate[] chain = ks.getCertificateChain( alias );

					// Entries without a chain, with an empty chain or with a non X.509 leaf are
					// skipped.
					if( (chain != null) 
						&& (chain.length != 0)
						&& (chain[0] instanceof X509Certificate) )
					{
						// A provider may return a Certificate[] whose runtime type is not
						// X509Certificate[], and the cast in addEntry would then fail. The copy
						// throws ArrayStoreException if any later certificate is not X.509.
						if( ! (chain instanceof X509Certificate[]) )
						{
							X509Certificate[] tmp = 
								new X509Certificate[ chain.length ];
							System.arraycopy( chain, 0, tmp, 0, chain.length );
							chain = tmp;
						}
						
						addEntry(alias, (PrivateKey)key, (X509Certificate[])chain, config);
					}
				} // instanceof PrivateKey
			} // isKeyEntry
		}
	}
	
	

	/**
	 * Constructor taking the keys an X509KeyManager provides.
	 * 
	 * @param keyManager  X509KeyManager (Default key manager) that 
	 *                    provides the X509 Certificate chain and certificate keys.
	 */	
	public AliasKeyManager(X509KeyManager keyManager, JsseFipsConfig config)
	{
		entriesByAlias = new HashMap();

		// collect all keys from the given X509KeyManager
		// and add them to our internal tables.
		for (int keyIdx = 0; keyIdx < keyTypeNames.length; keyIdx ++)
		{
			// An alias returned for several key types is added once per type; entriesByAlias keeps
			// the last entry and entriesByType gets one entry per call.
			String[] aliases = keyManager.getServerAliases(keyTypeNames[keyIdx], null);
			if (aliases == null)
			{
				continue;
			}

			for (int aliasIdx=0; aliasIdx < aliases.length; aliasIdx++)
			{
				String keyAlias = aliases[aliasIdx];
				X509Certificate[] chain = keyManager.getCertificateChain(keyAlias);
				PrivateKey certKey = keyManager.getPrivateKey(keyAlias);
				// Aliases lacking a chain or a private key are skipped.
				if ((chain != null) && (chain.length > 0) && (certKey != null))
				{
					addEntry(keyAlias, certKey, chain, config);
				}
			}
		}
	}



	/**
	 * Registers the entry under its alias, replacing any earlier entry with that alias, and under
	 * its key type. Entries whose key type is empty stay reachable by alias but are never picked
	 * by findMatch or the alias search methods.
	 */
	private void addEntry(String alias, PrivateKey key, 
			Certificate[] chain, JsseFipsConfig config)
	{
		//
		// If ECC is not supported, skip EC keys.
		//
		if ( !EcSupport.isAvailable() && key.getAlgorithm().startsWith("EC") )
		{
			// Without ECC support, EC keys are not stored at all, so alias lookups return null for
			// them.
			return;
		}
		
		// create key entry
		KeyEntry e = new KeyEntry( key, (X509Certificate[])chain, alias, config );
		
		// add by alias
		entriesByAlias.put(alias, e);
		
		// add by key type, unless the key type is unknown
		String keyType = e.getKeyType();
		if (keyType != "")
		{
			List list = (List)entriesByType.get(keyType);
			if (list == null) 
			{
				list = new ArrayList();
				entriesByType.put(keyType, list);
			}

			list.add(e);

			// also add by key type and signature algorithm for DH and ECDH keys
			//
			if (keyType == "DiffieHellman" || keyType == "ECDH")
			{
				// DH and ECDH entries are also listed under the key type joined to the CA
				// signature name, e.g. "ECDH_" followed by that name, so a lookup can require the
				// CA's signature algorithm.
				String keyTypeKey = keyType + "_" + e.getSignatureType().getSignatureName();
				list = (List)entriesByType.get(keyTypeKey);
				if (list == null)
				{
					list = new ArrayList();
					entriesByType.put(keyTypeKey, list);
				}
				list.add(e);
			}
		}

		if (SslDebug.keyManagerTrace)
		{
			SslDebug.log("*** Found key for alias: " + alias);
			SslDebug.log((X509Certificate[])chain);
		}
	}
	
	

    /**
     * Find the algorithm of keys matching a cipher suite.
     *
     * Go through each offered cipher suite in order until
     * we find one we have credentials for. If no match is found,
     * a second pass is made with the default key types.
     * 
     * @return KeySelection of a usable cipher suite and an associated key description,
     * or null if no usable match was found.
     */

	public KeySelection findMatch(List offers,  // the list of CipherSuite offers
								  List preferredKeyTypes,
								  List preferredCurves,					
								  String[] aliases, // aliases to use (subset of key manager aliases)
								  ProtocolVersion version,
								  boolean preferDefaults, // do we skip primary suites
								  SuiteBMode suiteBMode, 
								  Principal[] issuers // CAs list to restrict the cert chain
								  )
	{
		if( entriesByType == null )
			return null;

		// first match for which no requested alias was found
		KeySelection defaultMatch = null;
		
		// versions above TLS 1.1 also match the signature algorithm
		boolean isTls = version.getCode() > ProtocolVersion.TLS_V1_1.getCode();

		boolean aliasesExists = aliases != null && aliases.length > 0;

		// Replaced by defaultKeyTypes once the first pass ends.
		List effectiveKeyTypes;
		if (isTls)
		{
			// in TLS the signature algorithm matters
			if (preferredKeyTypes == null)
				effectiveKeyTypes = ecKeyTypes;
			else
				effectiveKeyTypes = preferredKeyTypes;
		}
		else
		{
			// in SSL we match for the key algorithm like RSA
			effectiveKeyTypes = allKeyTypes;
		}

		// convert the requested issuers to X500 principals
		if ( issuers != null && ! (issuers instanceof X500Principal[]))
		{
			// Converted once, so issuer sets built from certificates compare by X500Principal
			// equality.
			issuers = toX500Principals(issuers);
		}

		// the second pass uses the default key types
		boolean secondPass = false;
		boolean repeat;
		// At most two passes. The second pass widens the allowed signature algorithms and, in TLS,
		// skips level 4 suites already tried.
		do
		{
			for( Iterator it = offers.iterator() ; it.hasNext() ; ) // list of CipherSuite
			{
				CipherSuite suite = (CipherSuite)it.next();
				KeyExchange kx = suite.getKeyExchange();
				KeyExchange.Type kxt = kx.getType();
				
				// skip EC suites if no curves are supported
				if (kxt == KeyExchange.Type.EC && preferredCurves.isEmpty())
				{
					// preferredCurves must not be null here when an EC suite is offered, although
					// isUsable accepts null as "any curve".
					continue;
				}
							
				if( suite.isPrimary() )
				{
					// if we're supposed to skip primary suites, continue to the next suite
					if (preferDefaults)
					{
						continue;
					}
					else
					{ 
						// The first primary suite in offer order wins and carries no key entry;
						// any defaultMatch found for an earlier suite is dropped.
						return new KeySelection( suite, null, null );
					}
				}

				if (isTls 
					&& secondPass 
					&& suite.isProtocolLevel4())
				{
					continue;
				}

				List keyTypes;
				if (isTls && !suite.isProtocolLevel4())
					keyTypes = secondPass ? defaultKeyTypes : allKeyTypes;
				else
					keyTypes = effectiveKeyTypes;

				List entryAlgs;

				// Ephemeral suites look up the certificate by their authentication algorithm;
				// other suites by the key exchange name, which in TLS comes from the exchange
				// type.
				if (isTls)
				{
					// use the cert key type in TLS
					if( suite.isEphemeral() )
					{
						entryAlgs = Arrays.asList(new String[] { suite.getAuthAlgorithm() });
					}
					else
					{
						entryAlgs = Arrays.asList(new String[] { kxt.toString()});
					}
				}
				else
				{
					if( suite.isEphemeral() )
					{
						entryAlgs = Arrays.asList(new String[] { suite.getAuthAlgorithm() });
					}
					else
					{
						entryAlgs = Arrays.asList(new String[] { kx.toString() });
					}
				}
				
				// get the matching entries by the above key type
				for( Iterator it2 = entryAlgs.iterator() ; it2.hasNext() ; )
				{
					String alg = (String)it2.next();
					
					List entries = (List)entriesByType.get(alg);
					if( (entries == null) || entries.isEmpty() )
						continue;

					for( Iterator e = entries.iterator() ; e.hasNext() ; )
					{
						KeyEntry entry = (KeyEntry)e.next();
						if (!isUsable(suite, entry, keyTypes, alg, preferredCurves, suiteBMode, issuers))
						{
							// look for next entry for same key type
							continue;
						}

						// A requested alias match returns at once, across all suites and both
						// passes; otherwise the first usable entry is kept as a fallback. Without
						// requested aliases the first usable entry wins.
						if (aliasesExists)
						{
							String alias = firstAliasIn(aliases, entry.getSubjectNames());
							if (alias != null)
							{
								// a match with a requested alias is better than defaultMatch
								return new KeySelection(suite, entry, alias);
							}

							if (defaultMatch == null)
							{
								defaultMatch = new KeySelection(suite, entry, null);
							}
							// look for next entry for same key type
							continue;
						}
						else
						{
							// if there are no specified aliases, select first available one for the match
							return new KeySelection(suite, entry, null);
						}
					}
				}
			}

			repeat = !secondPass;
			effectiveKeyTypes = defaultKeyTypes;
			secondPass = true;
		}
		while (repeat);
		
		// Null when neither pass found a usable entry.
		return defaultMatch;
	}
	
	/**
	 * Checks, in order: signature algorithm allowed, issuer chain matching the requested CAs, EC
	 * curve, Suite B curve, and DH key size for export suites.
	 */
	private boolean isUsable(CipherSuite suite, 
			KeyEntry entry, List keyTypes, 
			String alg, List preferredCurves,
			SuiteBMode suiteBMode,
			Principal[] issuers)
	{
		if (!keyTypes.contains(entry.getSignatureType()))
		{
			return false;
		}
		
		if (issuers != null && !matchesPrincipals(entry.getIssuers(), issuers))
		{
			// CA list does not contain any CA supported by the key
			return false;
		}
		
		// For ECDSA, check associated curve against supported curves
		//
		if (alg.startsWith("EC"))
		{
			// A null curve list accepts any curve.
			if (preferredCurves != null 
					&& !preferredCurves.contains(entry.getCurve()))
			{
				return false;
			}

			// In Suite B mode, AES128 GCM ECDSA suites need P-256 and AES256 GCM ECDSA suites need
			// P-384; other EC suites have no curve restriction here.
			if (suiteBMode.getValue() != SuiteBMode.NON_SUITEB_MODE.getValue())
			{
				// when suite b mode is set, we need to select matching curve
				// for matching algorithm
				//
				if (CipherSuite.ECDSA_AES128_GCM_SUITES.contains(suite))
				{
					// need P-256 (secp256r1)
					if (entry.getCurve() != EcCurve.P256)
						return false;
				}
				else if (CipherSuite.ECDSA_AES256_GCM_SUITES.contains(suite))
				{
					// need P-384 (secp384r1)
					if (entry.getCurve() != EcCurve.P384)
						return false;
				}
			}
		}
		
		if (alg.startsWith("DiffieHellman"))
		{
			// Export DH suites accept only keys of at most 512 bits.
			if (suite.isExport() && !entry.isSmallKey())
			{
				// skip large DH keys when using export suites
				return false;
			}
		}
		return true;
	}
	

	
	/**
	 * Requested aliases are tried in their given order, so that order decides precedence; matching
	 * is exact and case sensitive.
	 */
	private String firstAliasIn(String[] aliases, List names)
	{
		for( int i = 0 ; i < aliases.length ; i++ )
		{
			String alias = aliases[i];
			if( names.contains(alias) )
				return alias;
		}
		
		return null;
	}
	
	
	
	/**
	 * True if any requested CA issued any certificate in the chain. An empty request array yields
	 * false, so in findMatch an empty issuer list rejects every entry.
	 */
	private boolean matchesPrincipals(Set keyPrincipals,
										Principal[] requestedPrincipals)
	{
		for ( int i=0; i<requestedPrincipals.length; i++)
		{
			if (keyPrincipals.contains(requestedPrincipals[i]))
			{
				return true;
			}
		}

		return false;
	}



	/**
	 * Internal data structure for storing the information 
	 * about a key and its associated certificate chain.
	 */
	private final class KeyEntry 
	{

		private String alias; // alias used in the key store this key resides
		private X509Certificate[] chain; // chain of X509Certificates
		private PublicKey publicKey; // public key of this keypair
		private PrivateKey privateKey; // private key of this keypair
		private String keyType; // key type: RSA, DSA, or "" if unknown
		private SignatureAlgorithm signatureType; // signature algorithm used to sign by CA
		private List subjectNames; // either the CN from the Certificate Subject name, or the SAN DNS Names
		private Set issuers; // issuers of the chain certificates
		private EcCurve curve; // ECDSA or ECDH curve
		private boolean smallKey; // true if size <= maxSmallKeyBits
		private boolean disabled;
	
		public Set getIssuers() 
		{
			return issuers;
		}

    	// private constructor
		private KeyEntry( PrivateKey privateKey,  // key
						  X509Certificate[] chain, // certificate
						  String alias,
						  JsseFipsConfig config)
		{
			// chain[0] is taken as the leaf, so the chain must not be empty.
			this.privateKey = privateKey ;
			this.alias = alias ;
			this.chain = chain ;

			// determine public key
			X509Certificate pubKeyCert = (X509Certificate)chain[0];
			this.publicKey = pubKeyCert.getPublicKey();

			// compute set of principals, used to match CAs list
			issuers = new HashSet ();
			// Issuers of every certificate are collected, so a requested root or intermediate CA
			// both match.
			for( int certIdx = 0 ; certIdx < chain.length ; certIdx++)
			{
				X509Certificate cert = chain[certIdx] ;
				issuers.add(cert.getIssuerX500Principal());
			}

			// determine key type
			keyType = AlgorithmNames.normalize(publicKey.getAlgorithm());

			// DH keys are converted to the standard DH interfaces so checkKeySize can read the
			// prime.
			if (keyType.equals("DiffieHellman"))
			{
				// convert to standard DH keys
				//
				if (!(publicKey instanceof DHPublicKey))
				{
					publicKey = CertificateUtil.convertPublicKey(publicKey,
							"DH", config.jsafeJce);
				}

				if (! (this.privateKey instanceof DHPrivateKey))
				{
					this.privateKey = CertificateUtil.convertPrivateKey(this.privateKey,
							"DH", config.jsafeJce);
				}
			}
			else if (keyType.equals("EC"))
			{
				// determine actual ECDH or ECDSA based on key usage
				//
				configureEcc(config);
			}
			
			// determine the signature algorithm used by the CA

			signatureType = SignatureAlgorithm.forName(
					AlgorithmNames.normalize(pubKeyCert.getSigAlgName()));
			
			subjectNames = collectSubjectNames(pubKeyCert);

			// Lastly, determine if key is at most 512 bits
			smallKey = checkKeySize(publicKey);
		}


		/**
		 * digitalSignature wins over keyAgreement, so a certificate with both bits becomes ECDSA
		 * only. A missing extension or neither bit leaves the key type empty and the key is not
		 * indexed by type.
		 */
		private void configureEcc(JsseFipsConfig config)
		{
			// ECC keys can be for ECDSA or ECDH. Decide this from
			// the key usage extension of the leaf certificate.
			//
			privateKey = ECKeys.convertPrivateKey(privateKey, config.jsafeJce);
			publicKey = ECKeys.convertPublicKey(publicKey, config.jsafeJce);
			// The curve is read from the converted key.
			curve = EcCurve.forKey(publicKey);

			boolean[] keyUsage = chain[0].getKeyUsage();
			if (keyUsage == null)
			{
				if( SslDebug.keyManagerTrace )
				{
					// leaf cert securing ECC keys must have KeyUsage extension.
					// if not, ignore key
					SslDebug.log("Ignoring ECC Certificate that does " +
							"not contain KeyUsage extension: " + chain[0].toString());
				}
				keyType = "";
			}
			else if (CertPathTrustManager.hasKeyUsage(keyUsage, 0)) // digitalSignature
			{
				keyType = "ECDSA";
			}
			else if (CertPathTrustManager.hasKeyUsage(keyUsage, 4)) // keyAgreement
			{
				keyType = "ECDH";
			}
			else
			{
				keyType = "";
				if( SslDebug.keyManagerTrace )
				{
					// neither digitalSignature nor keyAgreement: ignore key
					SslDebug.log("ECC Certificate with unusable KeyUsage extension: " +
							chain[0].toString());
				}
			}
		}

		/**
		 * Only DH and RSA keys can be small; EC and DSA keys always report false. A 512 bit
		 * modulus is small, a 513 bit one is not.
		 */
		private boolean checkKeySize(PublicKey pubKey)
		{
			// DH
			boolean isSmall = false;
			if (pubKey instanceof DHPublicKey)
			{
				DHPublicKey jsafeJcePub = (DHPublicKey)pubKey;
				if (jsafeJcePub.getParams().getP().bitLength() 
													<= maxSmallKeyBits)
				{
					isSmall = true;
				}
			}
			else if (pubKey instanceof RSAPublicKey)
			{	
				RSAPublicKey rsaPub = (RSAPublicKey)pubKey;
				if (rsaPub.getModulus().bitLength() <= maxSmallKeyBits)
				{
					isSmall = true;
				}
			}
			
			return isSmall;
		}

		/**
		 * Only DNS SAN entries are used; the CN is a fallback when there are none. A SAN parse
		 * failure is rethrown unchecked and aborts building the manager.
		 */
		private List collectSubjectNames(X509Certificate cert)
		{
			List names = new ArrayList();
			
			Collection sans;
			try
			{
				sans = cert.getSubjectAlternativeNames();
			}
			catch(CertificateParsingException e)
			{
				throw new RuntimeException(e);
			}

			if (sans != null)
			{
				Iterator it = sans.iterator();
				while (it.hasNext())
				{
					List item = (List)it.next();
					Integer type = (Integer)item.get(0);
					// 2 is GeneralName.dNSName
					if (type.intValue() == 2)
					{
						String name = (String)item.get(1);
						names.add(name);
					}
					// skip other types of SAN names
				}
			}

			if (names.isEmpty())
			{
				// use the common name, if that is the only
				// thing available
				String subjectName = cert.getSubjectX500Principal().getName();

				// Takes the first "CN=" occurrence in the subject string.
				Matcher m = commonNamePattern.matcher(subjectName);
				if (m.find())
				{
					String cn = (String)m.group(1);
					if (cn != "")
					{
						names.add(cn);
					}
				}
			}
			return names;
		}

		public String getAlias()
		{
			return this.alias;
		}
		
		public PrivateKey getPrivateKey()
		{
			return this.privateKey;
		}

		public PublicKey getPublicKey()
		{
			return this.publicKey;
		}

		public X509Certificate[] getChain()
		{
			return chain;
		}

		public String getKeyType()
		{
			return keyType;
		}

		public SignatureAlgorithm getSignatureType()
		{
			return signatureType;
		}

		public List getSubjectNames()
		{
			return subjectNames;
		}
		
		public EcCurve getCurve()
		{
			return this.curve;
		}
		
		public boolean isSmallKey()
		{
			return this.smallKey;
		}
		
		public boolean isDisabled()
		{
			return this.disabled;
		}
	}
	
	
	

    /**
     * KeySelection encapsulates the result of a search for a usable cipher
     * suite and associated key.
     */
	
	public static final class KeySelection
	{
		/**
		 * Entry is null for a primary suite, so every getter that reads the entry throws
		 * NullPointerException there.
		 */
		private CipherSuite suite ;
		private KeyEntry entry ;
		private String alias ;
		
		private KeySelection( CipherSuite suite,
                              KeyEntry entry,
                              String alias )
		{
			this.suite = suite ;
			this.entry = entry ; // entry is null if a primary suite is selected
			
			// the requested alias found in the subject names of the entry, or null
			this.alias = alias ;
		}

		
		public CipherSuite getSuite()
		{
			return this.suite ;
		}
		
		public X509Certificate[] getChain()
		{
			return entry.getChain();
		}
		
		public String getAlias()
		{
			return this.alias ;
		}


		public String getEntryAlias()
		{
			return entry.getAlias();
		}

		
		public PrivateKey getPrivateKey()
		{
			return entry.getPrivateKey();
		}
		
		public PublicKey getPublicKey()
		{
			return entry.getPublicKey();
		}

		public SignatureAlgorithm getKeyType()
		{
			return entry.getSignatureType();
		}
	}
	

    /**
     * Choose a key to use for a server connection.
     *
     * @param keyType the offered key type
     * @param issuers the distinguished names of CAs the client trusts
     * @param socket socket connected to the client
     *
     * @return the alias of the key to use
     */

	public String chooseServerAlias( String keyType,
                                     Principal[] issuers,
                                     Socket socket )
	{
		// Without issuers, returns the first entry registered for the type, in insertion order.
		if( keyType == null )
			return null;
		
		if( (issuers == null) || (issuers.length == 0) )
		{
			// no CAs - just pick one
			List entries = (List)entriesByType.get(keyType);
			if( (entries == null) || entries.isEmpty() )
				return null;
			else
				return ((KeyEntry)entries.get( 0 )).getAlias();
		}
		else
		{	
			String aliases[] = getServerAliases( keyType, issuers );
			if( aliases == null )
				return null;
			// findAliases returns null rather than an empty array, so index 0 exists here.
			return aliases[0];
		}
	}

    /**
     * Choose a key to use for a client connection.
     *
     * @param keyTypes the offered key types
     * @param issuers the distinguished names of CAs the server trusts
     * @param socket socket connected to the server
     *
     * @return the alias of the key to use
     */

	public String chooseClientAlias( String[] keyTypes,
                                     Principal[] issuers,
                                     Socket socket )
	{
		if( keyTypes == null )
			return null;
		
		String[] aliases;
		// Key types are tried in the given order; the first type with any alias wins.
		for( int ix = 0 ; ix < keyTypes.length ; ix++ )
		{
			aliases = getClientAliases( keyTypes[ix], issuers );
			if( aliases != null && aliases.length > 0 )
				return aliases[0];
		}	

		return null;
	}

	
	
    /**
     * Get a list of aliases for client keys of a specified type
     *
     * @param keyType the type of key
     * @param issuers the list of principals of CAs the server trusts
     *
     * @return the list of aliases of the appropriate type, or null for 
     *         no aliases
     */

	public String[] getClientAliases( String keyType,
                                      Principal[] issuers )
	{
		return findAliases( keyType, issuers );
	}
	

	
    /**
     * Get a list of aliases for server keys of a specified type
     *
     * @param keyType the type of key
     * @param issuers the list of principals of CAs the client trusts
     *
     * @return the list of aliases of the appropriate type, or null for 
     *         no aliases
     */
	
	public String[] getServerAliases( String keyType,
                                      Principal[] issuers )
	{
		return findAliases( keyType, issuers );
	}


	
	/**
	 * A null or empty issuer list means no restriction. Returns null instead of an empty array
	 * when nothing matches.
	 */
	private String[] findAliases( String keyType,
                                  Principal[] issuers )
	{
		if( keyType == null )
			return null;
		
		if( issuers == null )
			issuers = new X500Principal[] {};
		
		// if requested issuers are not principals, then convert them
		if( !(issuers instanceof X500Principal[]) )
			issuers = toX500Principals( issuers );

		// iterate all keys for the cert having matching CA
		List aliases = new ArrayList();

		List entries = (List)entriesByType.get(keyType);
		if( entries != null )
		{
			for (Iterator it = entries.iterator() ; it.hasNext() ; )
			{
				KeyEntry e = (KeyEntry) it.next();

				// if CAs list is provided then the CA chain of the key entry
				// must contain a matching CA
				if (issuers.length > 0)
				{
					Set keyIssuers = e.getIssuers();
					boolean found = false;
					for ( int csIdx=0; csIdx<issuers.length; csIdx++ )
					{
						// find a match on both Root or intermediate CAs
						if (keyIssuers.contains(issuers[csIdx]))
						{
							found = true;
							break;
						}
					}

					if (found)
					{
						aliases.add(e.getAlias());
					}
				}
				else
				{
					aliases.add(e.getAlias());
				}
			}
		}

		String aliasArray[] = (String[])aliases.toArray(noAliases);
		
		return (aliasArray.length == 0) ? null : aliasArray;
	}
	
	
	
	/**
	 * Non X.500 principals are rebuilt from getName(); a name that is not a valid distinguished
	 * name makes the X500Principal constructor throw IllegalArgumentException.
	 */
	private X500Principal[] toX500Principals( Principal[] windowsPrincipals )
	{
		List x500Principals = new ArrayList( windowsPrincipals.length );
		for( int ix = 0 ; ix < windowsPrincipals.length ; ix++ )
		{
			Principal p = windowsPrincipals[ix];
			if( p instanceof X500Principal )
				x500Principals.add( (X500Principal)p );
			else
				x500Principals.add( new X500Principal(p.getName()) );
		}
		
		return (X500Principal[])x500Principals.toArray(new X500Principal[x500Principals.size()]);
	}
	

	
    /**
     * Gets a copy of the certificate chain associated with the given alias.
     * 
     * @param alias The alias of the key.
     * 
     * @return The first element of the certificate chain is the certificate 
     * that belongs to the public key. 
     */
	
	public X509Certificate[] getCertificateChain(String alias)
	{
		if (alias == null)
		{
			return null;
		}
		
		KeyEntry entry = (KeyEntry)entriesByAlias.get(alias);
		if (entry == null)
		{
			return null;
		}

		// Returns a copy of the array so callers cannot reorder the stored chain; the certificates
		// themselves are shared.
		return (X509Certificate[])entry.chain.clone();
	}
	
	
	
    /**
     * Returns the key associated with the given alias. 
     * 
     * @param alias The alias associated with the key.
     * 
     * @return The requested key.
     */

	public PrivateKey getPrivateKey(String alias)
	{
		if (alias == null)
		{
			return null;
		}
		
		KeyEntry entry = (KeyEntry)entriesByAlias.get(alias);
		if (entry == null)
		{
			return null;
		}
		
		// For DH and EC keys this is the converted key, not the object read from the store.
		return entry.getPrivateKey();
	}

	
	/**
	 * Get the public key for the given alias.
	 * 
	 * @param alias a String alias of the key
	 * @return PublicKey
	 */
	
	public PublicKey getPublicKey(String alias)
	{
		if (alias == null)
		{
			return null;
		}
		
		KeyEntry entry = (KeyEntry)entriesByAlias.get(alias);
		if (entry == null)
		{
			return null;
		}

		return entry.getPublicKey();
	}
}
