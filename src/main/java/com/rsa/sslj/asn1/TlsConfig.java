package com.rsa.sslj.asn1;

import java.security.Security;

/**
 * Internal configuration read from security properties.
 */
public class TlsConfig
{
	private static final String SERVER_TRUNCATED_HMAC_PROP =
		"com.rsa.sslj.tlsextensions.server.truncatedhmac";

	private static final String SERVER_SNI_PROP =
		"com.rsa.sslj.tlsextensions.server.servernameindication";
		
	private static final String LEGACY_SERVER_TRUNCATED_HMAC_PROP =
		"com.rsa.ssl.tlsextensions.server.truncatedhmac";

	private static final String LEGACY_SERVER_SNI_PROP =
		"com.rsa.ssl.tlsextensions.server.servernameindication";

	private static final String SERVER_WATERMARK_PROP = "com.rsa.ssl.server.watermark";

	private static final String SERVER_EXTENDED_RANDOM_LIMIT_PROP =
		"com.rsa.ssl.tlsextensions.server.extendedrandom.maxlimit";
	
	private static final String DHE_KEYSIZE_LIMIT_PROP =
    	"com.rsa.ssl.server.keyexchange.dhe.keysize.limit";

	private static final boolean serverWatermark = isPropertyNotDisabled(SERVER_WATERMARK_PROP);

	private static final boolean serverTruncatedHmac =
		isEnabledWithFallback(SERVER_TRUNCATED_HMAC_PROP, LEGACY_SERVER_TRUNCATED_HMAC_PROP);

	private static final boolean serverServerNameIndication =
		isNotDisabledWithFallback(SERVER_SNI_PROP, LEGACY_SERVER_SNI_PROP);

	private static final boolean serverExtendedRandomEnabled = false;

	private static final boolean clientExtendedRandomEnabled = false;

	private static final boolean serverExtendedRandomRequired = false;

	private static final int minDheKeySize = 1024;

	private static final int extendedRandomMaxLimit = 
		isPropertyNotDisabled(SERVER_EXTENDED_RANDOM_LIMIT_PROP) ? 48 : 0;
	
	private static final boolean dheKeySize1024;
	static 
	{
		String dheProp = Security.getProperty(DHE_KEYSIZE_LIMIT_PROP);
		dheKeySize1024 = dheProp != null && dheProp.equals("1024"); // false unless set to 1024
	}
    	
	private static final String CLIENT_SNI_PROP =
		"com.rsa.sslj.tlsextensions.client.servernameindication";

	private static final String CLIENT_TRUNCATED_HMAC_PROP =
		"com.rsa.sslj.tlsextensions.client.truncatedhmac";

	private static final String CLIENT_MAX_FRAGMENT_PROP =
		"com.rsa.sslj.tlsextensions.client.maxfragmentlength.length";

	private static final String LEGACY_CLIENT_SNI_PROP =
		"com.rsa.ssl.tlsextensions.client.servernameindication";

	private static final String LEGACY_CLIENT_TRUNCATED_HMAC_PROP =
		"com.rsa.ssl.tlsextensions.client.truncatedhmac";

	private static final String LEGACY_CLIENT_MAX_FRAGMENT_PROP =
		"com.rsa.ssl.tlsextensions.client.maxfragmentlength.length";

	private static final String CLIENT_WATERMARK_PROP = "com.rsa.ssl.client.watermark";

	private static final boolean clientWatermark = isPropertyNotDisabled(CLIENT_WATERMARK_PROP);

	
	private static final boolean clientServerNameIndication =
		isNotDisabledWithFallback(CLIENT_SNI_PROP, LEGACY_CLIENT_SNI_PROP);

	private static final boolean clientTruncatedHmac =
		isEnabledWithFallback(CLIENT_TRUNCATED_HMAC_PROP, LEGACY_CLIENT_TRUNCATED_HMAC_PROP);

	private static final int maxFragmentLength = parseMaxFragmentLength();

	private static final boolean serverMaxFragmentEnabled = false;
	private static final boolean clientMaxFragmentEnabled = false;

	private static final String LAYERED_SOCKET_USE_AVAILABLE_PROP =
		"com.rsa.ssl.compatibility.layeredsocket.useavailable";

	private static final boolean layeredSocketUseAvailable =
		isPropertyEnabled( LAYERED_SOCKET_USE_AVAILABLE_PROP );

	private static final String SERVER_RENEGOTIATION_PROP =
		"com.rsa.ssl.server.compatibility.securerenegotiation";

	private static final boolean serverSecureRenegotiation =
		isPropertyNotDisabled( SERVER_RENEGOTIATION_PROP );

	private static final String SERVER_RENEGOTIATION_REQUIRE_PEER_PROP =
		"com.rsa.ssl.server.compatibility.securerenegotiation.requireupdatedpeer";

	private static final boolean serverRequireUpdatedPeer =
		isPropertyEnabled( SERVER_RENEGOTIATION_REQUIRE_PEER_PROP );

	private static final String CLIENT_RENEGOTIATION_REQUIRE_PEER_PROP =
		"com.rsa.ssl.client.compatibility.securerenegotiation.requireupdatedpeer";

	private static final boolean clientRequireUpdatedPeer =
		isPropertyEnabled( CLIENT_RENEGOTIATION_REQUIRE_PEER_PROP );


	private static boolean isPropertyEnabled(String propName)
	{
		return isValueEnabled( Security.getProperty( propName ) );
	}

	private static boolean isPropertyNotDisabled(String propName)
	{
		return isValueNotDisabled( Security.getProperty( propName ) );
	}

	private static boolean isEnabledWithFallback(
		String currentName,
		String legacyName)
	{
		return isValueEnabled( getPropertyWithFallback( currentName, legacyName ) );
	}

