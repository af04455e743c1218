package util.string;

/**
 * Utility methods for {@link CharSequence}s and {@link String}s. <br>
 * Remarks: <br>
 * ignoreCase methods only support 7bit ASCII (= the first 128 characters).<br>
 * equalsIgnoreCase is the only method that surely works for ISO-8859-1. <br>
 * The rest assumes that toUpperCase() or its equivalent for toLowerCase()
 * always returns a char.
 * 
 */
public final class StringUtilities {

   private static final String EMPTY_STRING = "";

   private StringUtilities() { 
	 // Prevents instanciation.
   }
   
   /**
    * Appending one char sequence to another.
    * 
    * @param sequence
    *           the begin of the new sequence.
    * @param anotherSequence
    *           the end of the new sequence.
    * @return
    *    the really new sequence or one of the input sequences.
    */
   public static CharSequence concat(CharSequence sequence,
            CharSequence anotherSequence) {

      // An empty second sequence returns the first as is, so the result may be one of the inputs
      // rather than a new object.
      if (anotherSequence.length() <= 0)
         return sequence;

      if (sequence.length() == 0)
         return anotherSequence;

      // A SubCharSequence appends for itself; anything else is wrapped without copying.
      if (sequence instanceof SubCharSequence) {
         return ((SubCharSequence) sequence).append(anotherSequence);
      } else {
         return new ConcatenatedCharSequence(sequence, anotherSequence);
      }
   }
   /**
    * Returns true if this string is empty (has the length 0)
    * @return 
    *   true if this string is empty (has the length 0)
    */
   public static boolean isEmpty(CharSequence sequence) {
      if (sequence.length() == 0)
         return true;
      else
         return false;
   }
   
   /**
    * Returns the subsequence of the CharSequence with leading and trailing
    * whitespace omitted.
    */
   public static CharSequence trim(CharSequence sequence) {
      int length = sequence.length();
      int st = 0;
      int len = length;

      // Like String.trim, every char up to and including the space is treated as whitespace,
      // control chars included.
      while ((st < len) && (sequence.charAt(st) <= ' ')) {
         st++;
      }
      while ((st < len) && (sequence.charAt(len - 1) <= ' ')) {
         len--;
      }
      // All-whitespace input leaves st == len, giving an empty subsequence.
      return sequence.subSequence(st, len);
   }


   /**
    * Returns true if the strings are identical, ignoring case.
    * @param sequence
    * @param anotherSequence the String to be compared to this String.
    * @return true if the strings are identical, ignoring case.
    */
   public static boolean equalsIgnoreCase(CharSequence sequence, CharSequence anotherSequence) {
      int len = sequence.length();
      if (len != anotherSequence.length())
          return false;
      // The length check above lets the loop compare in either direction; it runs from the end.
      for (int i = len - 1; i >= 0; i--) {
          if (Character.toUpperCase(sequence.charAt(i)) != 
             Character.toUpperCase(anotherSequence.charAt(i))) {
             return false;
          }
      }
      return true;
  }

   /**
    * Check if the first chars of this string are the same as <code>anotherString</code>.
    * @param sequence
    *    the sequence
    * @param prefix
    *    the sequence to check.
    * @return true if the contents of this are the same as <code>anotherString</code>.
    */
   public static boolean startsWith(CharSequence sequence, CharSequence prefix) {
      return startsWith(sequence, prefix, 0);
   }
   
   /**
    * Check if the <code>toffset</code> chars from this string are the same as <code>anotherString</code>.
    * @param sequence
    *    the sequence
    * @param prefix
    *    the sequence to check.
    * @param toffset
    *    the index to ignore chars.
    * @return true if the contents of this are the same as <code>anotherString</code>.
    */
   public static boolean startsWith(CharSequence sequence, CharSequence prefix, int toffset) {
      int to = toffset;
      int po = 0;
      int pc = prefix.length();
      // Note: toffset might be near -1>>>1.
      if ((toffset < 0) || (toffset > sequence.length() - pc)) {
         return false;
     }
      while (--pc >= 0) {
         if (sequence.charAt(to++) != prefix.charAt(po++)) {
         return false;
         }
     }
     return true;
      
   }
   
