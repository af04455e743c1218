/*
 * Joins two CharSequences into one without copying them. charAt and subSequence pick the first or
 * second part by index, the length is summed once at construction, and toString flattens nested
 * instances into a single StringBuilder.
 */
package util.string;

/**
 * Concatenated {@link CharSequence}s.
 */
public class ConcatenatedCharSequence implements CharSequence {

   private final CharSequence sequence1;
   private final CharSequence sequence2;
   private final int length;
   
   public ConcatenatedCharSequence(CharSequence sequence1, CharSequence sequence2) {
      this.sequence1 = sequence1;
      this.sequence2 = sequence2;
      this.length = sequence1.length() + sequence2.length();
   }

   @Override
   public char charAt(int index) {
      // With a first part of length 3, index 4 reads sequence2.charAt(1).
      if(index >= sequence1.length()) {
         return sequence2.charAt(index - sequence1.length());         
      } else {
         return sequence1.charAt(index);
      }
   }

   @Override
   public CharSequence subSequence(int start, int end) {
      // A range lying wholly inside one part is delegated to it; a range crossing the boundary,
      // including one ending exactly at the first part's length, builds the full string and cuts
      // from it.
      if(start >= sequence1.length() && end >= sequence1.length()) {
         return sequence2.subSequence(start - sequence1.length(), end - sequence1.length());
      } else if(start < sequence1.length() && end < sequence1.length()) {
         return sequence1.subSequence(start, end);
      } else {
         return new SubCharSequence(this.toString(), start, end);
      }

   }

   /**
    * Nested instances append into the same builder instead of each making its own string.
    */
   private StringBuilder buildString(StringBuilder builder) {
      if(sequence1 instanceof ConcatenatedCharSequence) {
         ((ConcatenatedCharSequence)sequence1).buildString(builder);
      } else {
         builder.append(sequence1.toString());
      }
      
      if(sequence2 instanceof ConcatenatedCharSequence) {
         ((ConcatenatedCharSequence)sequence2).buildString(builder);
      } else {
         builder.append(sequence2.toString());
      }
      return builder;
   }

   @Override
   public int length() {
      return length;
   }
   
   @Override
   public String toString() {
      return buildString(new StringBuilder()).toString();
   }
   
}