	private static boolean isNotDisabledWithFallback(
		String currentName,
		String legacyName)
	{
		return isValueNotDisabled( getPropertyWithFallback( currentName, legacyName ) );
	}

	private static boolean isValueEnabled(String propValue)
	{
		return (propValue != null) && propValue.equalsIgnoreCase( "enabled" );
	}

	private static boolean isValueNotDisabled(String propValue)
	{
		return (propValue == null) || !propValue.equalsIgnoreCase( "disabled" );
	}

	private static String getPropertyWithFallback(String currentName, String legacyName)
	{
		final String legacyValue = Security.getProperty(legacyName);
		if (legacyValue != null)
		{
			return legacyValue;
		}

		return Security.getProperty(currentName);
	}

	
	
	/**
	 * Parse legacy and new Max Fragment configuration properties.
	 * @return 	0 for not set, 
	 * 			-1 for malformed (indicates illegal value), 
	 * 			1 for 512, 2 for 1024, 3 for 2048, and 4 for 4096.
	 */
	private static int parseMaxFragmentLength()
	{
		final String propValue = getPropertyWithFallback( CLIENT_MAX_FRAGMENT_PROP, LEGACY_CLIENT_MAX_FRAGMENT_PROP );

		if (propValue == null)
		{
			return 0;
		}

		try
		{
			switch( Integer.parseInt(propValue) )
			{
				case 512:
					return 1;

				case 1024:
					return 2;

				case 2048:
					return 3;

				case 4096:
					return 4;

				default:
					return -1;
			}
		}
		catch (NumberFormatException ignored)
		{
			return -1;
		}
	}


	/**
	 * Allow setting a server watermark to be sent by JSSE
	 * @return True unless disabled
	 */
	public static boolean isServerWatermark()
	{
		return serverWatermark;
	}
	
	
	/**
	 * Determine whether to allow server side truncated hmac to be used
	 * @return True if is set
	 */
	public static boolean isServerTruncatedHmac()
	{
		return serverTruncatedHmac;
	}

	
	/**
	 * Determine whether to allow server to support server name indication 
	 * @return True unless disabled
	 */
	public static boolean isServerServerNameIndication()
	{
		return serverServerNameIndication;
	}


	public static boolean isServerExtendedRandomEnabled()
	{
		return serverExtendedRandomEnabled;
	}

	
	public static boolean isClientExtendedRandomEnabled()
	{
		return clientExtendedRandomEnabled;
	}


	public static int getExtendedRandomMaxLimit()
	{
		return extendedRandomMaxLimit;
	}
	
	
	public static boolean isDheKeySize1024()
	{
		return dheKeySize1024;
	}


	public static boolean isServerExtendedRandomRequired()
	{
		return serverExtendedRandomRequired;
	}


	/**
	 * The smallest DH prime, in bits, a client accepts in a server's ephemeral DH key.
	 */
	public static int getMinDheKeySize()
	{
		return minDheKeySize;
	}

	/**
	 * Allow setting a client watermark to be sent by JSSE
	 * @return True unless disabled
	 */
	public static boolean isClientWatermark()
	{
		return clientWatermark;
	}


	/**
	 * Determine whether to allow client side truncated hmac to be used
	 * @return True if is set
	 */
	public static boolean isClientTruncatedHmac()
	{
		return clientTruncatedHmac;
	}
	
	
	/**
	 * Determine whether to allow client to send server name indication 
	 * @return True unless disabled
	 */
	public static boolean isClientServerNameIndication()
	{
		return clientServerNameIndication;
	}


	/**
	 * Determine if client side extension is enabled
	 * @return True if enabled
	 */
	public static boolean isClientMaxFragmentEnabled()
	{
		return clientMaxFragmentEnabled;
	}
	
	/**
	 * Determine if server side extension is enabled
	 * @return True if enabled
	 */
	public static boolean isServerMaxFragmentEnabled()
	{
		return serverMaxFragmentEnabled;
	}
	
	
	/**
	 * Determine if Max Fragment Extension is enabled
	 * @return True if it is enabled
	 */
	public static boolean isMaxFragmentEnabled()
	{
		return maxFragmentLength != 0;
	}

	/**
	 * Get the maximum fragment length
	 * @return A value which is either 1, 2, 3, or 4 matching value of
	 * 			512, 1024, 2048 or 4096 as respective maximum fragment lengths.
	 */
	public static int getMaxFragmentLength()
	{
		if (maxFragmentLength == -1)
		{
			throw new IllegalArgumentException("Illegal value for security property " +
					"com.rsa.ssl.tlsextensions.client.maxfragmentlength.length, " +
					"expected one of {512,1024,2048,4096}.");
		}

		return maxFragmentLength;
	}


	/**
	 * @return True if we should call layered socket useAvailable instead of using raw.available.
	 */
	public static boolean isLayeredSocketUseAvailable()
	{
		return layeredSocketUseAvailable;
	}

	/**
	 * @return True unless the server secure renegotiation compatibility property is disabled.
	 */
	public static boolean isServerSecureRenegotiation()
	{
		return serverSecureRenegotiation;
	}

	/**
	 * @return True if we should require a secure renegotiation extension from a remote peer that initiates a
	 * 			renegotiation.
	 */
	public static boolean isServerRequireUpdatedPeer()
	{
		return serverRequireUpdatedPeer;
	}

	/**
	 * @return True if we should fail a secure renegotiation if the server does not also support
	 * 			secure renegotiation
	 */
	public static boolean isClientRequireUpdatedPeer()
	{
		return clientRequireUpdatedPeer;
	}
}
