/*
 * Draws an Aztec Code symbol on an AWT Canvas, built from text or from an int array of byte
 * values. When paint finds the redraw flag set or its cached image missing or resized, it calls
 * encodeBitmap. encodeBitmap turns the input into a bit stream through encodeBytes or
 * encodeBytesAsBinary, with processTildes first filling controlChars when tilde handling is on. It
 * then picks a row of CONFIGURATIONS big enough for the data plus correction overhead, cuts the
 * stream into stuffed codewords and appends Reed-Solomon check words. A BitMap receives the mode
 * message and the data, and paint then draws its dark modules into an offscreen image that is
 * copied to the screen.
 */
package com.peltanor.raztec;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.nio.charset.StandardCharsets;

/**
 * Canvas that encodes and draws an Aztec Code symbol.
 */
public class AztecCode extends Canvas
{
	
	
	/**
	 * When true, addStructuredAppend writes the file id, index and counter ahead of the data in
	 * either encoding.
	 */
	protected boolean structuredAppend=false;
	protected String fileId="";
	/**
	 * Counter and index become letters by adding them to 65, so 1 gives 'A' and 26 gives 'Z'.
	 */
	protected int structuredAppendCounter=1;
	protected int structuredAppendIndex=1;
	/**
	 * When true, getModeMessage adds 32 (compact) or 1024 (full) to the length field, but only
	 * while the length is below that offset.
	 */
	protected boolean readerInitialization=false;
	
	protected boolean processTilde=false;
    /**
     * paint re-encodes and repaints when this is true and then clears it; the setters never set
     * it.
     */
    protected boolean redraw=true;

	/**
	 * Offscreen buffer reused by paint until redraw is set or the canvas size no longer matches
	 * it.
	 */
	Image offscreenImage=null;



	/**
	 * Pixel pen position, advanced by addBarWithHeight and reset by paint to the symbol's far
	 * edge.
	 */
	private int currentX=0;
	private int currentY=0;
	// default module size 
	private int moduleSize=4;
	private Color barColor=Color.black;
	private Color backColor=Color.white;
	private int margin=30;
    /**
     * Row of CONFIGURATIONS used by the last encodeBitmap call; -1 before any encoding.
     */
    protected int selectedConfiguration=-1;
    /**
     * Starting row for the size search and the row used as is when autoConfigurate is off.
     */
    protected int preferredConfiguration=CONFIGURATION_15X15_COMPACT;
    protected int configurationType=CONFIGURATION_ANY;
	
	/**
	 * One entry per character of the tilde-processed text: CONTROL_NONE, CONTROL_FNC or an ECI
	 * number; null when tilde processing is off.
	 */
	protected int [] controlChars;

	/**
	 * Set in which the last encodeBytes call ended.
	 */
	private int lastSet;
	
	private static int CONTROL_NONE=-1;
	private static int CONTROL_FNC=0;
    
    public static int CONFIGURATION_ANY=0;
    public static int CONFIGURATION_COMPACT=1;
    public static int CONFIGURATION_FULL=2;
	
    /**
     * Row indices into CONFIGURATIONS; the trailing figure is that row's data-bit capacity, and
     * encodeBitmap treats rows 0, 2, 4 and 6 as compact.
     */
    public static int CONFIGURATION_15X15_COMPACT =	0; // 102 bits
    public static int CONFIGURATION_19X19 =			1; // 126 bits
    public static int CONFIGURATION_19X19_COMPACT =	2; // 240 bits
    public static int CONFIGURATION_23X23 =			3; // 288 bits
    public static int CONFIGURATION_23X23_COMPACT =	4; // 408 bits
    public static int CONFIGURATION_27X27 =			5; // 480 bits
    public static int CONFIGURATION_27X27_COMPACT =	6; // 608 bits
    public static int CONFIGURATION_31X31 =			7; // 704 bits
    public static int CONFIGURATION_37X37 =			8; // 960 bits
    public static int CONFIGURATION_41X41 =			9; // 1248 bits
    public static int CONFIGURATION_45X45 =			10; // 1568 bits
    public static int CONFIGURATION_49X49 =			11; // 1920 bits
    public static int CONFIGURATION_53X53 =			12; // 2300 bits
    public static int CONFIGURATION_57X57 =			13; // 2720 bits
    public static int CONFIGURATION_61X61 =			14; // 3160 bits
    public static int CONFIGURATION_67X67 =			15; // 3640 bits
    public static int CONFIGURATION_71X71 =			16; // 4160 bits
    public static int CONFIGURATION_75X75 =			17; // 4700 bits
    public static int CONFIGURATION_79X79 = 		18; // 5280 bits
    public static int CONFIGURATION_83X83 =			19; // 5880 bits
    public static int CONFIGURATION_87X87 =			20; // 6520 bits
    public static int CONFIGURATION_91X91 =			21; // 7200 bits
    public static int CONFIGURATION_95X95 =			22; // 7900 bits
    public static int CONFIGURATION_101X101 =		23; // 8640 bits
    public static int CONFIGURATION_105X105 =		24; // 9400 bits
    public static int CONFIGURATION_109X109 =		25; // 10200 bits
    public static int CONFIGURATION_113X113 =		26; // 11040 bits
    public static int CONFIGURATION_117X117 =		27; // 11904 bits
    public static int CONFIGURATION_121X121 =		28; // 12792 bits
    public static int CONFIGURATION_125X125 =		29; // 13728 bits
    public static int CONFIGURATION_131X131 =		30; // 14688 bits
    public static int CONFIGURATION_135X135 =		31; // 15672 bits
    public static int CONFIGURATION_139X139 =		32; // 16704 bits
    public static int CONFIGURATION_143X143 =		33; // 17760 bits
    public static int CONFIGURATION_147X147 =		34; // 18840 bits
    public static int CONFIGURATION_151X151 =		35; // 19968 bits


    protected boolean autoConfigurate=true;


	private String codeText="";
    /**
     * ENC_NORMAL uses the character-set modes of encodeBytes; ENC_BINARY puts every byte in one
     * binary-shift run.
     */
    protected int encoding=ENC_NORMAL;
	public static int ENC_NORMAL=0;
	public static int ENC_BINARY=1;

    
    /**
     * Module grid built by encodeBitmap and read by paint.
     */
    protected BitMap bitmap=null;


