package com.rsa.sslj.asn1;

import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.FIPS140Role;
import com.rsa.jsse.SuiteBMode;

import java.security.InvalidParameterException;

/**
 * This class provides for creating crypto context objects with user-selectable FIPS 140 mode, FIPS 140 role, or both.
 *
 * The default JSSE behavior is maintained by select default methods, each with a JavaDoc that indicates the default
 * modes and roles asserted.
 */
public final class CryptoContext
{
	/**
	 * Return true if JSAFE is present
	 *
	 * @return true if JSAFE is present, otherwise false.
	 */
	private static boolean isJsafePresent()
	{
		//noinspection CatchMayIgnoreException
		try
		{
			// Class.forName never returns null, so the result depends only on whether the lookup
			// throws.
			return Class.forName("com.rsa.jsafe.CryptoJ") != null;
		}
		catch (ClassNotFoundException ignored)
		{
			// A missing class means no JSAFE; any other failure from the lookup still propagates.
			return false;
		}
	}

	/** This is the provider name for the JSSE parts */
	public static final String PROVIDER_NAME = "RsaJsse";

	/** True: if JSAFE is present, otherwise false */
	public static final boolean JSAFE_PRESENT = isJsafePresent();

	/** The JSAFE provider served up by this class. */
	public final JsafeJCE jsafeJce;

	/** The FIPS 140 context. */
	public final FIPS140Context fipsContext;

	/** The FIPS 140 mode this provider is running in */
	public final FIPS140Mode fipsMode;

	/** The SuiteB flag -- indicate when we are running SuiteB */
	public final SuiteBMode suiteBMode;

	/** The name passed back from provider.getName() */
	public final String providerName;

	/**
	 * Store the provider, FIPS 140 context, modes and provider name.
	 */
	private CryptoContext(JsafeJCE jsafeJce, FIPS140Context fipsContext,
	                      FIPS140Mode fipsMode, SuiteBMode suiteBMode, String providerName)
	{
		this.jsafeJce = jsafeJce;
		this.fipsContext = fipsContext;
		this.fipsMode = fipsMode;
		this.suiteBMode = suiteBMode;
		this.providerName = providerName;
	}

	/**
	 * JSSE Default: Create a non-Suite B context, take FIPS140 mode from JSAFE, current role, provider name is normal.
	 * 			If JSAFE is not present, takes the non-fips level and user role.
	 */
	public static CryptoContext create()
	{
		// This is the only overload that passes rename as false, so the default context keeps the
		// plain PROVIDER_NAME.
		return create(getDefaultMode(), getDefaultRole(), SuiteBMode.NON_SUITEB_MODE, false);
	}

	/**
	 * Create a non-Suite B context with the presumption of the default role.
	 * @param fipsMode  The FIPS 140 mode to use.
	 * @return The crypto context.
	 */
	public static CryptoContext create(FIPS140Mode fipsMode)
	{
		return create(fipsMode, getDefaultRole(), SuiteBMode.NON_SUITEB_MODE, true);
	}

	/**
	 * Create a context for the given suiteB mode with the default role and mode.
	 * @param suiteBMode The suiteBmode -- must not be null.
	 * @return The crypto context, with suiteB at the given level.
	 */
	public static CryptoContext create(SuiteBMode suiteBMode)
	{
		return create(getDefaultMode(), getDefaultRole(), suiteBMode, true);
	}

	/**
	 * Create a context for the given suiteB mode with the default role.
	 * @param fipsMode  The FIPS 140 mode to use.
	 * @param suiteBMode The suiteBmode -- must not be null.
	 * @return The crypto context, with suiteB at the given level.
	 */
	public static CryptoContext create(FIPS140Mode fipsMode, SuiteBMode suiteBMode)
	{
		return create(fipsMode, getDefaultRole(), suiteBMode, true);
	}

	/**
	 * Create a context for a specific FIPS140 mode and role combination.  SuiteB is off by default.
	 * @param fipsMode The FIPS 140 mode to use.
	 * @param role The role to take on with FIPS 140 crypto.
	 * @return The crypto context.
	 */
	public static CryptoContext create(FIPS140Mode fipsMode, FIPS140Role role)
	{
		return create(fipsMode, role, SuiteBMode.NON_SUITEB_MODE, true);
	}

