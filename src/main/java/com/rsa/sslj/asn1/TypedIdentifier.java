/*
 * Pairs a non-null identifier with a non-null ASN type and an int of optional/default flag bits,
 * forming an immutable value whose equality and hash come from all three fields.
 */
package com.rsa.sslj.asn1;

public final class TypedIdentifier {
   public static final int FLAG_OPTIONAL = 2;
   public static final int FLAG_DEFAULT = 1;
   private final String identifier;
   private final AsnType type;
   private final int flags;

   public TypedIdentifier(String identifier, AsnType type) {
      this(identifier, type, 0);
   }

   public TypedIdentifier(String identifier, AsnType type, int flags) {
      this.identifier = identifier;
      this.type = type;
      this.flags = flags;
      // Checks run after the fields are assigned, but a null argument throws
      // IllegalArgumentException, so no half-built object escapes.
      if (identifier == null) {
         throw new IllegalArgumentException("The identifier parameter is null.");
      } else if (type == null) {
         throw new IllegalArgumentException("The type parameter is null.");
      }
   }

   public String getIdentifier() {
      return this.identifier;
   }

   public AsnType getType() {
      return this.type;
   }

   public int getFlags() {
      return this.flags;
   }

   public boolean hasFlags() {
      // Tests only the low two bits, FLAG_DEFAULT and FLAG_OPTIONAL; for example flags 4 gives
      // false and flags 2 gives true.
      return (this.flags & 3) != 0;
   }

   @Override
   public int hashCode() {
      // Sums the same three fields that equals compares, so equal objects always share a hash.
      return this.identifier.hashCode() + this.type.hashCode() + this.flags;
   }

   @Override
   public boolean equals(Object other) {
      if (other != null && other instanceof TypedIdentifier) {
         TypedIdentifier that = (TypedIdentifier)other;
         return this.identifier.equals(that.identifier) && this.type.equals(that.type) && this.flags == that.flags;
      } else {
         return false;
      }
   }
}
