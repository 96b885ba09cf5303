package com.rsa.sslj.asn1;

/**
 * Represents a complete Identifier in an AsnType, storing an optional tag
 * class independently of the actual type.
 */
public final class Identifier {

    /**
     * Indicates an application-wide tag class.
     */
    public static final int TAG_CLASS_APPLICATION = 1;
    /**
     * Indicates a context-specific tag class.
     */
    public static final int TAG_CLASS_CONTEXT = 2;

    /**
     * The name assigned to this Identifier.
     */
    private final String identifier;
    /**
     * The type of this Identifier.
     */
    private final AsnType type;
    /**
     * The flags associated with this Identifier, e.g., tag class.
     */
    private final int flags;

    /**
     * Creates an Identifier.
     * 
     * @param identifier
     *            The name for this Identifier.
     * @param type
     *            The type of this field.
     */
    public Identifier(final String identifier, final AsnType type) {
        this(identifier, type, 0);
    }

    /**
     * Creates an Identifier with the given flags.
     * 
     * @param identifier
     *            The name for this Identifier.
     * @param type
     *            The type of this field.
     * @param flags
     *            The flags for this Identifier, e.g., tag class.
     */
    public Identifier(final String identifier, final AsnType type, int flags) {
        this.identifier = identifier;
        this.type = type;
        this.flags = flags;

        // The checks run after the fields are set but still throw, so no instance ever holds a
        // null name or type; hashCode and equals rely on this.
        if (identifier == null) {
            throw new IllegalArgumentException(
                    "The identifier parameter is null.");
        }
        if (type == null) {
            throw new IllegalArgumentException("The type parameter is null.");
        }
    }

    /**
     * Gets the identifier for this Identifier.
     * 
     * @return The identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Gets the type for this Identifier.
     * 
     * @return The type.
     */
    public AsnType getType() {
        return type;
    }

    /**
     * Gets the flags, e.g., tag class, for this Identifier.
     * 
     * @return The flags for this Identifier.
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Indicates whether or not this Identifier is a tagged reference.
     * 
     * @return <code>true</code> if this Identifier is a tagged reference,
     *         <code>false</code> otherwise.
     */
    public boolean isTagged() {
        // Only the two tag-class bits count and any other bits in flags are ignored. Flags 4 is
        // untagged; flags 1, 2 or 3 are tagged.
        return (flags & (TAG_CLASS_APPLICATION | TAG_CLASS_CONTEXT)) != 0;
    }

    /*
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Equal identifiers share name, type and flags, so this sum always agrees with equals.
        return identifier.hashCode() + type.hashCode() + flags;
    }

    /*
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(final Object o) {
        if (o != null && o instanceof Identifier) {
            final Identifier other = (Identifier) o;
            // Identifiers that differ only in flags, such as tag class, are not equal.
            return identifier.equals(other.identifier) && type.equals(other.type)
                    && flags == other.flags;
        } else {
            return false;
        }
    }

}
