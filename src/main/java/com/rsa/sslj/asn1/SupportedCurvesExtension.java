package com.rsa.sslj.asn1;

import com.rsa.jsse.SuiteBMode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Extension object representing supported ECDHE named curves.
 */
public final class SupportedCurvesExtension implements TlsExtension
{
	/** The list of supported curves. */
	private List<NamedCurve> supportedCurves;



	private static final byte [] DEFAULT_CURVES = { // This is the default value
		(byte)  0, ( byte) 10, // extension type
		(byte)  0, ( byte) 32, // extension len +2
		(byte)  0, ( byte) 30, // inner vector len +2
		( byte) 0x00, ( byte) 0x17,    // secp256r1
		( byte) 0x00, ( byte) 0x0d,    // 13
		( byte) 0x00, ( byte) 0x0e,    // 14
		( byte) 0x00, ( byte) 0x18,    // 24
		( byte) 0x00, ( byte) 0x0b,    // 11
		( byte) 0x00, ( byte) 0x0c,    // 12
		( byte) 0x00, ( byte) 0x19,    // 25
		( byte) 0x00, ( byte) 0x09,    // 9
		( byte) 0x00, ( byte) 0x0a,    // 10
		( byte) 0x00, ( byte) 0x15,    // 21
		( byte) 0x00, ( byte) 0x06,    // 6
		( byte) 0x00, ( byte) 0x07,    // 7
		( byte) 0x00, ( byte) 0x13,    // 19
		( byte) 0x00, ( byte) 0x01,    // 1
		( byte) 0x00, ( byte) 0x03,    // 3
	};

	private static final byte [] SUITE_B_128_CURVES = {
		(byte) 0, (byte) 10, // extension type
		(byte) 0, (byte) 6,  // extension len
		(byte) 0, (byte) 4, // inner vector len
		(byte) 0x00, (byte) 0x018, // secp384r1
		(byte) 0x00, (byte) 0x017,// secp256r1
	};


	private static final byte [] SUITE_B_192_CURVES = {
		(byte) 0, (byte) 10, // extension type
		(byte) 0, (byte) 4,  // extension len
		(byte) 0, (byte) 2, // inner vector len
		(byte) 0x00, (byte) 0x018, // secp384r1
	};

	private static final byte [] SUITE_B_LEGACY_CURVES = {
		(byte) 0, (byte) 10, // extension type
		(byte) 0, (byte) 4,  // extension len
		(byte) 0, (byte) 2, // inner vector len
		(byte) 0x00, (byte) 0x017,// secp256r1

	};

	private final byte[] data;

	/**
	 * Initialize extension with a list of supported ECDHE curves.
	 */
	public SupportedCurvesExtension()
	{
			data = DEFAULT_CURVES;
	}

	public SupportedCurvesExtension(HandshakeType [] suppCurves)
	{
		if( suppCurves == null || suppCurves.length == 0 )
		{
			throw new IllegalArgumentException( "suppCurves cannot be null or empty" );
		}
		int entries = suppCurves.length;
		int records = entries*2 + 2; // vector len + 2-byte length values
		int btesLen = records   + 4; // extType + length fields
		if ( records > (1<<16) + 1 )
		{
			throw new IllegalArgumentException( "supportedCurves array too big" );
		}
		data = new byte[ btesLen];
		int ix = 0;
		data[ix++] = (byte) 0;
		data[ix++] = (byte) 10; // extension type
		data[ix++] = (byte) (records >> 8  ); // high order byte of length
		data[ix++] = (byte) (records & 0xFF); // low  order byte of length
		data[ix++] = (byte) ((entries * 2) >> 8  );  // high order byte of list length
		data[ix++] = (byte) ((entries * 2) & 0xFF);  // low  order byte of list length
		for (HandshakeType curCurve : suppCurves)
		{
		    int curveNum = curCurve.getValue();
			data[ix++] = (byte) (curveNum >> 8);    // high order byte of curve
			data[ix++] = (byte) (curveNum & 0xFF); // low order byte of curve
		}
	}

	/**
	 * Produce the extension for Supported Suite B curves.
	 * @param suiteBMode what level and enforcement.
	 */
	public SupportedCurvesExtension(SuiteBMode suiteBMode)
	{

		boolean noSuiteB =
			!SuiteBSupport.isActive(suiteBMode)
			|| suiteBMode.getEnforcementLevel() == SuiteBMode.EnforcementLevel.PREFERRED;

		if (noSuiteB)
		{
			data = DEFAULT_CURVES;
		}
		else if (suiteBMode.getSecurityLevel() == SuiteBMode.SecurityLevel.LEVEL_192)
		{
			data = SUITE_B_192_CURVES;
		}
		else
		{
			data = SUITE_B_128_CURVES;
		}

	}

	/**
	 * Return list of supported curves.
	 * @return list of supported curves
	 */
	public List<NamedCurve> getSupportedCurves()
	{
		return this.supportedCurves;
	}

	/**
	 *
	 * {@inheritDoc}
	 */
	public boolean isServerSideAllowed()
	{
		return true;
	}

	public void write(ByteBuffer bb)
	{
		throw new CodecException( "This should never be called on the server side" );
	}

	public void read(byte []data)
	{
		// extension_data for this extension consists of a NamedCurveList, which comprises a u16 length field
		// and a list of 2-byte NamedCurve ID's; the length field is skipped.
		// Unknown and duplicate curves are ignored.
		if( 0 != data.length % 2 )
		{
			throw new AlertException(50);
		}

		supportedCurves = new ArrayList<NamedCurve>();
		for( int index=2; index < data.length; /* increment handled in loop */ )
		{
			int id = ((data[index++] & 0xFF) << 8) | (data[index++] & 0xFF);
			NamedCurve curve = NamedCurve.fromCode( id );
			if (curve != null && !this.supportedCurves.contains(curve))
			{
				this.supportedCurves.add( curve );
			}
		}
	}
	public byte[] getData()
	{
		return this.data;
	}
	public ExtensionType getType()
	{
		return ExtensionType.SUPPORTED_GROUPS;
	}

	public int getSize()
	{
		return data.length;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getEncodedSize()
	{
		throw new CodecException("This should never be called on the server side" );
	}
}