    /**
     * Column indices into each CONFIGURATIONS row.
     */
    private static int COL_LAYERS=0;
    private static int COL_WIDTH=1;
    private static int COL_HEIGHT=2;
    private static int COL_TOTAL_CODEWORDS=3;
    private static int COL_WORD_SIZE=4;
    private static int COL_DATA_BITS=5;
    private static int unusedValue6=6;
    private static int unusedValue7=7;
    private static int unusedValue8=8;

    /**
     * Per row: layers, width, height, total codewords, codeword size in bits and data-bit
     * capacity, where capacity equals codewords times word size. For example, row 0 has 17 six-bit
     * words, 17*6 = 102, and row 12 has 230 ten-bit words, 230*10 = 2300.
     */
    private static int[][] CONFIGURATIONS={	{1, 15, 15, 17,  6, 102, 13, 12,  6},
												{1, 19, 19, 21,  6, 126, 18, 15,  8},
												{2, 19, 19, 40,  6, 240, 40, 33, 19},
												{2, 23, 23, 48,  6, 288, 49, 40, 24},
												{3, 23, 23, 51,  8, 408, 70, 57, 33},
												{3, 27, 27, 60,  8, 480, 84, 68, 40},
												{4, 27, 27, 76,  8, 608, 110, 89, 53},
												{4, 31, 31, 88,  8, 704, 128, 104, 62},
												{5, 37, 37, 120,  8, 960, 178, 144, 87},
												{6, 41, 41, 156,  8, 1248, 232, 187, 114},
												{7, 45, 45, 196,  8, 1568, 294, 236, 145},
												{8, 49, 49, 240,  8, 1920, 362, 291, 179},
												{9, 53, 53, 230, 10, 2300, 433, 348, 214},
												{10, 57, 57, 272, 10, 2720, 516, 414, 256},
												{11, 61, 61, 316, 10, 3160, 601, 482, 298},
												{12, 67, 67, 364, 10, 3640, 691, 554, 343},
												{13, 71, 71, 416, 10, 4160, 793, 636, 394},
												{14, 75, 75, 470, 10, 4700, 896, 718, 446},
												{15, 79, 79, 528, 10, 5280, 1008, 808, 502},
												{16, 83, 83, 588, 10, 5880, 1123, 900, 559},
												{17, 87, 87, 652, 10, 6520, 1246, 998, 621},
												{18, 91, 91, 720, 10, 7200, 1378, 1104, 687},
												{19, 95, 95, 790, 10, 7900, 1511, 1210, 753},
												{20,101,101, 864, 10, 8640, 1653, 1324, 824},
												{21,105,105, 940, 10, 9400, 1801, 1442, 898},
												{22,109,109,1020, 10,10200, 1956, 1566, 976},
												{23,113,113, 920, 12,11040, 2116, 1694,1056},
												{24,117,117, 992, 12,11904, 2281, 1826,1138},
												{25,121,121,1066, 12,12792, 2452, 1963,1224},
												{26,125,125,1144, 12,13728, 2632, 2107,1314},
												{27,131,131,1224, 12,14688, 2818, 2256,1407},
												{28,135,135,1306, 12,15672, 3007, 2407,1501},
												{29,139,139,1392, 12,16704, 3205, 2565,1600},
												{30,143,143,1480, 12,17760, 3409, 2728,1702},
												{31,147,147,1570, 12,18840, 3616, 2894,1806},
												{32,151,151,1664, 12,19968, 3832, 3067,1914}
												};
	

	
	
	/**
	 * Row i holds code value i in column 0 and the character that code stands for in each set,
	 * with columns 1 to 5 matching MODE_UPPER to MODE_DIGIT and -1 meaning no character. For
	 * example, code 3 is 'B' in upper, 'b' in lower and '1' in digit.
	 */
	private static int[][] CHAR_SETS=
	{ 	
		//       val  upper lower mixed punct digit
		        {0 ,  -1,  -1,  -1,  -1,  -1},
				{1 , 32,  32,  32,  13,	32},
				{2 , 65,  97,  1,   3338,48},
				{3 , 66,  98,  2,   11808,49},
				{4 , 67,  99,  3,   11296,50},
				{5 , 68,  100, 4,   14880,51},
				{6 , 69,  101, 5,   33,   52},
				{7 , 70,  102, 6,   34,   53},
				{8 , 71,  103, 7,   35,   54},
				{9 , 72,  104, 8,   36,   55},
				{10, 73,  105, 9,   37,   56},
				{11, 74,  106, 10,  38,   57},
				{12, 75,  107, 11,  39,   44},
				{13, 76,  108, 12,  40,   46},
				{14, 77,  109, 13,  41,   -1},
				{15, 78,  110, 27,  42,   -1},
				{16, 79,  111, 28,  43,   -1},
				{17, 80,  112, 29,  44,   -1},
				{18, 81,  113, 30,  45,   -1},
				{19, 82,  114, 31,  46,   -1},
				{20, 83,  115, 64,  47,   -1},
				{21, 84,  116, 92,  58,   -1},
				{22, 85,  117, 94,  59,   -1},
				{23, 86,  118, 95,  60,   -1},
				{24, 87,  119, 96,  61,   -1},
				{25, 88,  120, 124, 62,   -1},
				{26, 89,  121, 126, 63,   -1},
				{27, 90,  122, 127, 91,   -1},
				{28, -1,  -1,  -1,  93,   -1},
				{29, -1,  -1,  -1,  123,  -1},
				{30, -1,  -1,  -1,  125,  -1},
			    {31, -1,  -1,  -1,  -1,   -1}
	};
	
