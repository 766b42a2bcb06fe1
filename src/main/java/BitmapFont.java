import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
	public static boolean available = false;	

	// default PNG file header
	public static byte[] pngHeader = new byte[] {
		(byte)0x89, (byte)'P', (byte)'N', (byte)'G', (byte)0x0d, (byte)0x0a, (byte)0x1a, (byte)0x0a,	// 8 bytes - standard signature - always the same
		(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x0d,	// 4 bytes - length of the IHDR data ("13")
		(byte)'I', (byte)'H', (byte)'D', (byte)'R',		// 4 bytes
	};
	
	private static int clipWidth, clipHeight;
	
	private Image glyphImage=null;
	private Font systemFont=null;
	private boolean usesSystemFont=false;
	private boolean outlined=false;
	public int spacing, maxHeight;
	private int firstChar, glyphCount;
	private byte[] glyphX, glyphY, glyphAdvance, glyphHeight;
	private short[] glyphOffset;

	// CRC-32 lookup table used when patching PNG chunks
	private static final long[] crcTable = new long[256];

	static {
		for (int n = 0; n < 256; n++) {
			long c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1L) == 1L)
					c = 0xedb88320L ^ c >> 1;
				else
					c >>= 1;
			}
			crcTable[n] = c;
		}
	}

	public BitmapFont(String fileName, int newPaletteIndex) {
		try {
			usesSystemFont=false;
			DataInputStream is=new DataInputStream(GameCanvas.openResource(fileName));
			int version=is.read();
			
			boolean isPalettized=false;
			int[][] paletteColor=null;
			int palettes=0, paletteColors=0;
	        // Short-circuit: the palettized flag byte is read only for version 2 files.
	        if (version==2 && (isPalettized=is.read()!=0)) {
				palettes=is.read();
				paletteColors=is.read();
				paletteColor=new int[palettes][paletteColors];
				for (int i=0; i < palettes; i++)
					for (int j=0; j < paletteColors; j++) {
						// Colors are little-endian 32-bit. recolorPng compares them with 24-bit
						// RGB, so the top byte must be zero for a match.
						paletteColor[i][j]=	is.read()			|
											(is.read() <<  8)	|
											(is.read() << 16)	|
											(is.read() << 24)	;
					}
			}

			spacing = 0;		// extra space between characters, in pixels

			firstChar=is.read();		// first glyph; 8 bits only
			glyphCount=is.read();		// # of characters
			glyphX = new byte[glyphCount];			// position of glyph in bitmap
			glyphY = new byte[glyphCount];
			glyphAdvance = new byte[glyphCount];	// advance of glyph = width in pixels
			glyphHeight = new byte[glyphCount];		// vertical size of glyph
			glyphOffset = new short[glyphCount];		// x offset of glyph in the bitmap = sum of all widths before, in pixels
			
			is.readFully(glyphX);
			is.readFully(glyphY);
			is.readFully(glyphAdvance);
			is.readFully(glyphHeight);
			
			int advanceSum = 0;
			maxHeight = 0;
			for	(int i = 0; i < glyphCount; i++) {
				// Glyphs sit side by side in one strip. Advances 5, 6 and 4 give offsets 0, 5 and
				// 11.
				glyphOffset[i] = (short)advanceSum;
				advanceSum += glyphAdvance[i];
				if (glyphHeight[i] > maxHeight)
					maxHeight = glyphHeight[i];
			}			

			// The length is a little-endian 16-bit value, so after the short cast it must be under
			// 32768.
			short pngLen=(short)(is.read() | is.read()<<8);
			byte[] png=new byte[pngLen+16];

			System.arraycopy(pngHeader,0,png,0,16);
			is.readFully(png,16,pngLen);
			
			// try to patch the palette, if possible
			if (isPalettized && newPaletteIndex>0 && newPaletteIndex<palettes)
				recolorPng(png,0,paletteColor[0],paletteColor[newPaletteIndex]);
			
			glyphImage=Image.createImage(png,0,pngLen+16);
			
			is.close();
			System.gc();
		} catch (Exception e) {
		}
	}
	public BitmapFont (Font font, boolean outlined){
		if(!available)return;
		this.outlined=outlined;
		usesSystemFont=true;
		systemFont=font;
	}
	public final void drawAligned(Graphics g, String s, int x, int y, int anchor) {
		int offsetX=0, offsetY=0;
		if ((anchor&Graphics.RIGHT)!=0)
			offsetX=-stringWidth(s);
		else if ((anchor&Graphics.HCENTER)!=0)
			offsetX=-(stringWidth(s)>>1);
		
		// BASELINE is treated like VCENTER.
		if (((anchor&Graphics.BASELINE)!=0) || ((anchor&Graphics.VCENTER)!=0))
			offsetY=-(maxHeight>>1);
		else if ((anchor&Graphics.BOTTOM)!=0)
			offsetY=-maxHeight;
		
		int char_offset;
		for (int i = 0, mx = s.length(); i < mx; i++) {
			// Characters below firstChar are skipped without advancing x.
			if ((char_offset=((int)s.charAt(i))-firstChar) < 0) continue;
			// Clips to the glyph cell, then draws the whole strip shifted left by the glyph
			// offset, so only that glyph shows.
			g.setClip(x+glyphX[char_offset]+offsetX,y+glyphY[char_offset]+offsetY,glyphAdvance[char_offset],glyphHeight[char_offset]);
			g.drawImage(glyphImage,(x+glyphX[char_offset])-glyphOffset[char_offset]+offsetX,y+glyphY[char_offset]+offsetY,0);
			x += glyphAdvance[char_offset] + spacing;
		}
		
		// Resets the clip to the size given to setClipSize, replacing any clip the caller had set.
		g.setClip(0, 0, clipWidth,clipHeight);
	}
	public final void drawColored(Graphics g, String s, int x, int y, int anchor, int col) {
		g.setFont(systemFont);
		// Draws black at the eight neighbours first, so the colored text on top gets a one-pixel
		// outline.
		if(outlined){
			g.setColor(0x0);
			g.drawString(s, x+1, y+1, anchor);
			g.drawString(s, x-1, y-1, anchor);
			g.drawString(s, x+1, y-1, anchor);
			g.drawString(s, x-1, y+1, anchor);
			
			g.drawString(s, x+1, y, anchor);
			g.drawString(s, x-1, y, anchor);
			g.drawString(s, x, y-1, anchor);
			g.drawString(s, x, y+1, anchor);
		}
		g.setColor(col);
		g.drawString(s, x, y, anchor);
	}
	public final int charWidth(char c) {
		if(usesSystemFont)return systemFont.charWidth(c);
		return (int)glyphAdvance[c-firstChar];
	}
	public final int stringWidth(String s) {
		if(usesSystemFont)return systemFont.stringWidth(s);
		
		int width=0;
		for (int i=s.length()-1; i>=0; i--) {
			// Characters below firstChar are skipped, as drawAligned skips them.
			if (((int)s.charAt(i))-firstChar < 0) continue;
			width+= (int)glyphAdvance[((int)s.charAt(i))-firstChar]+spacing;
		}
		return width;
	}
	public final int getHeight(){
		if(usesSystemFont)return systemFont.getHeight();
		return maxHeight;
	}
	public static final void setClipSize(int width, int height) {
		clipWidth = width;
		clipHeight = height;
	}
	
	/** Replaces palette colors in the PLTE chunk that directly follows IHDR and recomputes the chunk's CRC. */
	public static final void recolorPng(byte[] png, int pngOffset, int[] from, int[] to) {
		try {
			// number of palette entries, from the PLTE chunk length
			int paletteLength;
			// Offset 33 is the PLTE length: 16 header bytes, plus 13 IHDR data bytes, plus 4 CRC
			// bytes. Only its low three bytes are read. The type field is at 37 and the palette
			// data at 41.
			paletteLength=(png[pngOffset+34]&0xff)<<16;
			paletteLength+=(png[pngOffset+35]&0xff)<<8;
			paletteLength+=(png[pngOffset+36]&0xff);
			int entries=paletteLength/3, color, p, j, tmp;
			boolean changedThisColor;
			for (int i=0; i<entries; i++) {
				changedThisColor=false;
				// Each entry is 3 bytes of RGB, packed here as 0xRRGGBB.
				p=pngOffset+41+(i*3);
				color=(png[p]&0xff)	<<	8;
				color=(color  + (png[p+1]&0xff))  <<  8;
				color=		color + (png[p+2]&0xff);
				if (from!=null)
					for (j=0, tmp=to.length; j<tmp; j++) {
						if (from[j]==color) {
							color=to[j];
							changedThisColor=true;
							break;
						}
					}
				else {		// no source palette: clear the color
					color=0;
					changedThisColor=true;
				}
				
				if (changedThisColor) {		// only do something if the color changed
					png[p]=(byte)(0xff & (color>>16));
					png[p+1]=(byte)(0xff & (color>>8));
					png[p+2]=(byte)(0xff & (color));
				}
			}
			
			/* CRC over the chunk type and the palette data */
			int dataLength=entries*3+4;
			long c = 0xffffffffL;
			for (int n = 0; n < dataLength; n++)
				c = crcTable[(int)((c ^ png[pngOffset+37+n]) & 0xffL)] ^ c >> 8;
			c = c ^ 0xffffffffL;

			// The CRC follows the data big-endian. For example, 4 entries give dataLength 16, so
			// the CRC goes at offsets 53 to 56.
			png[pngOffset+37+dataLength]=(byte)(0x000000ffL & (c>>24));
			png[pngOffset+38+dataLength]=(byte)(0x000000ffL & (c>>16));
			png[pngOffset+39+dataLength]=(byte)(0x000000ffL & (c>>8));
			png[pngOffset+40+dataLength]=(byte)(0x000000ffL & (c));
		} catch (Exception e) {
			// errors are ignored
		}
	}
	
	public final String[] wrapText (String text, int maxLineWidth) {
		// final data: begin/end index pairs of the lines
		short[] lineBounds=new short[400];
		final int textEnd=text.length();
		int j=0;				// next free slot in lineBounds
		// controls
		int nextLineBegin=0;
		int wordWidth=0;		// width of the word being read
		int lineBeginIndex=0, lineEndIndex=0;
		int lineWidth=0;		// width of the line up to the last break
		int i=0;
		/* loop */
		while (i<textEnd) {
			char ch;
			if ((ch=text.charAt(i++))!=' ' && ch!='\n') {
				if(usesSystemFont) wordWidth+=systemFont.charWidth(ch);
				else wordWidth+=(int)glyphAdvance[ch-firstChar]+spacing;
			} else {
				// word break: the finished word joins the line
				lineWidth+=wordWidth;
				lineEndIndex=i-1;
				wordWidth=0;
				nextLineBegin=i;
				// A space stays with the next word; if a break happens here, the line ends before
				// it.
				if (ch==' ') {
					nextLineBegin--;
					if(usesSystemFont) wordWidth=systemFont.charWidth(ch);
					else wordWidth=(int)glyphAdvance[ch-firstChar]+spacing;
				}
			}
			
			// line goes on unless it got too wide or a new line was requested; a line holding no
			// finished word yet goes on, so a word wider than the line stands alone on it
			if ((lineWidth+wordWidth<=maxLineWidth || lineWidth==0) && ch!='\n')
				continue;
			lineBounds[j++] = (short)lineBeginIndex;
			lineBounds[j++] = (short)lineEndIndex;
			// skip the spaces at the start of the next line
			while (nextLineBegin<textEnd && text.charAt(nextLineBegin)==' ') {
				nextLineBegin++;
				if(usesSystemFont) {
					wordWidth-=systemFont.charWidth(' ');
					continue;
				}
				wordWidth-=(int)glyphAdvance[' '-firstChar] + spacing;
			}
			// set new line controls
			lineBeginIndex = nextLineBegin;
			lineEndIndex = nextLineBegin;
			lineWidth = 0;
		}
		
		// line found?
		if (wordWidth!=0) {
			lineBounds[j++]=(short)lineBeginIndex;
			lineBounds[j++]=(short)i;
		}
		// lines totaled
		String[] lines = new String[j>>1];
		for (i=0, lineEndIndex=lines.length; i<lineEndIndex; i++) {
			lines[i]=text.substring(lineBounds[i<<1],lineBounds[(i<<1)+1]);
		}
		
		// clean-up
		System.gc();
		return lines;
	}
}
