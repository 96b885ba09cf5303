/*
 * Keeps a table of ASN.1 types keyed by their type reference, rejecting duplicates and reporting
 * unknown names with CodecException. Each registration or lookup first calls ensureLoaded, so the
 * shared DEFAULT instance fills itself from a bundled definitions resource on first use. Instances
 * made with the public constructor start empty and never load it.
 */
package com.rsa.sslj.asn1;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TypeRegistry {
    public static final TypeRegistry DEFAULT = new TypeRegistry(true);
    private final Map types = new HashMap();
    private final boolean preload;
    private boolean loaded = false;

    public TypeRegistry() {
        this(false);
    }

    private TypeRegistry(boolean preload) {
        this.preload = preload;
    }

    public void register(AsnType type) {
        this.ensureLoaded();
        if (type == null) {
            throw new IllegalArgumentException("type parameter is null.");
        } else {
            if (type.getTypeReference() == null) {
                throw new CodecException("The type parameter is not a referenced type so it cannot be registered.");
            }

            String typeReference = type.getTypeReference();
            // A reference can be registered only once; a second type with the same name is
            // rejected rather than replacing the first.
            if (this.types.containsKey(typeReference)) {
                throw new CodecException("The type parameter has a type reference that is already registered: " + typeReference);
            }

            this.types.put(typeReference, type);
        }

    }

    public boolean isRegistered(String typeReference) {
        this.ensureLoaded();
        if (typeReference == null) {
            throw new IllegalArgumentException("typeReference parameter is null.");
        } else {
            return this.types.containsKey(typeReference);
        }
    }

    public AsnType getType(String typeReference) {
        this.ensureLoaded();
        if (typeReference == null) {
            throw new IllegalArgumentException("typeReference parameter is null.");
        } else {
            AsnType type = (AsnType)this.types.get(typeReference);
            if (type == null) {
                throw new CodecException("Type not registered: " + typeReference);
            } else {
                return type;
            }
        }
    }

    // The default registry lazily parses the bundled definitions on first use.
    private void ensureLoaded() {
        if (this.preload) {
            synchronized(this) {
                if (!this.loaded) {
                    // Set before parsing so that a register call made during the parse re-enters
                    // ensureLoaded under the reentrant lock without starting a second parse. If
                    // parsing throws, the flag stays set and the load is never retried.
                    this.loaded = true;
                    TypeDefinitionParser.parse(this, BytesUtil.readResource("/com/rsa/asn1x/definitions.asn1"));
                }

            }
        }
    }

    @Override
    public String toString() {
        String result = "";

        AsnType type;
        // Emits one "reference ::= type" line per entry in unspecified HashMap order. Because this
        // method skips ensureLoaded, DEFAULT prints nothing until it has been used.
        for(Iterator iterator = this.types.values().iterator(); iterator.hasNext(); result = result + type.getTypeReference() + " ::= " + type.toString() + '\n') {
            type = (AsnType)iterator.next();
        }

        return result;
    }
}
