/*
 * Growable char buffer offering append, indexed read and write, and reset. Capacity doubles when
 * the buffer is full, and toString copies only the first count characters.
 */
package net.brileria.mobiledesk;

public class MStringBuffer
{
  /**
   * Slots at or beyond count may hold leftovers from before delete. charAt and toString never read
   * them.
   */
  private char value[];
  private int count;

  public MStringBuffer() {
    this(16);
  }
  public MStringBuffer(int initialCapacity) {
    count = 0;
    value = new char[initialCapacity];
  }
  /**
   * Checks only the five unaccented Latin vowels, ignoring case.
   */
  public static boolean isVowel(char ch){
    switch(Character.toUpperCase(ch)){
      case 'A': case 'E': case 'I': case 'O': case 'U':
      return true;
    }
    return false;
  }
  public void append(char ch) {
    if (count == value.length) {
      // Doubling keeps appends cheap on average. Math.max covers a zero initial capacity, which
      // grows 0 to 1, then to 2, then to 4. With the default 16, the 17th append grows the array
      // to 32.
      char newValue[] = new char[Math.max(1, 2*count)];
      System.arraycopy(value, 0, newValue, 0, count);
      value = newValue;
    }
    value[count++] = ch;
  }
  public void append(String x)
  {
    for(int i=0;i<x.length();i++) {
      this.append(x.charAt(i));
    }
  }

  public int capacity()
  {
    return value.length;
  }

  public char charAt(int i) {
    if ((i < 0) || (i >= count))
        throw new StringIndexOutOfBoundsException(i);
    return value[i];
  }
  /**
   * Resets the length only; the capacity and the old characters remain.
   */
  public void delete()
  {
    count = 0;
  }
  public int length()
  {
      return count;
  }
  /**
   * The character comes first, then the index. There is no growth here: writing at index count
   * extends the length by one, and any lower index replaces a character in place.
   */
  public void setCharAt(char ch, int i) {
    value[i]=ch;
    if( i == count)
      count++;
  }
  public String toString() {
    return (count==0) ? ""
        : (count==1) ? (new Character(value[0])).toString()
        : (new String(value,0,count));
  }
}