	/**
	 * MODE_UPPER to MODE_DIGIT double as CHAR_SETS column numbers; MODE_BINARY has no column.
	 */
	private static int MODE_UPPER=1;
	private static int MODE_LOWER=2;
	private static int MODE_MIXED=3;
	private static int MODE_PUNCT=4;
	private static int MODE_DIGIT=5;
	private static int MODE_BINARY=6;

	
	/**
	 * Prefix codes written by encodeBytes before a character outside the current set. 28 goes
	 * toward lower, 29 toward mixed or from mixed back to upper, 30 toward digit and 31 for binary
	 * shift or out of punct. The 4-bit codes 14 and 15 leave the digit set, and 0 precedes punct,
	 * FNC and ECI.
	 */
	private static int MIXED_TO_UPPER=29;
	private static int PUNCT_TO_UPPER=31;
	private static int DIGIT_TO_UPPER=14;
	private static int PUNCT_SHIFT=0;
	private static int UPPER_SHIFT=28;
	private static int DIGIT_UPPER_SHIFT=15;
	private static int LOWER_LATCH=28;
	private static int MIXED_LATCH=29;
	private static int DIGIT_LATCH=30;
	private static int BINARY_SHIFT=31;

	/**
	 * When non-null, these values are encoded in place of codeText.
	 */
	protected int [] codeBinary=null;

	/**
	 * -1 draws a normal symbol; any other value draws a rune carrying this value in 8 bits.
	 */
	protected int rune=-1;
	
	/**
	 * Percentage of the symbol reserved for check data when encodeBitmap sizes it.
	 */
	protected int correctionLevel=23;



	/**
	 * Splits the stream into B-bit codewords by reading B-1 bits, then adding a stuffed bit or one
	 * more data bit. No codeword comes out all zeros or all ones, and the stream is consumed as it
	 * is read.
	 */
	protected int[] createCodewords(int B, BitString bs)
	{
		int bit=0;
		int codewordCount=0;
		// one extra slot so that a message shorter than B bits still fits
		int[] codewords=new int[(bs.getLength()/B)*2+1];
		while (bs.getLength()>0)
		{
			// With B=6, bits 00000 give 000001 = 1, 11111 give 111110 = 62, and 10110 followed by
			// data bit 1 give 101101 = 45.
			int val=bs.getAndRemoveBits(B-1);
			// In both stuffed cases only B-1 data bits are used and the stuffed bit carries no
			// data.
			if (val==0)
			{
				val=val*2+1;
			}
			else if (val==Math.pow(2,B-1)-1)
			{
				val=val*2+0;
			}
			else
			{
				val=val*2+bs.getAndRemoveBits(1);
			}
			
			codewords[codewordCount++]=val;
		}

		// Copies the used part into an array of exact length, because the one above is only an
		// upper bound.
		int[] result=new int[codewordCount];
		for (int j=0;j<codewordCount;j++)
		{
			result[j]=codewords[j];
		}
		return result;
	}

	/**
	 * Adds the structured-append header to bs when enabled and otherwise writes nothing.
	 */
	protected void addStructuredAppend(BitString bs)
	{
		if (structuredAppend)
		{
			// prefix, then the file id, index and counter as upper case letters separated by spaces
			bs.addBits(MIXED_LATCH,5);
			bs.addBits(MIXED_TO_UPPER,5);
			bs.addBits(findInSet(32,MODE_UPPER),5);

			int[] fileIdArray=convertByteArray(fileId.getBytes(StandardCharsets.ISO_8859_1)); 

			// addHeader is false here so the nested call does not add a second header.
			BitString fileIDBitString=encodeBytes(fileIdArray, MODE_UPPER, false, false);

			int len=fileIDBitString.getLength();
			// Length is read once before the loop because each getAndRemoveBits shortens the
			// source.
			for (int i=0;i<len;i++)
			{
				bs.addBits(fileIDBitString.getAndRemoveBits(1),1);
			}
			// The id may end in digit, lower or mixed; the space, letters and data below assume
			// upper, so latch back to it.
			if (lastSet==MODE_DIGIT) bs.addBits(DIGIT_TO_UPPER,4);
			if (lastSet==MODE_LOWER) bs.addBits(MIXED_LATCH,5);
			if (lastSet==MODE_LOWER || lastSet==MODE_MIXED) bs.addBits(MIXED_TO_UPPER,5);
				
			bs.addBits(findInSet(32,MODE_UPPER),5);

			// Index 2 gives 65+1 = 66 ('B'), which findInSet turns into upper code 3.
			int index=65+structuredAppendIndex-1;
			bs.addBits(findInSet(index,MODE_UPPER),5);

			index=65+structuredAppendCounter-1;
			bs.addBits(findInSet(index,MODE_UPPER),5);
		}		
		
	}
	
	/**
	 * Header, one binary shift, a length field, then each value in 8 bits with no set changes.
	 */
	protected BitString encodeBytesAsBinary(int b[])
	{
		BitString bs=new BitString();		
		addStructuredAppend(bs);
		
		bs.addBits(BINARY_SHIFT,5);
		// Up to 31 bytes fit a 5-bit count; longer runs write 5 zero bits and then length-31 in 11
		// bits, so 40 bytes give 00000 then 9.
		if (b.length>31)
		{
			bs.addBits(0,5);
			bs.addBits(b.length-31,11);			
		}
		else bs.addBits(b.length,5);
		
		
		for (int i=0;i<b.length;i++)
		{
			bs.addBits(b[i],8);			
		}
		
		return bs;
	}