   /**
    * Returns the index within this string of the first occurrence of
    * the specified character. If a character with value
    * <code>ch</code> occurs in the character sequence represented by
    * this <code>String</code> object, then the index of the first such
    * occurrence is returned. For values of <code>ch</code> in the
    * range from 0 to 0xFFFF (inclusive), this is the smallest value
    * <i>k</i> such that:
    * <blockquote><pre>
    * this.charAt(<i>k</i>) == ch
    * </pre></blockquote>
    * is true. For other values of <code>ch</code>, it is the
    * smallest value <i>k</i> such that:
    * <blockquote><pre>
    * this.codePointAt(<i>k</i>) == ch
    * </pre></blockquote>
    * is true. In either case, if no such character occurs in this
    * string, then <code>-1</code> is returned.
    * <p>
    * In this implmentation it uses a brute  force method.
    *
    * @param sequence
    *     the sequence.
    * @param ch
    *         a character (Unicode code point).
    * @return  the index of the first occurrence of the character in the
    *          character sequence represented by this object, or
    *          <code>-1</code> if the character does not occur.
    */
   public static int indexOf(CharSequence sequence, char ch) {
      return indexOf(sequence, ch, 0);
   }


   /**
    * Returns the index within this string of the first occurrence of the
    * specified character, starting the search at the specified index.
    * <p>
    * If a character with value <code>ch</code> occurs in the
    * character sequence represented by this <code>String</code>
    * object at an index no smaller than <code>fromIndex</code>, then
    * the index of the first such occurrence is returned. For values
    * of <code>ch</code> in the range from 0 to 0xFFFF (inclusive),
    * this is the smallest value <i>k</i> such that:
    * <blockquote><pre>
    * (this.charAt(<i>k</i>) == ch) {@code &&} (<i>k</i> &gt;= fromIndex)
    * </pre></blockquote>
    * is true. For other values of <code>ch</code>, it is the
    * smallest value <i>k</i> such that:
    * <blockquote><pre>
    * (this.codePointAt(<i>k</i>) == ch) {@code &&} (<i>k</i> &gt;= fromIndex)
    * </pre></blockquote>
    * is true. In either case, if no such character occurs in this
    * string at or after position <code>fromIndex</code>, then
    * <code>-1</code> is returned.
    *
    * <p> There is no restriction on the value of <code>fromIndex</code>. If it                                                                                                                                                                                             
    * is negative, it has the same effect as if it were zero: this entire                                                                                                                                                                                                                 
    * string may be searched. If it is greater than the length of this                                                                                                                                                                                                                   
    * string, it has the same effect as if it were equal to the length of                                                                                                                                                                                                                
    * this string: {@code -1} is returned.
    *
    * <p>All indices are specified in <code>char</code> values
    * (Unicode code units).
    *
    * @param ch
    *         a character (Unicode code point).
    * @param fromIndex
    *         the index to start the search from.
    * @return  the index of the first occurrence of the character in the
    *          character sequence represented by this object that is greater
    *          than or equal to <code>fromIndex</code>, or
    *          <code>-1</code> if the character does not occur.
    */
   public static int indexOf(CharSequence sequence, char ch,  int fromIndex) {
      int max = sequence.length();
      // A negative fromIndex counts as 0; one past the end returns -1.
      for (int i = Math.max(0, fromIndex); i < max; i++) {
         if (sequence.charAt(i) == ch) {
            return i;
      }
     }
     return -1;
   } 

   
   /**
    * Returns the index within this string of the first occurrence of
    * the specified character, ignoring case. 
    * @param sequence
    *       the sequence 
    * @param ch
    *         a character (7bit ASCII)
    * @return  the index of the first occurrence of the character in the
    *          character sequence represented by this object, or
    *          <code>-1</code> if the character does not occur.
    */
   public static int indexOfIgnoreCase(CharSequence sequence, char ch) {
      return indexOfIgnoreCase(sequence, ch, 0);
   }

   
   /**
    * Returns the index within this string of the first occurrence of the
    * specified character, ignoring case, starting the search at the specified index.
    *
    * @param sequence
    *       the sequence 
    * @param ch
    *         a character (7bit ASCII).
    * @param fromIndex
    *         the index to start the search from.
    * @return  the first index of the character in the
    *          character sequence represented by this object that is greater
    *          than or equal to <code>fromIndex</code>, or
    *          <code>-1</code> if the character does not occur.
    */
   public static int indexOfIgnoreCase(CharSequence sequence, char ch,  int fromIndex) {
      // Both sides are upper-cased, so only case pairs that map to a single char compare as equal.
      ch = Character.toUpperCase(ch);
      int max = sequence.length();
      for (int i = Math.max(0, fromIndex); i < max; i++) {
         if (Character.toUpperCase(sequence.charAt(i)) == ch) {
            return i;
      }
     }
     return -1;
   } 
   /**
    * Returns the index within this string of the last occurrence of
    * the specified character. This is the largest index for the character in this sequence.
    * @param sequence
    *     the sequence.
    * @param ch
    *         a character (Unicode code point).
    * @return  the index of the last occurrence of the character in the
    *          character sequence represented by this object, or
    *          <code>-1</code> if the character does not occur.
    */
   public static int lastIndexOf(CharSequence sequence, char ch) {
      return lastIndexOf(sequence, ch, sequence.length()-1);
   }


