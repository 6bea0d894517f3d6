/*
 * Builds the square module grid of a barcode symbol in coordinates centred on the origin, with one
 * colour code per cell. The constructor marks every cell EMPTY, then draws the bullseye finder,
 * the orientation marks just outside it and, for the full-size layout, the reference grid lines.
 * placeModeMessage fills the ring next to the finder and placeDominos spirals data bits outward
 * from there. Both read bits from a BitString and use them up as they go. Every cell access shifts
 * centred coordinates by the absolute minimum to get array indices.
 */
package com.peltanor.raztec;

/**
 * Low level operations on the bit map
 * 
 */
class BitMap {	
	
	
	// 2D array
	private int[][] bits=null;
	
	// Rectangle bounding the set core
	private int minX=0;
	private int minY=0;
	private int maxX=0;
	private int maxY=0;
	
	// Compact or full size model
	private boolean compact=false;
		
	protected static int EMPTY=-1;
	protected static int WHITE=0;
	protected static int WHITEGRID=2;
	protected static int BLACK=1;
	protected static int BLACKGRID=3;
	
	// Colors used for the mode message bits
	protected static int RED=WHITE;
	protected static int BLUE=BLACK;
	
	/**
	 * Constructor
	 * 
	 * @param compact - Whether to use the compact or the full encoding
	 */
	public BitMap(int w, int h, boolean compact) {
		// 2D array
		bits=new int[w][h];
		
		this.compact=compact;
		
		// For w=15 this gives minX=-7 and maxX=7, which map to array indices 0..14. An even width
		// leaves the last array column outside the min/max range.
		minY=-1*((h-1)/2);
		minX=-1*((w-1)/2);
		maxY=(h-1)/2;
		maxX=(w-1)/2;
		
		// Mark all as empty
		for (int i=0;i<w;i++)
			for (int j=0;j<h;j++)
				bits[i][j]=EMPTY;
				
		// The order matters because each step overwrites the cells of the one before. The
		// orientation marks change cells of the ring at radius+1, and the grid lines drawn last
		// overwrite finder cells on both axes. The grid colours on the axes match the finder
		// colours there, since both alternate with distance from the origin.
		addFinder();
		addOrientationBits();
		
		if (!this.compact)
			addGrids();
	}
	
	/**
	 * Set bit
	 * 
	 * @param x
	 * 
	 * @param y
	 * 
	 * @param value
	 */
	public void setBit(int x, int y, int value) {
			// x must lie in minX..maxX and y in minY..maxY, otherwise the array access throws
			// ArrayIndexOutOfBoundsException.
			bits[x+Math.abs(minX)][y+Math.abs(minY)]=value;
	}
		
		
	/**
	 * Get bit
	 * 
	 * @param x
	 * 
	 * @param y
	 * 
	 * @return value
	 */
	public int getBit(int x, int y) {
			return(bits[x+Math.abs(minX)][y+Math.abs(minY)]);
	}
	
	/**
	 * Get bound rectangle
	 */
	public int getMinX() { return minX; }
	public int getMinY() { return minY; }
	public int getMaxX() { return maxX; }
	public int getMaxY() { return maxY; }
	
	
	/**
	 * Gets the value of the bit at a given location (recalculated on the protected array coordinate system)
	 * 
	 * @param x
	 * @param y
	 * @return value
	 */	
	public int getValueAt(int x, int y) {
		return(bits[x+Math.abs(minX)][y+Math.abs(minY)]);
	}
		
	/**
	 * Generates the finder rings centered on the origin
	 *
	 */
	protected void addFinder() {
		int radius=6;
		
		if (compact)
			radius=4;
		
		for (int i=-1*radius;i<=radius;i++)
			for (int j=-1*radius;j<=radius;j++) {
				int max=Math.abs(i);
				
				if (Math.abs(j)>max)
					max=Math.abs(j);

				// An even ring is black
				max++;
				// The colour follows the Chebyshev distance from the origin. Distance 0 becomes 1,
				// which is odd, so the centre is BLACK. Distance 1 becomes 2, giving WHITE. The
				// outermost ring, at 6 or 4, becomes 7 or 5 and is BLACK.
				if (max%2==0)
					setBit(i,j,WHITE);
				else
					setBit(i,j,BLACK);
			}
	}
	
	/**
	 * Generates orientation numbers in finder
	 *
	 */
	protected void addOrientationBits() {
		int radius=6;
		
		if (compact)
			radius=4;

		// White corners
		setBit(-1*radius-1,-1*radius,WHITE); 
		// Later calls override earlier ones at the same cell. For example (-radius-1,-radius) is
		// first set WHITE and then BLACK by the last call, so it ends up black.
		setBit(-1*radius-1,radius+1,WHITE);  
		setBit(-1*radius,radius+1,WHITE);    
		setBit(radius+1,radius+1,WHITE);
		
		setBit(radius+1,radius,BLACK);     
		setBit(radius+1,radius+1,WHITE);     
		setBit(radius+1,-1*radius,BLACK); 
		setBit(radius+1,-1*radius-1,BLACK);   
		setBit(radius,-1*radius-1,WHITE);      
		setBit(-1*radius,-1*radius-1,BLACK);      
		setBit(-1*radius-1,-1*radius-1,BLACK);       
		setBit(-1*radius-1,-1*radius,BLACK);     
	}
		
