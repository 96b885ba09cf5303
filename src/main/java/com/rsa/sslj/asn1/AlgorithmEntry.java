package com.rsa.sslj.asn1;

/**
 * One service of the provider: its type, algorithm name, implementation class,
 * aliases, and whether it is built with the crypto context.
 */
public final class AlgorithmEntry {

    final String type;
    final String algorithm;
    final Class implClass;
    final String[] aliases;
    final boolean needsFipsConstructor;

    public AlgorithmEntry(final String type, final String algorithm, final Class implClass,
        final String[] aliases, final boolean needsFipsConstructor) {
        this.type = type;
        this.algorithm = algorithm;
        this.implClass = implClass;
        this.aliases = aliases;
        this.needsFipsConstructor = needsFipsConstructor;
    }
}