   /**
    * Returns the index within this string of the last occurrence of the
    * specified character, searching backward starting at the specified index.
    * <p>
    * <p>All indices are specified in <code>char</code> values
    * (Unicode code units).
    *
    * @param sequence
    *     the sequence.
    * @param ch
    *         a character (Unicode code point).
    * @param fromIndex
    *         the index next to be testet.
    * @return  the index of the last occurrence of the character in the
    *          character sequence represented by this object that is less
    *          than or equal to <code>fromIndex</code>, or
    *          <code>-1</code> if the character does not occur before that point.
    */
   public static int lastIndexOf(CharSequence sequence, char ch,  int fromIndex) {
      // A fromIndex beyond the end is clamped to the last index; a negative one returns -1.
      int i = Math.min(fromIndex, sequence.length() -1);
      while( i >= 0 ) {
         if (sequence.charAt(i) == ch) {
            return i;
         }
         i--;
       }
       return -1;
   } 

   /**
    * Returns the index within this string of the first occurrence of the
    * specified substring.    *     
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @return  the index of the first occurrence of the specified substring,
    *          or <code>-1</code> if there is no such occurrence.
    */
   public static int indexOf(CharSequence sequence, CharSequence target) {
      return indexOf(sequence, target, 0);
   }


   /**
    * Returns the index within this string of the first occurrence of the
    * specified substring, starting at the specified index.
    *
    * <p>There is no restriction on the value of <code>fromIndex</code>. If                                                                                                                                                                                             
    * is negative, it has the same effect as if it were zero: this entire                                                                                                                                                                                                                 
    * string may be searched. If it is greater than the length of this                                                                                                                                                                                                                   
    * string, it has the same effect as if it were equal to the length of                                                                                                                                                                                                                
    * this string: {@code -1} is returned.
    *
    * All indices are specified in <code>char</code> values
    * (Unicode code units).
    *
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @param fromIndex
    *     the index from which to start the search.
    * @return  the index of the first occurrence of the specified substring,
    *          starting at the specified index,
    *          or <code>-1</code> if there is no such occurrence.
    */
   public static int indexOf(CharSequence sequence, CharSequence target,  int fromIndex) {
      // An empty target returns -1, unlike String.indexOf, which returns fromIndex.
      if (target.length() == 0) {
         return -1;
      }
      char first  = target.charAt(0);
      int target_count = target.length();
      int source_count = sequence.length();
      int max = source_count ;
      for (int i = Math.max(0, fromIndex); i < max; i++) {
          /* Look for first character. */
          while (i < max && sequence.charAt(i) != first) {
              i++;
          }
          // Stops once too few chars remain for the target to fit, e.g. source length 5, target
          // length 3, i 3 gives 6 > 5.
          if (i + target_count > max) {
           return -1;
          }
          /* Found first character, now look at the rest of the target */
          int j = i + 1;
          int k = 1;
          // The earlier length check keeps j within the sequence during this comparison.
          while ( k < target_count && sequence.charAt(j++) == target.charAt(k) ) {
              k++;
          }
          if (k == target_count) {
              return i;
          }
      }

      return -1;
  }
   /**
    * Returns the index within this string of the first occurrence of the
    * specified substring, ignoring case.   *
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @return  the index of the first occurrence of the specified substring,
    *          or <code>-1</code> if there is no such occurrence.
    */
   public static int indexOfIgnoreCase(CharSequence sequence, CharSequence target) {
      return indexOfIgnoreCase(sequence, target, 0);
   }