	/**
	 * Add grid marks to the barcode
	 * 
	 * Grids are added every 16 units from the center in both dimensions (X and Y)
	 * They alternate colors between black and white
	 */
	protected void addGrids(){
		int radius=6;
		
		if (compact)
			radius=4;
		

		// Java's % is zero for negative multiples too, so lines pass through 0, ±16, ±32 and so
		// on. Cells where i+j is even become BLACKGRID, starting with the origin, and odd sums
		// become WHITEGRID.
		for (int i=minX;i<=maxX;i++) {
			for (int j=minY;j<=maxY;j++) {
				
				// Every 16th unit
				if ((i%16==0) || (j%16==0)) {
					// Alternate colors
					if ((i+j+1)%2==0)
						setBit(i,j,WHITEGRID);
					else
						setBit(i,j,BLACKGRID);
				}
			}
		}
	}

	
	
	/**
	 * Prints out the bitmap
	 *
	 */
	public void print() {
		// Printing out
			for (int j=getMinY();j<=getMaxY();j++) {
				System.out.println("");
				for (int i=getMinX();i<=getMaxX();i++) {
					// Only BLACK prints as X. Grid, white and empty cells all print as dots. Each
					// row is preceded by a newline, so the output starts with an empty line.
					if (getValueAt(i,j)==BLACK)
						System.out.print("X");
					else if (getValueAt(i,j)==65)
						System.out.print("A");
					else if (getValueAt(i,j)==66)
						System.out.print("B");
					else
						System.out.print(".");
				}
			}
	}
	
