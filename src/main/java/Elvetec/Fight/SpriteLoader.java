/*
 * Loads two sets of packed 4-bit image frames and expands one frame at a time into int pixels.
 * loadAll fills maulFrames and obiFrames through MainClass.loadFrames, with the narrow 56×75
 * frames first and the wide 80×52 frames after them. It also fills FightCanvas.maulColors and
 * obiColors so that each byte value maps to two colours. unpackFrame takes a frame and one of
 * those tables and writes into the shared pixelBuffer, either in stored order or mirrored row by
 * row. narrowCount and wideCount must be set before loadAll, and every decode overwrites
 * pixelBuffer.
 */
package Elvetec.Fight;

public class SpriteLoader implements Cacheable
{
	// Static
	static byte[] frameData;
	
	// Instance fields
	public String					title, label;
	/**
	 * Holds narrowCount narrow frames at indexes 0 to narrowCount - 1, followed by wideCount wide
	 * frames, each packed two pixels per byte.
	 */
	public byte[][]					maulFrames;
	/**
	 * Same layout as maulFrames, filled from the second pair of image files.
	 */
	public byte[][]					obiFrames;
	public int						frameCount;
	/**
	 * Sizes both frame arrays and the narrow loads, so it must be set before loadAll runs.
	 */
	public byte						narrowCount;
	public byte						wideCount;
	/**
	 * Allocated with 4202 entries in loadMaulSprites, enough for a 4200-pixel narrow frame. One
	 * buffer serves every decode, so its contents must be used before the next call to
	 * unpackFrame.
	 */
	public int						pixelBuffer[];
	public Sprite					sprites[];
	private MainClass				game;

	public SpriteLoader(MainClass parentGame)
	{
		this.game = parentGame;
	}
	
	public void decodeFrame(byte group, int frameNum, byte[][] sourceFrames, int[] paletteData, byte decodeMode)
	{
		// Passes every argument through unchanged, so both entry points produce the same output.
		unpackFrame(group, frameNum, sourceFrames, paletteData, decodeMode);
	}

