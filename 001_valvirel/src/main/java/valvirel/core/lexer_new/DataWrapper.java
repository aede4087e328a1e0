/*
 * Holds lexer input with optional per-char taint: append adds data at end, lexers advance offset,
 * replace and insert edit at offset, and compact drops what was consumed. The taint array is made
 * on the first tainted append and resized with the buffer, so both keep the same indexes.
 */
package valvirel.core.lexer_new;

import java.util.Arrays;

import valvirel.core.tainting.TaintData;

/**
 * A mutable window over a char buffer: the lexers read from offset to end (exclusive), and
 * edits move end. Each char may carry its taint data, kept in step with the chars.
 */
public final class DataWrapper {
  public int offset;
  public int end;

  private char[] buffer;
  // null while no tainted char was appended
  private TaintData[] taint;

  public DataWrapper(int capacity) {
    buffer = new char[capacity];
  }

  public int available() {
    return end - offset;
  }

  public char charAt(int index) {
    return buffer[index];
  }

  // Returns the index of c in [from, end), or -1.
  public int indexOf(char c, int from) {
    for (int i = from; i < end; ++i) {
      if (buffer[i] == c) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns s.length() on a full match, the number of chars matched when the data ends first,
   * and -1 on a mismatch.
   */
  public int match(int pos, String s) {
    return match(pos, s, false);
  }

  public int matchIgnoreCase(int pos, String s) {
    return match(pos, s, true);
  }

  private int match(int pos, String s, boolean ignoreCase) {
    // n stops at the data's end, so with only abc left, matching abcd returns 3; at pos == end it
    // returns 0.
    int n = Math.min(s.length(), end - pos);
    for (int i = 0; i < n; ++i) {
      char a = buffer[pos + i];
      char b = s.charAt(i);
      if (a != b && !(ignoreCase && Character.toUpperCase(a) == Character.toUpperCase(b))) {
        return -1;
      }
    }
    return n;
  }

  public String toString(int from, int to) {
    return new String(buffer, from, to - from);
  }

  // Replaces len chars at offset with s; the offset stays.
  public void replace(int len, String s) {
    // With end 7 and offset 2, replace(3, "XY") gives delta -1, moves the tail from 5 to 4 and
    // sets end to 6.
    int delta = s.length() - len;
    // Capacity grows before the move so a longer s never writes past the buffer.
    ensureCapacity(end + delta);
    System.arraycopy(buffer, offset + len, buffer, offset + s.length(), end - offset - len);
    s.getChars(0, s.length(), buffer, offset);
    if (taint != null) {
      System.arraycopy(taint, offset + len, taint, offset + s.length(), end - offset - len);
      // The new chars carry no taint, even when the chars they replace did.
      Arrays.fill(taint, offset, offset + s.length(), null);
    }
    end += delta;
  }

  // Inserts s at offset; the offset stays.
  public void insert(String s) {
    replace(0, s);
  }

  public void moveOffset(int n) {
    offset += n;
  }

  /**
   * Appends chars at end; taint is the taint data of chars[from] onwards, or null.
   */
  public void append(char[] chars, int from, int len, TaintData[] taintData) {
    ensureCapacity(end + len);
    System.arraycopy(chars, from, buffer, end, len);
    if (taint == null && taintData != null) {
      taint = new TaintData[buffer.length];
    }
    if (taint != null) {
      // Slots past end may still hold taint after a shrinking replace, so they are cleared first;
      // a short taintData leaves the rest null.
      Arrays.fill(taint, end, end + len, null);
      if (taintData != null) {
        System.arraycopy(taintData, 0, taint, end, Math.min(len, taintData.length));
      }
    }
    end += len;
  }

  // The taint data of [from, to), or null when none of it is tainted.
  public TaintData[] getTaintData(int from, int to) {
    if (taint != null) {
      for (int i = from; i < to; ++i) {
        if (taint[i] != null) {
          // The copy keeps untainted positions as null, indexed from from.
          return Arrays.copyOfRange(taint, from, to);
        }
      }
    }
    return null;
  }

  public char[] getBuffer() {
    return buffer;
  }

  // Drops [0, offset): the rest moves to the front.
  public void compact() {
    System.arraycopy(buffer, offset, buffer, 0, end - offset);
    if (taint != null) {
      System.arraycopy(taint, offset, taint, 0, end - offset);
      // Clearing the vacated tail keeps old taint off chars appended later.
      Arrays.fill(taint, end - offset, end, null);
    }
    end -= offset;
    offset = 0;
  }

  private void ensureCapacity(int capacity) {
    if (capacity > buffer.length) {
      // Growth at least doubles, so repeated appends copy in amortized constant time.
      int size = Math.max(capacity, buffer.length * 2);
      buffer = Arrays.copyOf(buffer, size);
      if (taint != null) {
        taint = Arrays.copyOf(taint, size);
      }
    }
  }
}
