/*
 * A growable buffer of int values: the put methods append one value, a string's chars or an int
 * array, and the readers return only the first count entries. count alone records how much of the
 * array is in use, so delete resets it and leaves old values in place to be overwritten.
 */
package net.brileria.mobiledesk;

public class MIntBuffer
{
	private int[] value;
	/**
	 * Number of used slots; anything at index count or beyond is not part of the contents.
	 */
	private int count;

	public MIntBuffer()
	{
		this(16);
	}

	public MIntBuffer(int initCapacity)
	{
		count = 0;
		value = new int[initCapacity];
	}

	public static MIntBuffer fromString(String s)
	{
		MIntBuffer ms = new MIntBuffer();
		ms.put(s);
		return ms;
	}

	public String asString()
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++)
		{
			// Each int is narrowed to a char, so values above 0xFFFF lose their high bits.
			sb.append((char) (value[i]));
		}
		return sb.toString();
	}

	public int capacity()
	{
		return value.length;
	}

	public void delete()
	{
		count = 0;
	}

	public boolean equals(MIntBuffer mintBuffer)
	{
		boolean isEqual = false;

		// Capacity is ignored: a 16-slot and a 32-slot buffer holding the same 3 values compare
		// equal.
		if (mintBuffer != null && this.length() == mintBuffer.length())
		{
			for (int i = 0; i < count; i++)
			{
				if (value[i] != mintBuffer.get(i))
				{
					return isEqual;
				}
			}
			isEqual = true;
		}

		return isEqual;
	}

	/**
	 * Bounds come from the array, not count, so an index between count and capacity returns a
	 * leftover or zero value.
	 */
	public int get(int i)
	{
		return value[i];
	}

	public int length()
	{
		return count;
	}

	public void put(char ch)
	{
		put((int) ch);
	}

	public void put(int ch)
	{
		if (count == value.length)
		{
			// When full the array doubles: the 17th put into a 16-slot buffer copies 16 values
			// into 32 slots.
			int[] tmp = new int[count * 2];
			System.arraycopy(value, 0, tmp, 0, count);
			value = tmp;
		}
		value[count] = ch;
		count++;
	}

	public void put(String s)
	{
		if (s != null)
		{
			for (int i = 0; i < s.length(); i++)
			{
				put(s.charAt(i));
			}
		}
	}

	public void put(int[] ch)
	{
		if (ch != null)
		{
			for (int i = 0; i < ch.length; i++)
			{
				put(ch[i]);
			}
		}
	}

	public int[] toIntArray()
	{
		// A copy trimmed to count, so later puts do not change it.
		int[] stream = new int[count];
		System.arraycopy(value, 0, stream, 0, count);
		return stream;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("[" + count + ": ");
		for (int i = 0; i < count; i++)
		{
			sb.append("{" + String.valueOf(value[i]) + "}");
		}
		sb.append("]");
		return sb.toString();
	}
}
