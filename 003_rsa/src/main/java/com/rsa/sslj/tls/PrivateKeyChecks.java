package com.rsa.sslj.tls;

public final class PrivateKeyChecks
{
	// true when the private exponent of the key cannot be read
	public static boolean isRsaKeyOpaque(java.security.PrivateKey paramPrivateKey)
	{
		// A key of the wrong algorithm throws rather than returning a result.
		if (!(paramPrivateKey instanceof java.security.interfaces.RSAPrivateKey))
		{
			throw new RuntimeException("Unexpectedly, privatekey is not an RSA private key");
		}
		java.security.interfaces.RSAPrivateKey pk = (java.security.interfaces.RSAPrivateKey)paramPrivateKey;
		try
		{
			// Any exception from the getter, not only an unsupported operation, counts as opaque;
			// the value itself is discarded.
			pk.getPrivateExponent();
		} 
		catch (Exception exception)
		{
			return true;
		}
		return false;
	}

	// true when the private value x of the key cannot be read
	public static boolean isDsaKeyOpaque(java.security.PrivateKey paramPrivateKey)
	{
		if (!(paramPrivateKey instanceof java.security.interfaces.DSAPrivateKey))
		{
			throw new RuntimeException("Unexpectedly, privatekey is not an DSA private key");
		}
		java.security.interfaces.DSAPrivateKey pk = (java.security.interfaces.DSAPrivateKey)paramPrivateKey;
		
		try
		{
			pk.getX();
		} 
		catch (Exception exception)
		{
			return true;
		}
		return false;
	}

}