	/**
	 * Draws the mode message
	 * Oriented according to the finder.
	 * 
	 * @param bs Bits of the mode message
	 * @param compact Whether the compact or the full size layout is used
	 */
	public void placeModeMessage(BitString bs, boolean compact) {
		int radius=6;
		
		// Each of the four sides takes length bits, so a remainder of bs.getLength()/4 is left
		// unread.
		int length=bs.getLength()/4;
		
		// Compact version
		if (compact)
			radius=4;
		
		// Left
			int j=-radius-1;
			int i=-radius+1;
			// A grid cell permanently shifts the rest of the row one step right. With radius 6 and
			// length 10, the cells are x=-5..-1, then x=0 is skipped, then 1..5. Without grid
			// cells, as in a compact map, nothing is skipped.
			for (int c=0;c<length;c++){
				// Skipping grids
				if (getBit(i+c,j)==WHITEGRID | getBit(i+c,j)==BLACKGRID)
					i++;
				// An exhausted BitString returns 1 here, so any missing mode bits are drawn BLUE.
				if (bs.getAndRemoveBits(1)==0)
					setBit(i+c,j,RED);  
				else
					setBit(i+c,j,BLUE);  
				
			}
			
		// Right
			 j=-radius+1;
			 i=radius+1;
			for (int c=0;c<length;c++) {
				// Skipping grids
				if (getBit(i,j+c)==WHITEGRID | getBit(i,j+c)==BLACKGRID)
					j++;
				if (bs.getAndRemoveBits(1)==0)
					setBit(i,j+c,RED);   
				else
					setBit(i,j+c,BLUE); 
				
			}	
		
		// Bottom
			 j=radius+1;
			 i=-radius+2;

			 if (compact)
				 i=-radius+1;

			// The bottom row is filled right to left, and a grid hit shifts the rest of the row
			// left. With radius 6 and length 10, i=-4 covers x=5..1, skips 0, then covers -1..-5.
			for (int c=length-1;c>=0;c--) {
				// Skipping grids
				if (getBit(i+c,j)==WHITEGRID | getBit(i+c,j)==BLACKGRID)
					i--;
				if (bs.getAndRemoveBits(1)==0)
					setBit(i+c,j,RED);  
				else
					setBit(i+c,j,BLUE); 
			}
		
		
		// Top
			j=-radius+2;
			if (compact)
				j=-radius+1;
			i=-radius-1;

			// The top side is filled bottom to top along column -radius-1. The rows therefore run
			// in the reverse order of the right side.
			for (int c=length-1;c>=0;c--) {
				// Skipping grids
				if (getBit(i,j+c)==WHITEGRID | getBit(i,j+c)==BLACKGRID)
					j--;
				if (bs.getAndRemoveBits(1)==0)
					setBit(i,j+c,RED);  
				else
					setBit(i,j+c,BLUE);   
			}	

	}
		

	
	/**
	 * Places the barcode based on the bitString received as input, starting immediatelly from aroung the finder.
	 * 
	 * The barcode is filled by spiraling out through the domino placement method
	 * 
	 * @param bs String of bits representing the message
	 * @param compact Whether the compact or the full size layout is used
	 */	
	protected void placeDominos(BitString bs, boolean compact) {
		
		int radius=6;
		
		if (compact)
			radius=4;

		// The first data ring begins two rows and one column outside the mode-message ring.
		int y=(-radius-3); 
		int x=-radius-1; 

		int move=1;


		int x1,y1,x2,y2,xFinal,yFinal;
		int yInitial=y;
		// Encode dominos until all bits are substituted with 2 domino bits
		while(y>=minY){
			yInitial=y;
			  y1=y; y2=y+move;  x1=x;
			  
			  // Skip grids
			  if (y2%16==0) {
				  // If a band's rows land on a grid row, both rows move one step outward. yInitial
				  // moves with them so the closing left band ends at the same top row.
				  y2=y2-1;
				  y1=y1-1;
				  yInitial-=1;
			  }
			  if (y1%16==0) {
				  y1=y1-1;
				  yInitial-=1;
			  }
			  
			  xFinal=Math.abs(x)+2;
			  // When x1-1 or x1-2 is a multiple of 16 (for example x1=-15 or -14), the right end
			  // of the top band moves out by one.
			  if ((x1-1)%16==0 || (x1-2)%16==0)
				  xFinal++;
			  
			  while(x1<=xFinal){
				  // Skip grids
				  if (x1%16!=0 || compact) {
					  // Bits come from the end of the string, so the last bit lands nearest the
					  // finder. In each pair the inner cell is filled before the outer one. An
					  // empty string yields 0, which fills the rest with WHITE.
					  setBit(x1,y2,bs.getAndRemoveBitsFILO(1)); 
					  setBit(x1,y1,bs.getAndRemoveBitsFILO(1)); 
				  }
				  x1=x1+1;
			  }
			  
			  // Next vertical      	
			  yFinal=Math.abs(y1); y1=y2+1; x1=Math.abs(x)+2; x2=Math.abs(x)+1;
			  
			  // Skip grids
			  if (x2%16==0) {
				  // Shifts the right band's columns outward past a grid column, in the same way as
				  // the row shift above.
				  x2=x2+1;
				  x1=x1+1;
			  }
			  if (x1%16==0) {
				  x1=x1+1;
			  }
			  
			  while(y1<=yFinal){
				  // Skip grids
				  if (y1%16!=0 || compact) {
					  setBit(x2,y1,bs.getAndRemoveBitsFILO(1)); 
					  setBit(x1,y1,bs.getAndRemoveBitsFILO(1)); 
				  }

				  y1=y1+1;
			  }
			    
			  // Back to bottom
			  y1=Math.abs(y); y2=Math.abs(y+move); x1=x2-1;
			  // Skip grids
			  if (y2%16==0) {
				  // Decrementing y here keeps the shift for the rest of this ring and for every
				  // later ring, because y is carried over when the next pass begins.
				  y2=y2+1;
				  y1=y1+1;
				  y-=1;
			  }
			  if (y1%16==0) {
				  y1=y1+1;
				  y-=1;
			  }
			  
			  while(x1>=-1*xFinal){
				  // Skip grids
				  if (x1%16!=0 || compact) {
					  setBit(x1,y2,bs.getAndRemoveBitsFILO(1)); 
					  setBit(x1,y1,bs.getAndRemoveBitsFILO(1)); 
				  }
				  x1=x1-1;
			  }
			  
			  // Next Vertical
			  y1=y2-1; x1=x-2; x2=x-1;
			  // Skip grids
			  if (x2%16==0) {
				  // Also carries the shift into x for later rings. In the compact layout no
				  // coordinate is skipped inside the loops, only these band offsets apply.
				  x2=x2-1;
				  x1=x1-1;
				  x-=1;
			  }
			  if (x1%16==0) {
				  x1=x1-1;
				  x-=1;
			  }
			  
			  while(y1>=yInitial){
				  // Skip grids
				  if (y1%16!=0 || compact) {
					  setBit(x2,y1,bs.getAndRemoveBitsFILO(1)); 
					  setBit(x1,y1,bs.getAndRemoveBitsFILO(1)); 
				  }
				  y1=y1-1;
			  }
			  
			  // For example, with compact radius 4 the first ring covers x and y from -7 to 7, and
			  // the next ring starts at y=-9, x=-7.
			  y-=2; x-=2;    

		}
		   
		// Leftover bits are reported but not placed, so the resulting symbol cannot hold the whole
		// message.
		if (bs.getLength()>0) 
			System.err.println("Still "+bs.getLength() + " bit to be placed on the barcode. Try selecting another configuration.");

	}
	
}