	/**
	 * Walks the values keeping a current set and writes each character's 5-bit code (4 bits in
	 * digit). A character outside the set gets one or two prefix codes first. nextSet separates a
	 * latch, where the new set stays, from a shift, which covers one character. For example, "Ab"
	 * from upper gives 2 in 5 bits, then latch 28 and lower code 3: 00010 11100 00011.
	 */
	protected BitString encodeBytes(int b[], int initialSet, boolean useControlChars, boolean addHeader)
	{
		int set=initialSet;
		BitString bs=new BitString();		
		if (addHeader) 
		{
			addStructuredAppend(bs);
		}
		
		for (int i=0;i<b.length;i++)
		{
			int current=b[i];
			// A marked position writes escape 0 in the current set's width, then 5 zero bits and 3
			// bits. For FNC the 3 bits are 0. For ECI they hold the digit count followed by the
			// digits as digit codes, so 26 gives 010 then codes 4 and 8. The placeholder character
			// itself is not written.
			if (controlChars!=null && useControlChars && controlChars.length>i && controlChars[i]!=CONTROL_NONE)
			{
				if (set==MODE_DIGIT)	bs.addBits(PUNCT_SHIFT,4);
				else bs.addBits(PUNCT_SHIFT,5);
				
				bs.addBits(0,5);
				if (controlChars[i]==CONTROL_FNC) bs.addBits(0,3);
				else
				{
					String eci=""+controlChars[i];
					bs.addBits(eci.length(),3);
					BitString eciBits=encodeBytes(convertByteArray(eci.getBytes()),MODE_DIGIT,false,false);
					int len=eciBits.getLength();
					for (int j=0;j<len;j++)
					{
						bs.addBits(eciBits.getAndRemoveBits(1),1);
					}
				}
			}
			else
			{				
				int nextSet=set;
				int code=findInSet(current,set);
				int precode1=-1;
				int precode2=-1;
				int newSet=-1;
				
				// Two digits in a row force a latch to digit even when the current set also holds
				// the first character. For example, " 5" from upper latches with 30 and then
				// writes the space as digit code 1.
				if (i<b.length-1 && set!=MODE_DIGIT)
				{
					if (findInSet(current,MODE_DIGIT)>=0 && findInSet(b[i+1],MODE_DIGIT)>=0)
					{
						newSet=MODE_DIGIT;
						code=-1;
					}
				}
				
				if (code==-1)
				{
					// We have to change set
					
					if (newSet==-1) newSet=findChartSet(current);
					// Not in any set: a one-byte binary shift. From digit, 14 comes first and the
					// set becomes upper afterward; from other sets the current set resumes.
					if (newSet==-1)
					{
						newSet=MODE_BINARY;
						precode1=BINARY_SHIFT;
						if (set==MODE_DIGIT)
						{
							precode1=DIGIT_TO_UPPER;
							precode2=BINARY_SHIFT;
							nextSet=MODE_UPPER;
						}
					}
					// Punct is always entered as a one-character shift, since nextSet is left
					// unchanged.
					if (newSet==MODE_PUNCT)
					{
						precode1=PUNCT_SHIFT;
					}
					if (newSet==MODE_MIXED)
					{
						precode1=MIXED_LATCH;
						if (set==MODE_PUNCT)
						{
							precode1=PUNCT_TO_UPPER;
							precode2=MIXED_LATCH;
						}
						if (set==MODE_DIGIT)
						{
							precode1=DIGIT_TO_UPPER;
							precode2=MIXED_LATCH;
						}
						nextSet=MODE_MIXED;
					}
					// From punct, 31 returns to upper. From lower, 28 shifts one character and
					// lower resumes. From mixed, 29 latches to upper.
					if (newSet==MODE_UPPER)
					{
						if (set==MODE_PUNCT)
						{
							precode1=PUNCT_TO_UPPER;
							nextSet=MODE_UPPER;
						}
						if (set==MODE_DIGIT)
						{
							// Leaves digit with a latch (14) only when the next two characters are
							// also upper; otherwise shift 15 covers one character and digit
							// resumes.
							boolean stayInDigit=true;
							// The second test ensures b[i+2] exists.
							if (i<b.length-1 && i<b.length-2)
							{
								if (findInSet(b[i+1],newSet)>=0 && findInSet(b[i+2],newSet)>=0)
								{
									stayInDigit=false;
								}
							}
							
							precode1=DIGIT_UPPER_SHIFT;
							if (stayInDigit)
							{
								precode1=DIGIT_UPPER_SHIFT;
							}
							else
							{
								precode1=DIGIT_TO_UPPER;
								nextSet=MODE_UPPER;
							}
						}
						if (set==MODE_LOWER)
						{
							precode1=UPPER_SHIFT;
						}
						if (set==MODE_MIXED)
						{
							precode1=MIXED_TO_UPPER;
							nextSet=MODE_UPPER;
						}
					}
					// Lower is always latched; from punct or digit, the set is first left with 31
					// or 14 and then 28 is written.
					if (newSet==MODE_LOWER)
					{
						if (set==MODE_PUNCT)
						{
							precode1=PUNCT_TO_UPPER;
							precode2=LOWER_LATCH;
						}
						if (set==MODE_DIGIT)
						{
							precode1=DIGIT_TO_UPPER;
							precode2=LOWER_LATCH;
						}
						if (set==MODE_UPPER)
						{
							precode1=LOWER_LATCH;
						}
						if (set==MODE_MIXED)
						{
							precode1=LOWER_LATCH;
						}
						nextSet=MODE_LOWER;
					}
					// Digit is latched with 30, and from mixed the set first returns to upper with
					// 29.
					if (newSet==MODE_DIGIT)
					{
						if (set==MODE_UPPER)
						{
							precode1=DIGIT_LATCH;
						}
						if (set==MODE_LOWER)
						{
							precode1=DIGIT_LATCH;
						}
						if (set==MODE_MIXED)
						{
							precode1=MIXED_TO_UPPER;
							precode2=DIGIT_LATCH;
						}
						nextSet=MODE_DIGIT;
					}

				}
				
				if (newSet==-1) newSet=set;



				
				// The code is looked up again in the new set, while binary keeps the raw value.
				if (code==-1)
				{
					if (newSet==MODE_BINARY)
					{
						code=current;
					}
					else
					{
						code=findInSet(current,newSet);
					}
				}
				
				// The first prefix is written in the width of the set being left (4 bits in
				// digit); the second is always 5 bits because the first has already left digit.
				if (precode1!=-1)
				{
					if (set==MODE_DIGIT)
					{
						bs.addBits(precode1,4);						
					}
					else
					{
						bs.addBits(precode1,5);
					}
				}

				if (precode2!=-1) bs.addBits(precode2,5);

				if (newSet==MODE_BINARY)
				{
					// binary shift length of one byte, then the byte itself
					bs.addBits(1,5);
					bs.addBits(code,8);						
				}
				else if (newSet==MODE_DIGIT)
				{
					bs.addBits(code,4);						
				}
				else
				{
					bs.addBits(code,5);						
				}
				
				// A shift leaves nextSet equal to set, so the old set resumes; a latch keeps the
				// new one.
				set=nextSet;
			}
		}		
		lastSet=set;
		return bs;
	}
	