   /**
    * Returns the index within this string of the first occurrence of the
    * specified substring, ignoring case, starting at the specified index.
    *
    * <p>There is no restriction on the value of <code>fromIndex</code>. If                                                                                                                                                                                             
    * is negative, it has the same effect as if it were zero: this entire                                                                                                                                                                                                                 
    * string may be searched. If it is greater than the length of this                                                                                                                                                                                                                   
    * string, it has the same effect as if it were equal to the length of                                                                                                                                                                                                                
    * this string: {@code -1} is returned.
    *
    * All indices are specified in <code>char</code> values
    * (Unicode code units).
    *
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @param fromIndex
    *     the index from which to start the search.
    * @return  the index of the first occurrence of the specified substring,
    *          starting at the specified index,
    *          or <code>-1</code> if there is no such occurrence.
    */
   public static int indexOfIgnoreCase(CharSequence sequence, CharSequence target,  int fromIndex) {
      if (target.length() == 0) {
         return -1;
      }
      // The first char is upper-cased once, outside the scan loop.
      char first  = Character.toUpperCase(target.charAt(0));
      int target_count = target.length();
      int source_count = sequence.length();
      int max = source_count ;
      for (int i = Math.max(0, fromIndex); i < max; i++) {
            /* Look for first character. */
          while (i < max && Character.toUpperCase(sequence.charAt(i)) != first) {
              i++;
          }
          if (i + target_count > max) {
           return -1;
          }
          /* Found first character, now look at the rest of the target */
          int j = i + 1;
          int k = 1;
          while ( k < target_count && 
                Character.toUpperCase(sequence.charAt(j++)) == Character.toUpperCase(target.charAt(k)) ) {
              k++;
          }
          if (k == target_count) {
              return i;
          }
      }

      return -1;
  }

   /**
    * Returns the index within this string of the last occurrence of the
    * specified substring.    *
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @return
    *    the index of the last occurrence of the specified substring,
    *    or {@code -1} if there is no such occurrence.
    */
   public static int lastIndexOf(CharSequence sequence, CharSequence target) {
      return lastIndexOf(sequence, target, sequence.length()-1);
   }

  /**
    * Returns the index within this sequence of the last occurrence of the
    * specified subsequence.        
    * <p>All indices are specified in <code>char</code> values
    * (Unicode code units).
    *
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @param fromIndex
    *     the index to start the search backward from.
    * @return
    *     the  index of the last occurrence of the specified substring,
    *     starting at the specified index,
    *     or {@code -1} if there is no such occurrence.
    */
   public static int lastIndexOf(CharSequence sequence, CharSequence target,  int fromIndex) {
      // An empty target returns -1 rather than a position.
      if (target.length() == 0) {
         return -1;
      }
      char last  = target.charAt(target.length() -1 );
      int target_index_content_first = 0;
      int target_index_content_last = target.length() - 1;
      // fromIndex is the latest start, as in String.lastIndexOf: the match may end up to the
      // target length minus 1 after it.
      int source_index_content_last = Math.min(fromIndex, sequence.length() - target.length()) + target.length() - 1;
      while (source_index_content_last >= 0) {
          while(source_index_content_last >= 0 && sequence.charAt(source_index_content_last) !=  last) {
             source_index_content_last--;
          }
          // Returns -1 when the match would have to start before index 0, which also covers the
          // scan running off the front.
          if (source_index_content_last - target_index_content_last < target_index_content_first) {
             return -1;
          }
          int source_index_current  = source_index_content_last;
          int target_index_current = target_index_content_last;
          
          /* Found last character, now look at the rest of the target */
          target_index_current--;
          while ( target_index_current >= target_index_content_first) {
              source_index_current--;
             if (sequence.charAt(source_index_current) != target.charAt(target_index_current)) {
                 break;
             }
              target_index_current--;
          }
          if (target_index_current < target_index_content_first) {
              // After the full match source_index_current is the start of the match.
              return source_index_current;
          }
          // On a mismatch, the scan continues one char left of the last candidate end.
          source_index_content_last--;
      }

      return -1;
  }

