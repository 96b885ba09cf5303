/*
 * Maps a numeric TLS extension type code to a newly constructed extension object of the matching
 * class, or returns null for any code not listed.
 */
package com.rsa.sslj.asn1;

/**
 * Class that simplifies the creation of extensions.
 */
public abstract class ExtensionFactory
{
	
    public static TlsExtension create(Integer extensionType)
    {
        // Switching on the Integer unboxes it, so a null type throws NullPointerException instead
        // of reaching default.
        switch (extensionType)
        {
            case 0:
                return new ServerNameExtension();
            case 1:
                return new MaxFragmentLengthExtension();
            case 4:
                return new EmptyExtension();
            case 10:
                return new SupportedCurvesExtension();
            case 11:
                return new EcPointFormatsExtension();
            case 13:
                return new SignatureAlgorithmsExtension();
            case 40:
                return new ExtendedRandomExtension();
            case 65281:
                return new RenegotiationInfoExtension();
            // Unrecognized codes yield null, which callers must check.
            default:
                return null;
        }
    }
}