	/**
	 * Scans rows in order and, within a row, columns upper to digit, returning the first matching
	 * column as a MODE number. Space (32) in row 1 therefore gives MODE_UPPER.
	 */
	protected int findChartSet(int c)
	{
	 	for (int i=0;i<CHAR_SETS.length;i++)
		{
			if (CHAR_SETS[i][MODE_UPPER]==c) return MODE_UPPER;
			if (CHAR_SETS[i][MODE_LOWER]==c) return MODE_LOWER;
			if (CHAR_SETS[i][MODE_MIXED]==c) return MODE_MIXED;
			if (CHAR_SETS[i][MODE_PUNCT]==c) return MODE_PUNCT;
			if (CHAR_SETS[i][MODE_DIGIT]==c) return MODE_DIGIT;
		}
		return -1;
	}


	/**
	 * Returns the code value of c in the given set column, or -1. For example, findInSet(49,
	 * MODE_DIGIT) is 3.
	 */
	protected int	findInSet(int c, int set)
	{
	 	for (int i=0;i<CHAR_SETS.length;i++)
		{
			if (CHAR_SETS[i][set]==c) return CHAR_SETS[i][0];
		}
		return -1;
	}
	
	
	/**
	 * White bars only move the pen, so the background shows through them.
	 */
	protected void addBarWithHeight(Graphics g, int w, boolean black, int Y, int Height)
	{
		if (black)
		{
			g.setColor(barColor);
			g.fillRect(currentX,Y,w,Height);
		}
		
		currentX+=w;
	}
	
/**
 * Paints a sequence of bars, advancing the current X position.
 *
 * @param	patternColor	A string of colors, 'b' is a black bar, any other character a space
 * @param	patternBars	A string of widths, ie: N is a bar of N*moduleSize
 * @param	All patterns should have the same length (bars and colors);
 */
	protected void paintCharWithHeight(Graphics g, String patternColor, String patternBars, int Y, int Height)
	{
		for (int i=0; i< patternColor.length();i++)
		{
			char cColor=patternColor.charAt(i);
			
			char cBar=patternBars.charAt(i);
			// Only widths '1' to '8' are drawn; any other character neither paints nor moves the
			// pen.
			if (cBar=='1') 	addBarWithHeight(g,moduleSize, (cColor=='b'),Y,Height);				
			if (cBar=='2') 	addBarWithHeight(g,moduleSize*2, (cColor=='b'),Y,Height);
			if (cBar=='3') 	addBarWithHeight(g,moduleSize*3, (cColor=='b'),Y,Height);
			if (cBar=='4') 	addBarWithHeight(g,moduleSize*4, (cColor=='b'),Y,Height);
			if (cBar=='5') 	addBarWithHeight(g,moduleSize*5, (cColor=='b'),Y,Height);
			if (cBar=='6') 	addBarWithHeight(g,moduleSize*6, (cColor=='b'),Y,Height);
			if (cBar=='7') 	addBarWithHeight(g,moduleSize*7, (cColor=='b'),Y,Height);
			if (cBar=='8') 	addBarWithHeight(g,moduleSize*8, (cColor=='b'),Y,Height);
		}
	}
	

	public int getPreferredConfiguration()
	{
		return preferredConfiguration;
	}
	
	public void setPreferredConfiguration(int r)
	{
		// Takes a CONFIGURATION_ row index, which encodeBitmap clamps to 0 when negative.
		preferredConfiguration=r;
	}

/**
 * @return	string with text to be encoded.
 */
	public String getCode()
	{
		return codeText;
	}
/**
* @param	c	The text to be encoded
*/
	public void setCode(String c)
	{
		// Has no effect while codeBinary is non-null, and takes effect only when paint next
		// re-encodes.
		codeText=c;
	}
	
/**
 * @return	bytes with text to be encoded.
 */
	public int[] getCodeBinary()
	{
		return codeBinary;
	}
/**
* @param	c	The bytes to be encoded
*/
	public void setCode(int[] c)
	{
		// Each value is written as an 8-bit byte in binary mode or looked up as a character in
		// normal mode.
		codeBinary=c;
	}

	
	
/**
* @return	margin interval to be added to the barcode
*/
	public int getMargin()
	{
		return margin;
	}
		
/**
* @param	d	The new margin for the barcode in screen pixels
*/
	public void setMargin(int d)
	{
		// Added to both offsets of every module and to currentX and currentY.
		margin=d;
	}


	public int getEncoding()
	{
		return encoding;
	}
		
	public void setEncoding(int d)
	{
		encoding=d;
	}
	

/**
 * @ return the barcode back color for the 0 bars.
 *  rtc	A Color object
 *	the initial value of this attribute is
 *	white
 */
	public Color getbackColor()
	{
		return backColor;
	}
	
/**
* @param	c	the new background color
*/
	public void setbackColor(Color c)
	{
		backColor=c;
	}

/**
 * @ return the barcode color for the 1 bars.
 *  rtc	A Color object
 *	the initial value of this attribute is
 *	black
 */
	public Color getbarColor()
	{
		return barColor;
	}
	
/**
* @param	c	the new bar color
*/
	public void setbarColor(Color c)
	{
		barColor=c;
	}

	public String getName()
	{
		return "RAztecCode";
	}
	
/**
* @result	Apparent size (width) of each module of the code
*/
	public double getModuleSize()
	{
		// The int field is widened to double.
		return moduleSize;
	}

/**
* @param	d	The new moduleSize for each bar in the code
*/
	public void setModuleSize(int d)
	{
		// Side length in pixels of one square module.
		moduleSize=d;
	}
	
	public int getErrorCorrectionLevel()
	{
		return correctionLevel;
	}
	

/**
* @param	d	The new error correction percentage
*/
	public void setErrorCorrectionLevel(int d)
	{
		// With 23, encodeBitmap sizes for bits*100/77 plus extra words of ceil(300/77) = 4.
		correctionLevel=d;
	}
	
	
	
	
	public boolean getProcessTilde()
	{
		return processTilde;						
	}

/**
* @param	pt	(true) see tildes as changing the font encoding (false) see tilde as a normal char
*/
	public void setProcessTilde(boolean pt)
	{
		// ~~ gives '~', ~d plus 3 digits gives that byte, ~f gives FNC and ~e plus 6 digits gives
		// an ECI; any other tilde is dropped.
		processTilde=pt;
	}
/**
 * @return	A boolean value indicating if the code must be redrawn.
*/
	public boolean getRedraw()
	{
		return redraw;						
	}

/**
* @param	b	A boolean true indicates the code has to be redrawn.
* 	This function is supossed to be used internally.
*/
	public void setRedraw(boolean b)
	{
		redraw=b;
	}
	
