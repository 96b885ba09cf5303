package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;

import java.nio.ByteBuffer;

public final class SignatureAlgorithmsExtension implements TlsExtension
{
	
	private static final byte [] DEFAULT_ALGORITHMS = { // This is the default value
		 (byte) 0, (byte) 13, // extension type
		 (byte) 0, (byte) 28, // extension len
		 (byte) 0, (byte) 26, // inner list len
		 (byte)6, (byte) 3,   // SHA512 ECDSA
		 (byte)5, (byte) 3,   // SHA384 ECDSA
		 (byte)4, (byte) 3,   // SHA256 ECDSA
		 (byte)3, (byte) 3,   // SHA224 ECDSA
		 (byte)6, (byte) 1,   // SHA512 RSA
		 (byte)5, (byte) 1,   // SHA384 RSA
		 (byte)4, (byte) 1,   // SHA256 RSA
		 (byte)3, (byte) 1,   // SHA224 RSA
		 (byte)2, (byte) 3,   // SHA1   ECDSA
		 (byte)2, (byte) 1,   // SHA1   RSA
		 (byte)4, (byte) 2,   // SHA256 DSA
		 (byte)2, (byte) 2,   // SHA1   DSA
		 (byte)1, (byte) 1    // MD5    RSA
	};
	
	/*
	 * Suite B 128 list:
			sha384 ECDSA
			sha256 ECDSA
	 */
	
	private static final byte [] SUITE_B_128_ALGORITHMS = { 
		(byte)0, (byte)13,                // extension type
		(byte)0, (byte) 6,                // extension len
		(byte)0, (byte) 4,                // inner list len
		(byte)5, (byte) 3,   // SHA384 ECDSA
		(byte)4, (byte) 3    // SHA256 ECDSA
	};
	
	/*
	 * Short Suite B 128 list:
			sha256 ECDSA
     */
	private static final byte [] SUITE_B_128_SHORT_ALGORITHMS = { 
		(byte)0, (byte)13,                // extension type
		(byte)0, (byte) 4,                // extension len
		(byte)0, (byte) 2,                // inner list len
	    (byte)4, (byte) 3,   // SHA256 ECDSA
    
	};
	
	/*
	 * Suite B 192 list:
			sha384 ECDSA
	 */
	private static final byte [] SUITE_B_192_ALGORITHMS = { 
		(byte)0, (byte)13,                // extension type
		(byte)0, (byte) 4,                // extension len
		(byte)0, (byte) 2,                // inner list len
		(byte)5, (byte) 3,   // SHA384 ECDSA
    };
	
	
	
	private HashAndSignature [] algorithms;
	
	private byte [] data = null;
	
	/**
	 * Constructor -- generates the default list
	 */
	public SignatureAlgorithmsExtension()
	{
		data = DEFAULT_ALGORITHMS;		
	}
	
	/**
	 * Semi-smart mode, uses the right list according to Suite B mode
	 */
	public SignatureAlgorithmsExtension(SuiteBMode suiteBMode)
	{
		if ( suiteBMode == null || suiteBMode.getEnforcementLevel() != SuiteBMode.EnforcementLevel.STRICT )
		{
			data = DEFAULT_ALGORITHMS;
		}
		else
		{
			SuiteBMode.SecurityLevel suiteBLevel = suiteBMode.getSecurityLevel();
			if ( suiteBLevel == SuiteBMode.SecurityLevel.NONE )
			{
				data = DEFAULT_ALGORITHMS;
			}
			else if ( suiteBLevel == SuiteBMode.SecurityLevel.LEVEL_192 )
			{
				data = SUITE_B_192_ALGORITHMS;
			}
			else // Short or full
			{
				data = SUITE_B_128_ALGORITHMS;
			}
		}
	}

		
	/**
	 * Constructor -- when caller wants to specifically set the content.
	 * @param algorithms supported algorithms in order of preference
	 */
	public SignatureAlgorithmsExtension(HashAndSignature [] algorithms)
	{	
		int numAlgs = algorithms.length;
		int totalLength = 6 + numAlgs * 2;
		ByteBuffer bb = ByteBuffer.allocate( totalLength );
		bb.put(  (byte) 0 );
		bb.put(  (byte) getType().getIntValue());
		bb.put(  (byte) ((totalLength - 4) >> 8 ));
		bb.put(  (byte) ((totalLength - 4)      ));
		bb.put(  (byte) ((totalLength - 6) >> 8 ));
		bb.put(  (byte) ((totalLength - 6)      ));
		for (int i = 0; i < numAlgs; i++)
		{
			HashAndSignature curAlg = algorithms[i];
			bb.put( curAlg.getHashCode()      );
			bb.put( curAlg.getSignatureCode() );
		}
		
		data = bb.array();
		
	}
	
	public HashAndSignature [] getAlgorithms()
	{
		return algorithms;
	}
	

	/**
	 *
	 * {@inheritDoc}
	 */
	public ExtensionType getType()
	{
		return ExtensionType.SIGNATURE_ALGORITHMS;
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	public void write(ByteBuffer bb)
	{
		throw new CodecException( "This should never be called on the server side" );
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	public void read(byte[] data)
	{
		int n = data.length;
		if (n == 0 || n % 2 != 0)
		{
			throw new AlertException(50);
		}
		this.algorithms = HashAndSignature.parseSchemes(data, 2, n - 2);
		
	}
	
	/**
	 *
	 * {@inheritDoc}
	 */
	public byte[] getData()
	{
		return data;
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	public int getSize()
	{
		return data.length;
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	@Override
	public int getEncodedSize()
	{
		throw new CodecException( "This should never be called on the server side" );
	}
		
}
