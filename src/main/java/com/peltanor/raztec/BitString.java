/*
 * Holds a sequence of bits as a string of '0' and '1' characters. Bits are appended by value and
 * width and read back from either the front or the end, and each read removes what it returns.
 */
package com.peltanor.raztec;

import java.math.BigInteger;

/**
 * Utility class for adding and changing a string of bits
 */
class BitString {
	
	/**
	 * Constructor
	 */
	public BitString() {
		
	}
	
	// Binary String
	protected String value="";
	
	/**
	 * Add bits
	 * 
	 * @param number
	 * 
	 * @param bits
	 */
	public void addBits(int number, int bits) {
		// Appends the low bits of number, highest bit first. For example, addBits(5,4) appends
		// "0101". Higher bits of number are ignored.
		for (int i=bits-1;i>=0;i--) {
			int mask=(int)Math.pow(2,i);
			if ((number&mask)==0)
				value += "0";
			else
				value += "1";
		}
	}
	
	/**
	 * Concatenate another bit string
	 * 
	 * @param bs
	 */
	public void concatenate(BitString bs) {
		value += bs.value;
	}
	
	/**
	 * Get bit string length
	 * 
	 * @return value
	 */
	public int getLength() {
		return value.length();
	}
	
	/**
	 * Get and remove the next bits in the string
	 * 
	 * @param bits
	 * 
	 * @return value
	 */
	public int getAndRemoveBits(int bits) {
		// Reading from an empty string returns 1. A short string is padded with ones: "01" read
		// with bits=4 gives "0111", which is 7. When bits equals the length, the whole string is
		// taken without padding.
		if (value.length()==0)
			return 1;
		String s="";
	
		if (bits<value.length()) {
			s=value.substring(0,bits);
			value=value.substring(bits,value.length());
		}
		else {
			s=value;
			value="";
			// Pad with ones at the end
			while(s.length()<bits)
				s=s+"1";
		}
		return toInt(s);
	}
	
	/**
	 * FILO version: gets and removes the last bits in the string
	 * 
	 * @param bits number
	 * 
	 * @return value
	 */
	public int getAndRemoveBitsFILO(int bits) {
		// Unlike the front read, an empty string gives 0 here and a short string is returned
		// without padding. For example, "0110" read with bits=2 returns 2 and leaves "01".
		if (value.length()==0)
			return 0;
		String s="";
	
		if (bits<value.length()) {
			s=value.substring(value.length()-bits,value.length());
			value=value.substring(0,value.length()-bits);
		}
		else {
			s=value;
			value="";
		}
		
		return toInt(s);
	}
	
	
	/**
	 * Converts binary string to int
	 * 
	 * @param s The binary String
	 * @return Binary encoded int
	 */
	private int toInt(String s) {
		// Parses the string in base 2 and keeps the low 32 bits as an int.
		return new BigInteger(s, 2).intValue();
	}
	
}