	public boolean getAutoConfigurate()
	{
		return autoConfigurate;						
	}

/**
* @param	pt	(true) Configuration will be set by the software (false) setPreferredConfiguration is used
*/
	public void setAutoConfigurate(boolean pt)
	{
		// When false, the preferred row is used even if the data does not fit.
		autoConfigurate=pt;
	}

	public int getConfigurationType()
	{
		return configurationType;						
	}

/**
* @param	pt	One of the constants CONFIGURATION_ANY, CONFIGURATION_COMPACT, CONFIGURATION_FULL
*/
	public void setConfigurationType(int pt)
	{
		configurationType=pt;
	}
	
/**
* @param	Enables structured append options
*/
	public void setStructuredAppend(boolean b)
	{
		structuredAppend=b;
	}
	
	public boolean getStructuredAppend()
	{
		return structuredAppend;
	}

/**
* @param	Sets file identifier
*/
	public void setFileId(String s)
	{
		fileId=s;
	}
	
	public String getFileId()
	{
		return fileId;
	}

/**
* @param	Sets structured append counter (Maximum is 26)
*/
	public void setStructuredAppendCounter(int i)
	{
		// Written as the letter 'A'+i-1.
		structuredAppendCounter=i;
	}
	
	public int getStructuredAppendCounter()
	{
		return structuredAppendCounter;
	}	

/**
* @param	sets structured append index
*/
	public void setStructuredAppendIndex(int i)
	{
		structuredAppendIndex=i;
	}
	
	public int getStructuredAppendIndex()
	{
		return structuredAppendIndex;
	}

	/**
	* @param	sets the reader initialization flag of the mode message
	*/
		public void setReaderInitilization(boolean b)
		{
			readerInitialization=b;
		}
		
		public boolean getReaderInitilization()
		{
			return readerInitialization;
		}


	/**
	 * Multiplies in GF(gf) by adding logarithms modulo gf-1, and returns 0 when either factor is 0
	 * so log[0] is never read.
	 */
	private int gfMultiply(int x,int y, int[] log, int[] alog, int gf)
	{
	  if (x != 0 && y != 0)
	  { 
	    return alog[(log[x] + log[y])%(gf-1)];
	  } 
	  else return 0;
	}






/**
 * Generates Reed-Solomon error correction codes at the end of the word.
 *
 * @param	wd		Data array
 * @param	nd		Data size
 * @param	nc		Number of characters to append	
 * @param	gf		Galois field size
 * @param	pp		Primitive polynomial of the field
*/
	protected void ReedSolomon(int[] wd,int nd,int nc,int gf, int pp)
	{
		// Fills the antilog table by doubling and reducing with pp on overflow, so GF(16) with pp
		// 19 gives 1, 2, 4, 8, then 16^19 = 3.
		int[] log=new int[gf];
		int[] alog=new int[gf];
	  
		log[0] = 1 - gf;
	  
		alog[0] = 1;
	  
		int i;
		for(i = 1; i < gf; i++) 
		{
			alog[i] = alog[i - 1] * 2;
			if (alog[i] >= gf) alog[i] ^= pp;
			log[alog[i]] = i;
		}
	  
		// Builds the generator polynomial as the product of (x + alog[i]) for i = 1 to nc. It is
		// monic, with c[nc] = 1, so nc = 1 gives c = {2, 1}.
		int[] c=new int[nc+1];

		for(i = 1; i <= nc; i++) c[i] = 0;
	  
		c[0] = 1;
	  
		for(i = 1; i <= nc; i++) 
		{
			c[i] = c[i - 1];
			for(int j = i - 1; j >= 1; j--)
			{
				c[j] = c[j - 1] ^ gfMultiply(c[j], alog[i], log, alog, gf);
			}

			c[0] = gfMultiply(c[0], alog[i], log, alog, gf);
		}
	  
		// wd must hold at least nd+nc+1 entries; the extra slot stays 0 and feeds the last shift.
		for(i = nd; i <= nd + nc; i++) wd[i] = 0;

		// Polynomial division as a shift register: each data word XORed with the top remainder
		// word gives feedback k. The remainder moves down one place while k times each generator
		// coefficient is added. When the loop ends, wd[nd] to wd[nd+nc-1] hold the check words.
		for(i = 0; i < nd; i++) 
		{
			int k = wd[nd] ^ wd[i];
	    
			for(int j = 0; j < nc; j++)
			{
				wd[nd + j] = wd[nd + j + 1] ^ gfMultiply(k, c[nc - j - 1], log, alog, gf);
			}
		}
	  
	}

/**
 * Generates Reed-Solomon error correction codes at the end of the word using a precalculated polynomial.
 *
 * @param	wd		Data array
 * @param	nd		Data size
 * @param	nc		Number of characters to append	
 * @param	gf		Galois field size
 * @param	pp		Primitive polynomial of the field
 * @param	polyGenerator	Precalculated generator polynomial coefficients
	*/
	protected void ReedSolomon(int[] wd,int nd,int nc,int gf, int pp, int[] polyGenerator)
	{
		// polyGenerator must have at least nc entries, laid out as in the other overload.
		int[] c=polyGenerator;

		int[] log=new int[gf];
		int[] alog=new int[gf];
	  
		log[0] = 1 - gf;
	  
		alog[0] = 1;
	  
		int i;
		for(i = 1; i < gf; i++) 
		{
			alog[i] = alog[i - 1] * 2;
			if (alog[i] >= gf) alog[i] ^= pp;
			log[alog[i]] = i;
		}
	  
		for(i = nd; i <= nd + nc; i++) wd[i] = 0;

		for(i = 0; i < nd; i++) 
		{
			int k = wd[nd] ^ wd[i];
	    
			for(int j = 0; j < nc; j++)
			{
				wd[nd + j] = wd[nd + j + 1] ^ gfMultiply(k, c[nc - j - 1], log, alog, gf);
			}
		}
	  
	}


	
	/**
	 * Turns each byte into its unsigned value, 0 to 255. A sign-extended 0xFF would be -1, which
	 * findChartSet matches as the empty cells of CHAR_SETS.
	 */
	protected int[] convertByteArray(byte[] b)
	{
		int[] result=new int[b.length];
		
		for (int i=0;i<b.length;i++)
		{
			result[i]=b[i]&0xFF;
		}
		
		return result;
	}

