/*
 * A Provider.Service whose newInstance builds the implementation either through its public
 * constructor taking one SecurityProvider or through its no-argument constructor. The constructor
 * picks the path once, from the descriptor's fipsRequired flag, and stores the looked-up
 * constructor and the argument array. Every later newInstance call reuses that stored constructor
 * and argument.
 */
package com.rsa.sslj.handshake;

import com.rsa.jsse.JsseProvider;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

public final class FipsProviderService extends Provider.Service {
    private static final Class[] CONSTRUCTOR_PARAM_TYPES = new Class[] { SecurityProvider.class };
    private final Object[] constructorArgs;
    private final Class implClass;
    private final Constructor fipsConstructor;

    /**
     *
     * Construct a new Provider.Service, using the FIPS-compliant constructor
     * of the implementation class when the descriptor requires it.
     * @param provider the provider offering the service
     * @param s the service description
     * @param securityProvider the argument passed to the FIPS-compliant constructor
     */
    public FipsProviderService(JsseProvider provider, ServiceDescriptor s, SecurityProvider securityProvider) {
        // The descriptor's aliases become the service aliases; no attributes are registered.
        super(provider, s.serviceType, s.algorithm, s.implClass.getName(), Arrays.asList(s.aliases), null);
        this.constructorArgs = new Object[] { securityProvider };
        this.implClass = s.implClass;

        // A null fipsConstructor sends newInstance down the no-argument path.
        if (s.fipsRequired)
            this.fipsConstructor = findFipsConstructor();
        else
            this.fipsConstructor = null;

    }


    private Constructor findFipsConstructor()
    {

        try
        {
            return implClass.getConstructor(CONSTRUCTOR_PARAM_TYPES);
        }
        catch (NoSuchMethodException exception)
        {
            // A missing SecurityProvider constructor fails service construction here, not at the
            // first newInstance call.
            throw new AssertionError("Implementation error, algorithms must support FIPS140 construction.");
        }
    }



    /**
     * @throws NoSuchAlgorithmException
     * @see Provider.Service#newInstance(Object)
     */
    @Override
    public Object newInstance(Object ignored) throws NoSuchAlgorithmException {
        try {
            if (fipsConstructor != null) {
                return fipsConstructor.newInstance(constructorArgs);
            } else {
                return implClass.newInstance();
            }
        } catch (SecurityException e) {
            throw e;
        } catch (InvocationTargetException e) {
            // An exception thrown inside the implementation's constructor is rethrown as a
            // SecurityException carrying that exception as its cause.
            throw new SecurityException(e.getTargetException());
        } catch (Exception e) {
            // Other reflective failures, such as an inaccessible or absent no-argument
            // constructor, become NoSuchAlgorithmException; the original exception is not
            // attached.
            throw new NoSuchAlgorithmException("Cannot construct " + getClassName() + " for provider: " + getProvider().getName());
        }
    }
}
