package com.rsa.sslj.tls;

/**
 * TLS extension type codes as fixed instances. The constructor is private and equals is not
 * overridden, so comparison is by identity.
 */
public final class ExtensionType
{
	private final Integer value;
	
	public static final ExtensionType SERVER_NAME = new ExtensionType(new Integer(0));
	
	public static final ExtensionType MAX_FRAGMENT_LENGTH = new ExtensionType(new Integer(1));
	
	public static final ExtensionType CLIENT_CERTIFICATE_URL = new ExtensionType(new Integer(2));
	
	public static final ExtensionType TRUSTED_CA_KEYS = new ExtensionType(new Integer(3));
	
	public static final ExtensionType TRUNCATED_HMAC = new ExtensionType(new Integer(4));
	
	public static final ExtensionType STATUS_REQUEST = new ExtensionType(new Integer(5));
	
	/**
	 * Codes 6 to 9 and 12 have no constant here.
	 */
	public static final ExtensionType SUPPORTED_GROUPS = new ExtensionType(new Integer(10));

	public static final ExtensionType EC_POINT_FORMATS = new ExtensionType(new Integer(11));

	public static final ExtensionType SIGNATURE_ALGORITHMS = new ExtensionType(new Integer(13));

	/**
	 * Constructor - private to maintain singletons.
	 * 
	 * @param value
	 *            the extension value
	 */
	private ExtensionType(Integer value)
	{
		this.value = value;
	}

	/**
	 * Get the extension value as an Integer object.
	 * 
	 * @return the extension type Integer object
	 */
	public Integer getValue()
	{
		return this.value;
	}

	/**
	 * Get the extension value as an int.
	 * 
	 * @return the extension type int
	 */
	public int getIntValue()
	{
		return this.value.intValue();
	}
}
