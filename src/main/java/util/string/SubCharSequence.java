/*
 * Represents a read-only window over another CharSequence as a backing sequence plus begin and end
 * offsets, so slicing and joining share characters instead of copying them. Slices taken with
 * subSequence or substring stay on the same backing object with shifted offsets, and append merges
 * adjacent slices of one backing object back into a single window. toString and hashCode cache
 * their results in fields, and equals compares content with any CharSequence.
 */
package util.string;

public class SubCharSequence implements CharSequence {

	/**
	 * Backing sequence; beginIndex and endIndex are absolute offsets into it, while every public
	 * index argument is relative to beginIndex.
	 */
	private final CharSequence value;
	private final int beginIndex;
	private final int endIndex;
	private final int length;

	/**
	 * Filled lazily by toString, or at construction when a whole sequence is wrapped.
	 */
	protected String string;
	private int hash;

	private SubCharSequence(CharSequence sequence) {
		this(sequence, 0, sequence.length());
		this.string = sequence.toString();
	}

	/**
	 * Unlike the checked constructor, performs no range checks and takes the length as endIndex -
	 * beginIndex.
	 */
	protected SubCharSequence(int beginIndex, int endIndex) {
		this.value = "";
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.length = endIndex - beginIndex;
	}

	/**
	 * Requires 0 <= beginIndex <= endIndex <= sequence.length() before storing the range.
	 */
	protected SubCharSequence(CharSequence sequence, int beginIndex, int endIndex) {
		if (beginIndex < 0) {
			throw new StringIndexOutOfBoundsException(beginIndex);
		}
		if (endIndex > sequence.length()) {
			throw new StringIndexOutOfBoundsException(endIndex);
		}
		int subLen = endIndex - beginIndex;
		if (subLen < 0) {
			throw new StringIndexOutOfBoundsException(subLen);
		}
		this.value = sequence;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
		this.length = endIndex - beginIndex;
	}

	public static SubCharSequence from(CharSequence sequence) {
		if (sequence instanceof SubCharSequence) {
			return (SubCharSequence) sequence;
		}
		if (sequence == null) {
			return null;
		}
		return new SubCharSequence(sequence);
	}

	/**
	 * Reuses the given instance only when it starts at offset 0 of its own backing value and the
	 * range covers all of it; otherwise the given sequence itself, even a SubCharSequence, becomes
	 * the backing value of the new window.
	 */
	public static SubCharSequence from(CharSequence sequence, int beginIndex, int endIndex) {
		if (sequence instanceof SubCharSequence) {
			SubCharSequence subCharSequence = (SubCharSequence) sequence;
			if (subCharSequence.beginIndex == 0 && beginIndex == 0 && endIndex == sequence.length()) {
				return subCharSequence;
			}
		}
		return new SubCharSequence(sequence, beginIndex, endIndex);
	}

	public CharSequence append(CharSequence sequence) {
		if (sequence.length()<=0){
			return this;
		}
		if (this.length() == 0) {
			return SubCharSequence.from(sequence);
		}
		if (sequence instanceof SubCharSequence) {
			SubCharSequence subCharSequence = (SubCharSequence) sequence;
			// Merging needs the very same backing object (reference comparison) and touching
			// ranges: [2,5) followed by [5,9) becomes one window [2,9).
			if (subCharSequence.value == this.value && subCharSequence.beginIndex==this.endIndex) {
				return new SubCharSequence(this.value, this.beginIndex, subCharSequence.endIndex);
			}
		}
		return new ConcatenatedCharSequence(this, sequence);
	}

	public SubCharSequence substring(int beginIndex) {
		return this.substring(beginIndex, this.length());
	}

	public SubCharSequence substring(int beginIndex, int endIndex) {
		// The cast holds because subSequence returns either this or a new SubCharSequence.
		return (SubCharSequence) subSequence(beginIndex, endIndex);
	}

	public int getBeginIndex() {
		return 	beginIndex;
	}
	
	public int getEndIndex() {
		return 	endIndex;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(int index) {
		// Index is relative: on a window [3,10), charAt(6) reads value.charAt(9) and charAt(7)
		// throws.
		if ((index < 0) || (beginIndex + index >= this.endIndex)) {
			throw new ArrayIndexOutOfBoundsException(index);
		}
		return value.charAt(beginIndex + index);
	}

	@Override
	public CharSequence subSequence(int start, int end) {
		// Converts the relative arguments to absolute offsets: subSequence(2,4) on a window [3,10)
		// yields [5,7).
		int beginIndex = this.beginIndex + start;
		int endIndex = this.beginIndex + end;
		// A request for the whole window returns this before any bounds check.
		if (beginIndex == this.beginIndex && endIndex == this.endIndex) {
			return this;
		}
		if (start < 0) {
			throw new StringIndexOutOfBoundsException(start);
		}
		if (endIndex > this.endIndex) {
			throw new StringIndexOutOfBoundsException(end);
		}
		int subLen = endIndex - beginIndex;
		if (subLen < 0) {
			throw new StringIndexOutOfBoundsException(subLen);
		}
		return new SubCharSequence(this.value, beginIndex, endIndex);
	}

	@Override
	public String toString() {
		if (string == null){
			string = value.subSequence(beginIndex, endIndex).toString();
		}
		return string;
	}

	/** 元の String.hashCode() と一致するようにする */
	@Override
	public int hashCode() {
		if (this.hash != 0){
			return this.hash;
		}
		// A cached string supplies the hash without walking the characters.
		if (this.string != null){
			return this.hash = this.string.hashCode();
		}
		int h = 0;
		int length = length();
		for (int i = 0; i < length; i++) {
			h = 31 * h + charAt(i);
		}
		return this.hash = h;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof CharSequence) {
			CharSequence anotherOperand = (CharSequence) obj;
			if (this.length() != anotherOperand.length()) {
				return false;
			}
			for (int i = this.length() - 1; i >= 0; i--) {
				if (this.charAt(i) != anotherOperand.charAt(i)) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

}