	protected void encodeBitmap()
	{
		// a rune is drawn as a bare compact core holding only the mode message
        if (rune>-1)
        {
            bitmap=new BitMap(14,14,true);
            BitString bs=getModeMessage(0,0,true,rune);
            bitmap.placeModeMessage(bs,true);
            return;
        }

		BitString bsBytes=null;
        
		String text=codeText;
		// Cleared so markers from an earlier tilde run do not apply to the new text.
		controlChars=null;
		
		if (processTilde)
		{
			text=processTildes(text);
		}

		// select the encoding
		if (encoding==ENC_BINARY)
		{
			if (codeBinary==null)
			{
				bsBytes=encodeBytesAsBinary(convertByteArray(text.getBytes(StandardCharsets.ISO_8859_1)));	// just 1 byte per character

			}
			else bsBytes=encodeBytesAsBinary(codeBinary);
		}
		else
		{
			if (codeBinary==null)
			{
				bsBytes=encodeBytes(convertByteArray(text.getBytes(StandardCharsets.ISO_8859_1)),MODE_UPPER, true, true);	// just 1 byte per character
			}
			else
			{
				// Raw values ignore controlChars, so useControlChars is false.
				bsBytes=encodeBytes(codeBinary,MODE_UPPER, false,true);
			}
		}

		// Calculate new size for the code words
		int requiredSize=(int)Math.ceil((double)bsBytes.getLength()*100/(100-correctionLevel));


		// With 100 bits and level 23, requiredSize is ceil(10000/77) = 130 and requiredExtraChars
		// is ceil(300/77) = 4. The need is 130+4*6 = 154 bits: row 0 (102) and row 1 (126) fail
		// and row 2 (240) fits.
		int requiredExtraChars=(int)Math.ceil(300.0/(100-correctionLevel));


		selectedConfiguration=preferredConfiguration;
		if (selectedConfiguration<0)
		{
			selectedConfiguration=0;
		}
		if (autoConfigurate)
		{
			// The search takes the first row, from the starting one, that has the requested type
			// and holds the data, with extra words priced at the starting row's word size
			// throughout. When no row fits, the starting row stays selected.
			for (int i=selectedConfiguration;i<CONFIGURATIONS.length;i++)
			{
				boolean compactConfiguration=(i==CONFIGURATION_15X15_COMPACT || i==CONFIGURATION_19X19_COMPACT ||
					i==CONFIGURATION_23X23_COMPACT || i==CONFIGURATION_27X27_COMPACT);
				
				if (configurationType==CONFIGURATION_ANY || 
					(configurationType==CONFIGURATION_COMPACT && compactConfiguration) ||
					(configurationType==CONFIGURATION_FULL && !compactConfiguration))
				{
					if (CONFIGURATIONS[i][COL_DATA_BITS]>=requiredSize+requiredExtraChars*CONFIGURATIONS[selectedConfiguration][COL_WORD_SIZE])
					{
						selectedConfiguration=i;
						break;
					}
				}					
			}
		}

		// The word size, 6, 8, 10 or 12, also sets the Galois field below.
		int B=CONFIGURATIONS[selectedConfiguration][COL_WORD_SIZE];		
		
			
		// Consumes bsBytes.
		int[] codewords=createCodewords(B,bsBytes);

		// error correction codewords fill the rest of the symbol
		int errorCorrectionCount=	CONFIGURATIONS[selectedConfiguration][COL_TOTAL_CODEWORDS]-codewords.length;
		
		
		// Data longer than the row's capacity leaves no room for check words.
		if (errorCorrectionCount<0)
		{
			errorCorrectionCount=0;
		}
		
		// The extra last slot is scratch space for ReedSolomon and is not written to finalBS.
		int[] finalCodeWords=new int[codewords.length+errorCorrectionCount+1];
		for (int i=0;i<codewords.length;i++)
		{
			finalCodeWords[i]=codewords[i];
		}
				

        // Field polynomial for each word size; each has its top bit at 2^B, so 0x43 = 64+3 for
        // B=6.
        int primeModulus = 0x43;

        if (B == 8)
        {
            primeModulus = 0x12D;
        }

        if (B == 10)
        {
            primeModulus = 0x409;
        }
        
        if (B == 12)
        {
            primeModulus = 0x1069;
        }
		
		// Calculate
	    if (errorCorrectionCount > 0)
	        ReedSolomon(finalCodeWords, codewords.length, errorCorrectionCount, (int)Math.pow(2,B), primeModulus);
	    
			    
		// Append codwords with correction
		BitString finalBS=new BitString();
		// Writes data and check words, each in B bits.
		for (int i=0;i<finalCodeWords.length-1;i++)
		{
			finalBS.addBits(finalCodeWords[i],B);
		}

	    boolean compact=(selectedConfiguration==CONFIGURATION_15X15_COMPACT || selectedConfiguration==CONFIGURATION_19X19_COMPACT ||
	    	selectedConfiguration==CONFIGURATION_23X23_COMPACT || selectedConfiguration==CONFIGURATION_27X27_COMPACT);		
		bitmap=new BitMap(CONFIGURATIONS[selectedConfiguration][COL_WIDTH],CONFIGURATIONS[selectedConfiguration][COL_HEIGHT],compact);		
		// mode message holds the layer count and the number of data codewords
		BitString bs=getModeMessage(CONFIGURATIONS[selectedConfiguration][COL_LAYERS],codewords.length,compact,rune);
		bitmap.placeModeMessage(bs,compact);
		
		// The bitmap gets the mode message, then the full codeword stream.
		bitmap.placeDominos(finalBS, compact);
		
	}


