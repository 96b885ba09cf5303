/*
 * Exposes one algorithm entry as a JCA Provider.Service and builds its implementation objects by
 * reflection. The constructor copies the type, algorithm, class name and aliases from the entry
 * into the superclass. When the entry asks for it, the constructor also looks up a public
 * constructor taking a single CryptoContext once and keeps it. newInstance then calls that
 * constructor with the stored context, or the no-argument constructor otherwise, and turns
 * reflection failures into security or algorithm exceptions.
 */
package com.rsa.sslj.asn1;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.util.Arrays;

public final class FipsProviderService extends Provider.Service {

    private static final Class[] constructorArgTypes = new Class[] {
        CryptoContext.class };

    private final Class implClass;
    private final Constructor fipsConstructor;
    private final Object[] constructorArgs;

    public FipsProviderService(final com.rsa.jsse.JsseProvider p, final AlgorithmEntry ae,
        final CryptoContext context) {

        super(p, ae.type, ae.algorithm, ae.implClass.getName(),
            Arrays.asList(ae.aliases), null);

        constructorArgs = new Object[] { context };

        implClass = ae.implClass;
        // The lookup must come after implClass is assigned, because getFipsConstructor reads that
        // field; a missing constructor therefore fails when the service is created rather than at
        // first use.
        fipsConstructor = ae.needsFipsConstructor ?
            getFipsConstructor() :
            null;
    }

    private Constructor getFipsConstructor() {
        final Constructor constructor;
        try {
            constructor = implClass.getConstructor(constructorArgTypes);
        }
        catch (final NoSuchMethodException e) {
            throw new AssertionError("Implementation error, algorithms must "
                + "support FIPS140 construction.");
        }
        return constructor;
    }

    /**
     * The extensionObject argument is not used; every instance built through the FIPS constructor
     * receives the same stored context.
     */
    @Override
    public Object newInstance(final Object extensionObject)
        throws NoSuchAlgorithmException {

        final Object instance;
        try {
            if (fipsConstructor != null) {
                instance = fipsConstructor.newInstance(constructorArgs);
            }
            else {
                instance = implClass.newInstance();
            }
        }
        catch (final SecurityException e) {
            throw e;
        }
        catch (final InvocationTargetException e) {
            throw new SecurityException(e.getTargetException());
        }
        catch (final Exception e) {
            throw new NoSuchAlgorithmException("Cannot construct "
                + getClassName() + " for provider: " + getProvider().getName());
        }
        return instance;
    }

}