	// Expands each byte (two 4-bit pixels) through the palette; with a non-zero mode every row is read back to front, mirroring the frame
	public void unpackFrame(byte group, int frameNum, byte[][] sourceFrames, int[] paletteData, byte decodeMode)
	{
		// group 0 selects the narrow 56×75 layout; any other value selects the wide 80×52
		// layout. paletteData needs two colours per byte value (512 entries), laid out like the
		// tables the load methods build. pixelBuffer must already be allocated.
		int srcPos = 0, dstPos, rows, cols, pixelVal;

		// 4160 is 80×52 for wide frames and 4200 is 56×75 for narrow ones, so the forward loop
		// reads 2080 or 2100 bytes.
		int pixelCount = 4160;
		if (group == 0)
			pixelCount = 4200;

		// frameNum indexes sourceFrames directly; in the arrays the load methods build, wide
		// frames start at narrowCount.
		frameData = sourceFrames[frameNum];

		if (decodeMode == 0)
		{
			dstPos = 0;
			srcPos = 0;
			// pixelCount is even, so the pair of writes in each pass never runs past it.
			while (dstPos < pixelCount)
			{
				// Doubling the byte selects its pair in the 512-entry table. In a table built by
				// the load methods, byte 0x3A gives index 116: paletteData[116], the colour of low
				// nibble A, goes to the left pixel, and paletteData[117], the colour of high
				// nibble 3, goes to the right.
				pixelVal = (frameData[srcPos] & 0xFF) << 1;
				pixelBuffer[dstPos] = paletteData[pixelVal];
				pixelBuffer[dstPos + 1] = paletteData[pixelVal + 1];

				dstPos += 2;
				srcPos++;
			}
			return;
		}

		// Only the mirrored path needs row boundaries, so the row and column counts are set here.
		if (group == 0){
			rows = 75; cols = 56;
		}
		else{
			rows = 52; cols = 80;
		}

		dstPos = 0;
		
		if (group == 0) {

			// Each narrow row is 28 bytes, covered exactly by the seven groups of four unrolled
			// steps below. Any change of width needs a matching change in the number of steps.
			for (int row = 0; row < rows; row++){

				// srcPos starts one past the row's last byte. Narrow row 0 starts at 28 and reads
				// bytes 27 down to 0; row 1 starts at 56 and reads 55 down to 28.
				srcPos = row * (cols >> 1) + (cols >> 1);

				// Bytes are taken from the end of the row, and within each byte the high-nibble
				// colour (pixelVal + 1) is written first. Reversing both the byte order and the
				// pair order gives an exact left-right mirror of the forward layout.
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				// After the last step srcPos equals the row's first byte index and dstPos has
				// advanced by exactly 56.
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
			}
		}
		else {

			// Wide rows are 40 bytes, covered by ten groups of four unrolled steps. Row r reads
			// bytes 40r + 39 down to 40r, and 52 rows fill 4160 pixels.
			for (int row = 0; row < rows; row++) {

				// Same start rule as the narrow branch: row 1 starts at 80 and reads bytes 79 down
				// to 40.
				srcPos = row * (cols >> 1) + (cols >> 1);

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];

				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
				// This step reads the row's first byte, completing 80 pixels for the row.
				pixelVal = (frameData[srcPos - 1] & 0xFF) << 1;
				srcPos--;
				pixelBuffer[dstPos++] = paletteData[pixelVal + 1];
				pixelBuffer[dstPos++] = paletteData[pixelVal];
			}
		}
	}

	public void loadAll()
	{
		// loadMaulSprites must run first because only it allocates pixelBuffer, which the second
		// set shares.
		loadMaulSprites();
		loadObiSprites();
	}

	private void loadMaulSprites()
	{
		// Each call allocates a fresh buffer, replacing any earlier one.
		pixelBuffer = new int[4202];
		// Narrow and wide frames share one array: the narrow load fills from index 0 and the wide
		// load starts at narrowCount.
		maulFrames = new byte[narrowCount + wideCount][];
		// Only element 0 of the narrow load's result is kept as the palette, and the wide load's
		// result is ignored. maulColors is therefore built from the narrow file's palette alone.
		int[] paletteData = this.game.loadFrames(maulFrames, "/Elvetec/Fight/Images/maul-estrecha.bit", 0, narrowCount, 56, 75, true, -1)[0];
		this.game.loadFrames(maulFrames, "/Elvetec/Fight/Images/maul-ancha.bit", narrowCount, wideCount, 80, 52, true, -1);
		
		// Lookup from a packed byte to its two palette colours
		for (int pIdx = 0; pIdx < 256; pIdx++) {
		
			// The even slot holds the low nibble's colour, which unpackFrame writes to the left
			// pixel in forward order. For example, pIdx 0x21 stores palette[1] at index 66 and
			// palette[2] at index 67.
			FightCanvas.maulColors[pIdx * 2] = paletteData[pIdx & 0xF];
			// pIdx is below 256, so pIdx >> 4 stays within 0 to 15 and the palette needs only 16
			// entries.
			FightCanvas.maulColors[pIdx * 2 + 1] = paletteData[pIdx >> 4];
		}
	}

	private void loadObiSprites()
	{
		// Sized by the same counts as maulFrames, so both sets load equal numbers of narrow and
		// wide frames.
		obiFrames = new byte[narrowCount + wideCount][];
		// As in loadMaulSprites, only the narrow file's palette feeds obiColors.
		int[] paletteData = this.game.loadFrames(obiFrames, "/Elvetec/Fight/Images/obi-estrecha.bit", 0, narrowCount, 56, 75, true, -1)[0];
		this.game.loadFrames(obiFrames, "/Elvetec/Fight/Images/obi-ancha.bit", narrowCount, wideCount, 80, 52, true, -1);
		
		// Lookup from a packed byte to its two palette colours
		for (int pIdx = 0; pIdx < 256; pIdx++) {
		
			// Same layout as maulColors: low nibble at the even index, high nibble at the odd
			// index.
			FightCanvas.obiColors[pIdx * 2] = paletteData[pIdx & 0xF];
			FightCanvas.obiColors[pIdx * 2 + 1] = paletteData[pIdx >> 4];
		}
	}
}
