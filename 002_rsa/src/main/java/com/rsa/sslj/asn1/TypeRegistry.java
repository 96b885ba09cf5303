/*
 * Holds named ASN.1 types keyed by reference string, filled by register calls or by schema text
 * passed to AsnSchemaParser. register, isRegistered and lookup first call ensureLoaded. For the
 * shared INSTANCE, that call reads the resource chosen through setResource, or the default when
 * the name is null, and parses it once. Registries built with the public constructor never load a
 * resource and start empty.
 */
package com.rsa.sslj.asn1;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TypeRegistry {
    /**
     * A shared TypeRegistry instance that loads its definitions on first use.
     */
    public static final TypeRegistry INSTANCE = new TypeRegistry(true);

    /**
     * The map to hold name keys to {@link AsnType AsnType} objects.
     */
    private final Map types = new HashMap();

    private final boolean lazyLoad;

    private volatile boolean loaded = false;

    /**
     * Static, so every registry shares it. It must be set before INSTANCE is first used, because
     * the resource is read only once.
     */
    private static String resourceName = null;

    private static Class resourceClass = null;

    public static void setResource(final String name, final Class clazz) {
        resourceName = name;
        resourceClass = clazz;
    }

    public TypeRegistry() {
        this(false);
    }

    private TypeRegistry(final boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    /**
     * Loading happens first, so a reference the schema already defines is rejected as a duplicate
     * rather than replaced.
     */
    public void register(final AsnType newType) {
        this.ensureLoaded();
        if (newType == null) {
            throw new IllegalArgumentException("type parameter is null.");
        } else if (newType.getReference() == null) {
            throw new SslRuntimeException("The type parameter is not a referenced type so it cannot be registered.");
        }
        final String newTypeReference = newType.getReference();
        if (this.types.containsKey(newTypeReference)) {
            throw new SslRuntimeException("The type parameter has a type reference that is already registered: " + newTypeReference);
        }
        this.types.put(newTypeReference, newType);
    }

    public boolean isRegistered(final String typeReference) {
        this.ensureLoaded();
        if (typeReference == null) {
            throw new IllegalArgumentException("typeReference parameter is null.");
        }
        return this.types.containsKey(typeReference);
    }

    public AsnType lookup(final String typeReference) {
        this.ensureLoaded();
        if (typeReference == null) {
            throw new IllegalArgumentException("typeReference parameter is null.");
        }
        final AsnType result = (AsnType) this.types.get(typeReference);
        if (result == null) {
            throw new SslRuntimeException("Type not registered: " + typeReference);
        }
        return result;
    }

    /**
     * Forces a parse even when already loaded. Called on INSTANCE before first use, it also marks
     * loading as done, so the lazy resource is then never read.
     */
    public void parse(final StringBuffer schemaText) {
        this.parseOnce(schemaText, true);
    }

    private synchronized void ensureLoaded() {
        if (this.lazyLoad && !this.loaded) {
            final StringBuffer schemaBuffer = ByteUtils.readResourceFrom(resourceName, resourceClass);
            this.parseOnce(schemaBuffer, false);
        }
    }

    private synchronized void parseOnce(final StringBuffer schemaText, final boolean force) {
        if (!this.loaded || force) {
            // The flag is set before parsing, so a re-entrant ensureLoaded call on this thread
            // during the parse returns at once. It also means a parse that throws is not retried.
            this.loaded = true;
            AsnSchemaParser.parse(this, schemaText);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Lists each registered type as <code>reference ::= definition</code>, one per line.
     */
    public String toString() {
        // Entries come in HashMap order, which is not defined.
        String result = "";
        for (Iterator iter = types.values().iterator(); iter.hasNext();) {
            final AsnType currentType = (AsnType) iter.next();
            result += currentType.getReference() + " ::= " + currentType.toString() + '\n';
        }
        return result;
    }
}