	/**
	 * Create a context for the given FIPS140 mode and role.
	 * @param fipsMode The FIPS 140 mode to use.
	 * @param role The role to take on with FIPS 140 crypto.
	 * @param suiteBMode The suiteBmode -- must not be null.
	 * @return The crypto context.
	 */
	public static CryptoContext create(FIPS140Mode fipsMode, FIPS140Role role, SuiteBMode suiteBMode)
	{
		return create(fipsMode, role, suiteBMode, true);
	}

	/**
	 * Create a context for the given FIPS140 mode and role.
	 * @param fipsMode The FIPS 140 mode to use.
	 * @param role The role to take on with FIPS 140 crypto.
	 * @param suiteBMode The suiteBmode -- must not be null.
	 * @param rename Whether the provider name carries the mode and role names.
	 * @return The crypto context.
	 */
	public static CryptoContext create(FIPS140Mode fipsMode, FIPS140Role role,
	                                    SuiteBMode suiteBMode, boolean rename)
	{
		// This check runs before CryptoJ availability, so a null SuiteB mode is rejected on every
		// path.
		if (suiteBMode == null)
		{
			throw new InvalidParameterException("SuiteBMode cannot be null");
		}

		if (!CryptoJSupport.isAvailable())
		{
			// Without CryptoJ the mode and role arguments are ignored, fipsContext and fipsMode
			// stay null, and the name is never renamed.
			return new CryptoContext(new JsafeJCE(), null, null, suiteBMode, PROVIDER_NAME);
		}

		// From here on both fipsMode and role must be non-null, because they are dereferenced
		// without checks.
		final FIPS140Context context = configureFipsContext(fipsMode, role);
		final JsafeJCE jsafeJce = new JsafeJCE(context);

		String providerName = PROVIDER_NAME;
		if (rename)
		{
			// For example, the name becomes "RsaJsse/" followed by the mode name, a slash and the
			// role name.
			providerName += "/" + fipsMode.getName() + "/" + role.getName();
		}

		return new CryptoContext(jsafeJce, context, fipsMode, suiteBMode, providerName);
	}

	/**
	 * Given a fips mode and role, configure a context
	 */
	private static FIPS140Context configureFipsContext(FIPS140Mode fipsMode, FIPS140Role role)
	{
		final FIPS140Context fips140Context = CryptoJ.getFIPS140Context();

		try
		{
			// The mode is set before the role on the context CryptoJ returns, and the object the
			// chain returns is what the provider wraps.
			return fips140Context.setMode(fipsMode.getValue()).setRole(role.getValue());
		}
		catch (JSAFE_InvalidUseException e)
		{
			// The mode and role types are expected to carry only valid values, so an invalid-use
			// failure here signals a bug rather than bad input.
			throw new AssertionError("Implementation Error: FIPS 140 Mode/Role types must ensure " +
									 "only valid modes and roles are used.");
		}
	}


	/**
	 * Return the default role from the current JSAFE configuration.
	 */
	public static FIPS140Role getDefaultRole()
	{
		if (!CryptoJSupport.isAvailable())
		{
			// Without CryptoJ the default role is always the user role.
			return FIPS140Role.USER_ROLE;
		}
		else
		{
			return FIPS140Role.lookup(
				CryptoJ.getFIPS140Context().getRoleValue());
		}
	}

	/**
	 * Return the default mode from the current JSAFE configuration.
	 */
	public static FIPS140Mode getDefaultMode()
	{
		if (!CryptoJSupport.isAvailable())
		{
			return FIPS140Mode.NON_FIPS140_MODE;
		}
		else
		{
			if (CryptoJ.getFIPS140Context().getModeValue() == 0)
			{
				//  A mode value of 0 is treated as FIPS 140-SSL mode.
				return FIPS140Mode.FIPS140_SSL_MODE;
			}
			else
			{
				// Any nonzero mode value is mapped through lookup.
				return FIPS140Mode.lookup(
					CryptoJ.getFIPS140Context().getModeValue());
			}
		}
	}


}