	/**
	 * Packs the fields into 4-bit words and adds Reed-Solomon checks over GF(16) with polynomial
	 * 19. A compact message gives 2 data and 5 check words (28 bits), and a full one gives 4 data
	 * and 6 check words (40 bits). A rune gives 2 data and 5 check words, each XORed with 10.
	 */
	protected BitString getModeMessage(int layers,int codewords,boolean compact, int rune)
	{
		BitString bs=new BitString();
		if (rune>-1)
		{
			bs.addBits(rune,8);
			// Length 8 gives ReedSolomon its nd+nc+1 slots; 11 does the same for the full form.
			int[] wd=new int[8];
			wd[0]=bs.getAndRemoveBits(4);
			wd[1]=bs.getAndRemoveBits(4);
			ReedSolomon(wd,2, 5, 16, 19);
			
			for (int i=0;i<7;i++)
			{
				bs.addBits(wd[i]^10,4);
			}				
		}
		else if (compact)
		{
			// One layer and 10 codewords give 00 and 001001, split into words 0 and 9.
			bs.addBits(layers-1,2);
			int length=codewords-1;
			if (readerInitialization && length<32) length+=32;
			bs.addBits(length,6);

			int[] wd=new int[8];
			wd[0]=bs.getAndRemoveBits(4);
			wd[1]=bs.getAndRemoveBits(4);
			ReedSolomon(wd,2, 5, 16, 19);

			for (int i=0;i<7;i++)				
			{
				bs.addBits(wd[i],4);
			}				
		}
		else
		{
			bs.addBits(layers-1,5);
			int length=codewords-1;
			if (readerInitialization && length<1024) length+=1024;
			bs.addBits(length,11);
			
			int[] wd=new int[11];
			wd[0]=bs.getAndRemoveBits(4);
			wd[1]=bs.getAndRemoveBits(4);
			wd[2]=bs.getAndRemoveBits(4);
			wd[3]=bs.getAndRemoveBits(4);
			ReedSolomon(wd,4, 6, 16, 19);

			for (int i=0;i<10;i++)
			{
				bs.addBits(wd[i],4);
			}				
		}
		
		return bs;
	}
	

/**
 * Renders the bitmap in a Canvas.
 * @param	g	Canvas Graphics context (reference to the canvas)
 */

	public void paint(Graphics g) 
	{
		// Dropping the cache on resize forces a re-encode at the new size.
		if (offscreenImage!=null)
		{
			if (offscreenImage.getWidth(null)!=this.getSize().width || offscreenImage.getHeight(null)!=this.getSize().height)
			{
				offscreenImage=null;
			}
		}

		if (offscreenImage==null) redraw=true;
		if (redraw)
		{
			encodeBitmap();
			redraw=false;			

			try
			{
				// createImage returns null when the component is not displayable; drawing then
				// goes straight to g.
				offscreenImage=createImage(this.getSize().width,this.getSize().height);				
			}
			catch (Exception e)
			{
				offscreenImage=null;
			}
			
			Graphics g2=g;
			if (offscreenImage!=null)
			{
				g2=offscreenImage.getGraphics();				
			}
			g2.setColor(backColor);
			g2.fillRect(0,0,this.getSize().width,this.getSize().height);
			
			// Each coordinate is shifted by getMaxX (or getMaxY) before scaling by moduleSize and
			// adding the margin.
			for (int i=bitmap.getMinX();i<=bitmap.getMaxX();i++)
			{
				for (int j=bitmap.getMinY();j<=bitmap.getMaxY();j++)
				{
					int offsetI=(i+bitmap.getMaxX())*moduleSize;					
					int offsetJ=(j+bitmap.getMaxY())*moduleSize;					
					// Only BLACK and BLACKGRID cells are painted; all others keep the background
					// fill.
					if (bitmap.getValueAt(i,j)==BitMap.BLACK || bitmap.getValueAt(i,j)==BitMap.BLACKGRID)
					{	
						g2.setColor(barColor);
						g2.fillRect(margin+offsetI,margin+offsetJ, moduleSize, moduleSize);
					}
				}
			}

			// Both use getMaxX, so the symbol is taken as square.
			currentX=margin+bitmap.getMaxX()*2*moduleSize;
			currentY=margin+bitmap.getMaxX()*2*moduleSize;
			if (g2!=g) g2.dispose();

		}						
		// The cached image is copied on every paint, even when nothing was re-encoded.
		if (offscreenImage!=null)
		{
			g.drawImage(offscreenImage,0,0,null);
		}
	}


		public void setRune(int e)
		{
			// Takes effect only on the next re-encode.
			rune=e;
		}
		
		public int getRune()
		{
			return rune;
		}
		
		



	
	public int getCurrentX()
	{
		return currentX;
	}
	
	public int getCurrentY()
	{
		return currentY;
	}


	/**
	 * Returns the text with escapes resolved and fills controlChars in the same pass. controlChars
	 * is sized to the input, which is never shorter than the result.
	 */
	private String	processTildes(String code)
	{
		
		controlChars=new int[code.length()];
		for (int i=0;i<controlChars.length;i++)
		{
			controlChars[i]=CONTROL_NONE;
		}
		
		int c=0;
		int length=code.length();
		String result="";


		for (int i=0;i<length;i++)
		{
			c=code.charAt(i);

			// A tilde at the end, or one followed by anything unmatched, is dropped and the next
			// character is handled on the next pass.
			if (c==126)
			{
				if (i<length-1)
				{
					char nextc=code.charAt(i+1);

					if (nextc=='~')
					{
						result+='~';
						i++;
					}
					else if ((nextc=='e' || nextc=='E') && i<length-7)
					{
						String ascString=code.substring(i+2,i+8);
						int asc=0;
						try
						{
							asc=Integer.parseInt(ascString);							
						}
						catch (Exception e)
						{
							continue;
						}
	
						i+=7;

						result=result+'0';
						controlChars[result.length()-1]=asc;
					}
					else if (i<length-1 && (nextc=='f' || nextc=='F'))
					{
						result=result+'0';
						controlChars[result.length()-1]=CONTROL_FNC;
						i++;
					}

					else if ((nextc=='d' || nextc=='D')&& i<length-4)
					{
						String ascString=code.substring(i+2,i+5);
						int asc=0;
						try
						{
							asc=Integer.parseInt(ascString);							
						}
						catch (Exception e)
						{
							asc=0;
						}
	
						if (asc>255) asc=255;
						
						result+=(char)asc;
						i+=4;
					}					
				}
			}
			else
			{
				result+=(char)c;
			}
		}
		
		return result;
	}	
	
	
}//end class
