/*
 * Bundles the crypto providers and FIPS 140 settings that a JSSE configuration runs with; the
 * constructor is private and every factory ends in create. create first checks whether FIPS 140
 * support is enabled. If it is, create prepares a FIPS context set to the requested mode and role,
 * builds both providers from that mode and role, and can tag the provider name with them. If it is
 * not, create builds plain providers and leaves the FIPS fields null. The default getters fill in
 * whatever a factory does not take as an argument.
 */
package com.rsa.sslj.tls;

import com.rsa.jcp.RSAJCP;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.crypto.FIPS140Context;
import com.rsa.jsafe.crypto.JSAFE_InvalidUseException;
import com.rsa.jsafe.provider.JsafeJCE;
import com.rsa.jsse.FIPS140Mode;
import com.rsa.jsse.FIPS140Role;
import com.rsa.jsse.SuiteBMode;

/**
 * Captures the FIPS 140 configurations for JSSE:  FIPS operating mode, 
 * FIPS operating role and Suite B mode.  This class also provides
 * static methods to obtain the current default values of the FIPS 140
 * mode and the FIPS 140 role from Crypto-J.
 */
public final class JsseFipsConfig
{
    // ---------------------------------------------------------------------
    // PROPERTIES
    // ---------------------------------------------------------------------

    public final JsafeJCE jsafeJce;
    public final RSAJCP rsaJcp;
    /**
     * Null when FIPS 140 support is disabled, as is fipsMode; suiteBMode is stored in both cases.
     */
    public final FIPS140Context fipsContext;
    public final FIPS140Mode fipsMode;
    public final SuiteBMode suiteBMode;
    /**
     * Either PROVIDER_NAME or, when FIPS is enabled and create is asked to modify the name, that
     * name followed by slash-separated mode and role names.
     */
    public final String providerName;
    
    // ---------------------------------------------------------------------
    // CONSTANTS
    // ---------------------------------------------------------------------
    
    public static final String PROVIDER_NAME = "RsaJsse";
    
    // ---------------------------------------------------------------------
    // CONSTRUCTORS
    // ---------------------------------------------------------------------
    
    private JsseFipsConfig (
            JsafeJCE jsafeJce, 
            RSAJCP rsaJcp, 
            FIPS140Context fipsContext, 
            FIPS140Mode fipsMode, 
            SuiteBMode suiteBMode,
            String providerName)
    {
        this.jsafeJce = jsafeJce;
        this.rsaJcp = rsaJcp;
        this.fipsContext = fipsContext;
        this.fipsMode = fipsMode;
        this.suiteBMode = suiteBMode;
        this.providerName = providerName;
    }

    // ---------------------------------------------------------------------
    // PUBLIC STATIC METHODS
    // ---------------------------------------------------------------------

    public static JsseFipsConfig createDefault ()
    {
        // The only factory that keeps the bare provider name; every other factory asks create to
        // append the mode and role.
        return create (getDefaultMode (), getDefaultRole (), SuiteBMode.NON_SUITEB_MODE, false);
    }
    
    public static JsseFipsConfig createForMode (FIPS140Mode fipsMode)
    {
        return create (fipsMode, getDefaultRole (), SuiteBMode.NON_SUITEB_MODE, true);
    }
    
    public static JsseFipsConfig createForSuiteB (SuiteBMode bMode)
    {
        return create (getDefaultMode (), getDefaultRole (), bMode, true);
    }
    
    public static JsseFipsConfig createForModeAndSuiteB (FIPS140Mode mode, SuiteBMode suiteB)
    {
        return create (mode, getDefaultRole (), suiteB, true);
    }

    public static JsseFipsConfig createForModeAndRole (FIPS140Mode mode, FIPS140Role role)
    {
        return create (mode, role, SuiteBMode.NON_SUITEB_MODE, true);
    }
    
    public static JsseFipsConfig createForModeRoleSuiteB (FIPS140Mode mode, FIPS140Role role, SuiteBMode suiteB)
    {
        return create (mode, role, suiteB, true);
    }
    
    /**
     * With FIPS disabled, the mode and role arguments are ignored and modifyProviderName has no
     * effect.
     */
    public static JsseFipsConfig create (FIPS140Mode mode, FIPS140Role role, SuiteBMode suiteB, boolean modifyProviderName)
    {
        // We need to know if FIPS 140 was enabled.
        if (FipsSupport.isEnabled ())
        {
            // FIPS 140 is enabled.
            
            // Create a FIPS context initialized to the required FIPS mode and role.
            FIPS140Context context = createFipsContext (mode, role);
            JsafeJCE jceProvider = new JsafeJCE (context);
            
            // Mode and role are carried over to the RSAJCP provider's own enum types by integer
            // value, so both enum families must agree on those values.
            com.rsa.jcp.FIPS140Mode cjMode = com.rsa.jcp.FIPS140Mode.lookup (mode.getValue ());
            com.rsa.jcp.FIPS140Role cjRole = com.rsa.jcp.FIPS140Role.lookup (role.getValue ());
            RSAJCP rsaProvider = new RSAJCP (cjMode, cjRole);
            
            String providerName = PROVIDER_NAME;
            if (modifyProviderName)
            {
                StringBuffer sb = new StringBuffer ();
                // For a mode named M and a role named R, the resulting name is RsaJsse/M/R.
                sb.append (PROVIDER_NAME).append ("/").append (mode.getName ()).append ("/").append (role.getName ());
                providerName = sb.toString ();
            }
            
            return new JsseFipsConfig (jceProvider, rsaProvider, context, mode, suiteB, providerName);
        }
        else
        {
            // FIPS 140 is not enabled.  In this case we can use a JSSE configuration
            // with NULLs passed for all FIPS 140 related arguments.
            JsafeJCE jceProvider = new JsafeJCE ();
            RSAJCP rsaProvider = new RSAJCP ();
            
            return new JsseFipsConfig (jceProvider, rsaProvider, null, null, suiteB, PROVIDER_NAME);
        }
    }
    
    // ---------------------------------------------------------------------
    // HELPER STATIC METHODS
    // ---------------------------------------------------------------------
    
    private static FIPS140Context createFipsContext (FIPS140Mode mode, FIPS140Role role)
    {
        // setMode and setRole are chained on the context that Crypto-J returns, and the result of
        // the chain is what create passes to the JsafeJCE provider.
        FIPS140Context context = CryptoJ.getFIPS140Context ();
        try
        {
            return context.setMode(mode.getValue ()).setRole(role.getValue ());
        } 
        catch (JSAFE_InvalidUseException e)
        {
            // An invalid-use failure is treated as unreachable because mode and role arrive as
            // enum objects, so it is raised as an AssertionError rather than as a checked
            // exception.
            throw new AssertionError ("Implementation Error: FIPS 140 Mode/Role types must ensure only valid modes and roles are used.");
        }
    }
    
    public static FIPS140Role getDefaultRole()
    {
        // Without FIPS support the user role is reported, though create does not use the role in
        // that case.
        if (!FipsSupport.isEnabled())
            return FIPS140Role.USER_ROLE;
        else 
            return FIPS140Role.lookup (CryptoJ.getFIPS140Context ().getRoleValue ());
    }

    public static FIPS140Mode getDefaultMode()
    {
        if (!FipsSupport.isEnabled())
            return FIPS140Mode.NON_FIPS140_MODE;
        else if (CryptoJ.getFIPS140Context().getModeValue() == 0)
            return FIPS140Mode.FIPS140_SSL_MODE;
        else
            return FIPS140Mode.lookup (CryptoJ.getFIPS140Context().getModeValue());
    }

}