   /**
    * Returns the index within this sequence of the last occurrence of the
    * specified subsequence ignoring the case.    *
    * <p>All indices are specified in <code>char</code> values
    * (Unicode code units).
    *
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @return
    *     the index of the last occurrence of the specified substring,
    *     starting at the specified index,
    *     or {@code -1} if there is no such occurrence.
    */

   public static int lastIndexOfIgnoreCase(CharSequence sequence, CharSequence target) {
      return lastIndexOfIgnoreCase(sequence, target, sequence.length() -1);
   }


   /**
    * Returns the index within this string of the last occurrence of the
    * specified substring ignoring the case. 
    * searching backward starting at the specified index.    *
    * <p>All indices are specified in <code>char</code> values
    * (Unicode code units).
    *
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
    * @param fromIndex
    *     the index to start the search backward from.
    * @return
    *     the index of the last occurrence of the specified substring,
    *     starting at the specified index,
    *     or {@code -1} if there is no such occurrence.
    */
   public static int lastIndexOfIgnoreCase(CharSequence sequence, CharSequence target,  int fromIndex) {
      if (target.length() == 0) {
         return -1;
      }
      char last  = Character.toUpperCase(target.charAt(target.length() - 1));
      int target_index_content_first = 0;
      int target_index_content_last = target.length() - 1;
      // Here fromIndex is the latest start too: the end limit is fromIndex plus the target length
      // minus 1.
      int source_index_content_last = Math.min(fromIndex + target.length() - 1, sequence.length() -1 );
      while (source_index_content_last >= 0) {
         while(source_index_content_last >= 0 &&  Character.toUpperCase(sequence.charAt(source_index_content_last)) !=  last) {
            source_index_content_last--;
         }
         if (source_index_content_last - target_index_content_last < target_index_content_first) {
            return -1;
         }
         int source_index_current  = source_index_content_last;
         int target_index_current = target_index_content_last;
         
         /* Found last character, now look at the rest of the target */
         target_index_current--;
         while ( target_index_current >= target_index_content_first) {
             source_index_current--;
            if (Character.toUpperCase(sequence.charAt(source_index_current)) != Character.toUpperCase(target.charAt(target_index_current))) {
                break;
            }
             target_index_current--;
         }
         if (target_index_current < target_index_content_first) {
             return source_index_current;
         }
         source_index_content_last--;
      }
      return -1;
   }
  /**
    * Returns true if the source sequence contains the target.
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
   * @return
  *        true if the source sequence contains the target
   */
   public static boolean contains(CharSequence sequence, CharSequence target) {
      if (indexOf(sequence, target) >= 0) {
         return true;
      }
      return false;
   }
   
   /**
    * Returns true if the source sequence contains the target ignoring case.
    * @param sequence
    *     the sequence.
    * @param target
    *     the substring to search for.
   * @return
  *        true if the source sequence contains the target ignoring case.
   */
   public static boolean containsIgnoreCase(CharSequence sequence, CharSequence target) {
      if (indexOfIgnoreCase(sequence, target) >= 0) {
         return true;
      }
      return false;
   }
   
   /**
    * Search and count all escaped chars.
    * Special handling example: "double[2\\]" contains only one escaping char not two!
    * @param sequence
    *        the sequence to be checked.
    * @return
    *    the number of escapes found.
    */
   public static int countEscapedChars(CharSequence sequence) {
      return countEscapedChars(sequence, 0);
   }


