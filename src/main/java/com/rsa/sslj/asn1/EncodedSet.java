/*
 * Holds an ASN.1 SET OF value as an array of finished component values and writes it through a
 * TlvWriter in three forms. writeValue emits the components in stored order, writeBerContent sorts
 * them by their CER encodings and writes each in indefinite form, and writeDerContent sorts them
 * by their DER encodings and writes each as DER. Sorting works on an array of indices, so the
 * component array itself is never reordered, and each comparator caches one encoding per index for
 * the length of a single sort. Equality and hashing ignore component order.
 */
package com.rsa.sslj.asn1;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public final class EncodedSet extends Asn1Value {
   /**
    * Shared by reference with any copy made by retag; no method here reorders or replaces its
    * entries.
    */
   private Asn1Value[] components;

   EncodedSet(SetOfType type, Asn1Value[] components) {
      // The length passed to the superclass is the sum of the components' getOuterTag values, or
      // -1 as soon as any component reports -1.
      super(type, totalLength(components), true);
      if (components == null) {
         throw new IllegalArgumentException("components parameter is null.");
      } else {
         this.components = components;
      }
   }

   @Override
   Asn1Value retag(AsnType newType) {
      // The retagged value shares this value's component array rather than copying it.
      return new EncodedSet((SetOfType)newType, this.components);
   }

   @Override
   public int countElements() {
      return this.components.length;
   }

   @Override
   public Asn1Value getElement(int index) {
      // Valid indices run from 0 to countElements() - 1; anything else, including a negative
      // index, is rejected rather than raising an array exception.
      if (index >= 0 && index < this.components.length) {
         return this.components[index];
      } else {
         throw new IllegalArgumentException("The index parameter is out of bounds: " + index + " (0<=index<" + this.components.length + ")");
      }
   }

   public Set getComponentSet() {
      // Duplicate components collapse into one entry, and the returned set rejects changes.
      return Collections.unmodifiableSet(new HashSet(Arrays.asList(this.components)));
   }

   @Override
   void writeValue(TlvWriter writer) {
      // Components go out in their stored order here, unlike the BER and DER writers, which sort
      // them first.
      writer.beginConstructed(this.type.getImplicitTag(), (long)this.rawTag);

      for(int i = 0; i < this.components.length; ++i) {
         this.components[i].writeBer(writer);
      }

      writer.endConstructed();
   }

   @Override
   void writeBerContent(TlvWriter writer) {
      // Sorting boxed indices rather than the components keeps the component array in its original
      // order for every later call.
      Integer[] order = indexArray(this.components.length);
      Arrays.sort(order, new ContentComparator());
      // -1 is passed where the other writers pass rawTag, and each component is then written with
      // writeIndefinite.
      writer.beginConstructed(this.type.getImplicitTag(), -1L);

      for(int i = 0; i < order.length; ++i) {
         this.components[order[i]].writeIndefinite(writer);
      }

      writer.endConstructed();
   }

   @Override
   void writeDerContent(TlvWriter writer) {
      Integer[] order = indexArray(this.components.length);
      // DER requires SET OF elements in ascending order of their encodings, which
      // DerOrderComparator supplies.
      Arrays.sort(order, new DerOrderComparator());
      writer.beginConstructed(this.type.getImplicitTag(), (long)this.rawTag);

      for(int i = 0; i < order.length; ++i) {
         this.components[order[i]].writeDer(writer);
      }

      writer.endConstructed();
   }

   private static Integer[] indexArray(int count) {
      Integer[] indices = new Integer[count];

      for(int i = 0; i < indices.length; ++i) {
         indices[i] = i;
      }

      return indices;
   }

   private static long totalLength(Asn1Value[] values) {
      long total = 0L;

      // Null entries add nothing: lengths 3, null and 7 give 10, while 3, -1 and 7 stop at the -1
      // and return -1.
      for(int i = 0; i < values.length; ++i) {
         Asn1Value value = values[i];
         if (value != null) {
            long length = value.getOuterTag();
            if (length == -1L) {
               return -1L;
            }

            total += length;
         }
      }

      return total;
   }

   @Override
   public int hashCode() {
      // Summing makes the hash independent of component order, as equals is.
      int hash = 0;

      for(int i = 0; i < this.components.length; ++i) {
         hash += this.components[i].hashCode();
      }

      return hash;
   }

   @Override
   public boolean equals(Object other) {
      if (other == this) {
         return true;
      } else if (other != null && other.getClass() == this.getClass()) {
         // Comparing as HashSets ignores order and counts duplicate components once; the set types
         // of the two values are not compared.
         HashSet mine = new HashSet(Arrays.asList(this.components));
         HashSet theirs = new HashSet(Arrays.asList(((EncodedSet)other).components));
         return mine.equals(theirs);
      } else {
         return false;
      }
   }

   @Override
   public String toString() {
      // Null components are skipped, and a comma goes before every printed component except the
      // first.
      String text = "{";
      boolean hasPrevious = false;

      for(int i = 0; i < this.components.length; ++i) {
         if (this.components[i] != null) {
            if (hasPrevious) {
               text = text + ',';
            } else {
               hasPrevious = true;
            }

            text = text + '\n' + this.components[i].describe();
         }
      }

      // Every newline, including those inside nested descriptions, gains a tab after it, so each
      // nesting level indents one step further.
      text = text.replaceAll("\n", "\n\t");
      text = this.type.toString() + " " + text + "\n}";
      return text;
   }

   /**
    * Orders component indices by each component's DER encoding, compared as unsigned bytes, with
    * the encoded length as a tie-breaker.
    */
   class DerOrderComparator implements Comparator {
      private final ByteBuffer[] encodedBuffers;

      private DerOrderComparator() {
         this.encodedBuffers = new ByteBuffer[EncodedSet.this.components.length];
      }

      public int compare(Object first, Object second) {
         int firstIndex = (Integer)first;
         int secondIndex = (Integer)second;
         int firstLength = this.encodedLength(firstIndex);
         int secondLength = this.encodedLength(secondIndex);
         ByteBuffer firstEncoding = this.encodeElement(firstIndex);
         ByteBuffer secondEncoding = this.encodeElement(secondIndex);
         // A shorter encoding compares as if padded with zero bytes, so when the padded bytes
         // match the lengths decide: 05 00 sorts before 05 00 00 because 2 - 3 is negative.
         int order = this.compareEncodings(firstEncoding, secondEncoding);
         return order != 0 ? order : firstLength - secondLength;
      }

      private int compareEncodings(ByteBuffer first, ByteBuffer second) {
         int maxLength = Math.max(first.limit(), second.limit());
         for(int i = 0; i < maxLength; ++i) {
            int a = i < first.limit() ? first.get(i) & 0xff : 0;
            int b = i < second.limit() ? second.get(i) & 0xff : 0;
            if (a != b) {
               return a - b;
            }
         }

         return 0;
      }

      private ByteBuffer encodeElement(int index) {
         // The buffer is sized from getOuterTag, so that value has to cover the whole DER encoding
         // of the element.
         int length = this.encodedLength(index);
         Asn1Value element = EncodedSet.this.components[index];
         ByteBuffer encoded = this.encodedBuffers[index];
         // Each element is encoded at most once per comparator, however many comparisons it takes
         // part in during the sort.
         if (encoded == null) {
            encoded = ByteBuffer.allocate(length);
            Asn1Codec.encodeDerTo(element, encoded);
            // flip sets the limit to the bytes actually written, which compareEncodings treats as
            // the encoding's length.
            encoded.flip();
            this.encodedBuffers[index] = encoded;
         }

         return encoded;
      }

      private int encodedLength(int index) {
         return (int)EncodedSet.this.components[index].getOuterTag();
      }
   }

   /**
    * Orders component indices by their CER encodings, compared byte by byte as unsigned values;
    * when one array is a prefix of the other, the shorter sorts first.
    */
   class ContentComparator implements Comparator {
      private final ByteBuffer[] contentBuffers;

      private ContentComparator() {
         this.contentBuffers = new ByteBuffer[EncodedSet.this.components.length];
      }

      public int compare(Object first, Object second) {
         int firstIndex = (Integer)first;
         int secondIndex = (Integer)second;
         ByteBuffer firstContent = this.contentBuffer(firstIndex);
         ByteBuffer secondContent = this.contentBuffer(secondIndex);
         // array() exposes the whole byte array that was wrapped, so the full CER encoding is
         // compared.
         return Arrays.compareUnsigned(firstContent.array(), secondContent.array());
      }

      private ByteBuffer contentBuffer(int index) {
         Asn1Value element = EncodedSet.this.components[index];
         ByteBuffer content = this.contentBuffers[index];
         if (content == null) {
            content = ByteBuffer.wrap(Asn1Codec.encodeCer(element));
            this.contentBuffers[index] = content;
         }

         return content;
      }
   }
}