   /**
    * Search and count all escaped chars from char offset index.
    * Special handling example: "double[2\\]" contains only one escaping char not two!
    * @param sequence
    *    the sequence to be checked.
    * @param fromIndex
    *    the position to start the count.
    * @return
    *    the number of escaped found in the string.
    */
   public static int countEscapedChars(CharSequence sequence,  int fromIndex) {
      return countEscapedChars(sequence, fromIndex, sequence.length());
   }
   /**
    * Search and count all escaped chars from fromIndex to endIndex. 
    * Special handling example: "double[2\\]" contains only one escaping char not two!
    * @param sequence
    *    the sequence to be checked.
    * @param fromIndex
    *    the position to start the count.
    * @param endIndex
    *    the end position.
    * @return
    *    the number of escapes found. 
    */
   public static int countEscapedChars(CharSequence sequence, int fromIndex, int endIndex) {
      int out = 0;
      // Only the first of two backslashes in a row is counted, and the char at fromIndex always
      // counts, whatever came before it.
      for (int i = fromIndex ; i < endIndex ; i++) {
         // a backslash directly following another backslash is not counted
         if (sequence.charAt(i) == '\\' && (i <= fromIndex || sequence.charAt(i - 1) != '\\')) {
            out++;
         }
      }
      return out;
   }
   /**
    * Count all appearence of the target in the sequence.
    * @param sequence
    * @param target
    * @return
    *    the lettercount.
    */
   public static int count(CharSequence sequence, CharSequence target) {
      int out = 0;
      int length = sequence.length();
      int targetLength = target.length();      
      for (int a = 0 ; a < length ; a++) {
         if (sequence.charAt(a) == target.charAt(0)) {
            boolean hit = true;
            for (int b = 1 ; hit && b < targetLength ; b++) {
               if (a + b >= length || sequence.charAt(a+b) != target.charAt(b)) {
                  hit = false;
               }
            }
            if (hit) {
               out++;
            }
         }
      }
      return (out);    
   }

   /**
    * Check if the first chars of this string are the same as <code>anotherString</code>.
    * @param sequence
    *    the sequence
    * @param prefix
    *    the sequence to check.
    * @return true if the contents of this are the same as <code>anotherString</code>.
    */
   public static boolean startsWithIgnoreCase(CharSequence sequence, CharSequence prefix) {
      return startsWithIgnoreCase(sequence, prefix, 0);
   }
   
   /**
    * Check if the <code>toffset</code> chars from this string are the same as <code>anotherString</code>.
    * @param sequence
    *    the sequence
    * @param prefix
    *    the sequence to check.
    * @param toffset
    *    the index to ignore chars.
    * @return true if the contents of this are the same as <code>anotherString</code>.
    */
   public static boolean startsWithIgnoreCase(CharSequence sequence, CharSequence prefix, int toffset) {
      int to = toffset;
      int po = 0;
      int pc = prefix.length();
      // Note: toffset might be near -1>>>1.
      if ((toffset < 0) || (toffset > sequence.length() - pc)) {
         return false;
     }
      while (--pc >= 0) {
         if (Character.toUpperCase(sequence.charAt(to++)) != Character.toUpperCase(prefix.charAt(po++))) {
            return false;
         }
     }
     return true;
      
   }
   
   /**
    * Returns a new character sequence that is a subsequence of this 
    * character sequence, starting with the character at the specified index
    * and extending to the end of this character sequence. The length
    * (in <code>char</code>s) of the
    * returned sequence is <code>length() - start</code>. 
    *
    * @param start
    *   The start index, inclusive.
    *
    * @return
    *   The specified subsequence.
    */
   public static CharSequence subSequence(CharSequence sequence, int start) {
      return subSequence(sequence, start, sequence.length());
   }
   
   /**
    * Returns a new character sequence that is a subsequence of this
    * sequence, starting with the <code>char</code> value at the
    * specified index and ending with the <code>char</code> value at
    * index {@code end - 1}.  The length (in <code>char</code>s) of the
    * returned sequence is {@code end - start}, so if {@code start ==
    * end} then an empty sequence is returned.
    * @param sequence
    *          the sequence.
    * @param start
    *          the start index, inclusive.
    * @param end
    *          the end index, exclusive.
    *
    * @return
    *   The specified subsequence, a new <code>CharSequence</code> that contains
    *   the specified characters, in the same order as they appeared in the given
    *   sequence, this sequence if start and end spawn the complete sequence
    *   or on request of an subsequence this instance,
    *   unless start and end are the same value.
    */
   public static CharSequence subSequence(CharSequence sequence, int start, int end) {
     // Equal start and end return the empty string without checking bounds.
     if (start == end) {
       return EMPTY_STRING;
     } 
     // The full range returns the input itself, not a copy.
     if (start == 0 && end == sequence.length()) {
         return sequence;
     } 
     // A SubCharSequence makes its own subsequence; other types are wrapped through
     // SubCharSequence.from.
     if (sequence instanceof SubCharSequence) {
        return sequence.subSequence(start, end);
     } else {
        return SubCharSequence.from(sequence, start, end);
     }
   } 
   
}
