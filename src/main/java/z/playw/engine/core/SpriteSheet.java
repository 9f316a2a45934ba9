/*
 * Decodes one packed sprite sheet from a byte array and draws its animations through the MIDP
 * Graphics API. A negative format stores each frame as image bytes that are spliced into a shared
 * header, variant and footer block, then either built into Images at load or kept as bytes and
 * built on first draw through a static round-robin cache. Other formats, except 5, store a 4-bit
 * ARGB palette per variant and run-length coded pixels, which drawFrame decodes into an int buffer
 * on first use. Format 5 loads other sheets by name and draws their cell groups. drawAnimation
 * calls getCellIndex, which picks the animation entry for a time and sets ended and lastItemIndex;
 * drawGroup then places each cell and drawFrame renders it.
 */
package z.playw.engine.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import z.playw.rpg.Constants;

public final class SpriteSheet implements Constants {
	/**
	 * Selected colour variant. Negative formats use it only while loading; palette formats read it
	 * on every drawFrame to pick the palette block and the cache row.
	 */
	private byte variant = 0;

	// palette
	private int bitDepth;
	/**
	 * Palette entries per variant; a stored 0 stands for 256, which a byte cannot hold.
	 */
	private int paletteSize;
	/**
	 * Copies of each colour in palette: 1 when bitDepth is 0, otherwise 2 << (bitDepth - 1), e.g.
	 * 4 for bitDepth 2.
	 */
	private int colorsPerIndex;
	private byte variantCount;
	/**
	 * Laid out by variant, then entry, then copy, so entry e of variant v starts at (v *
	 * paletteSize + e) * colorsPerIndex.
	 */
	private int[] palette;
	/**
	 * Run-length bytes of every frame back to back; frame i spans frameOffsets[i] up to
	 * frameOffsets[i + 1].
	 */
	private byte[] pixelData;
	/**
	 * frameCount + 1 entries whose last one is the pixel data length, so the end of frame i is
	 * always frameOffsets[i + 1].
	 */
	private int[] frameOffsets;
	/**
	 * indexMask keeps the low 8 - bitDepth bits of a pixel byte as the palette index; indexShift
	 * moves the top bitDepth bits down as the run length minus one.
	 */
	private int indexMask;
	private byte indexShift;
	/**
	 * Lookup table for crc32, built on first use and shared by all instances.
	 */
	private static int[] crcTable;

	// cache
	private int cacheSize;
	/**
	 * Decoded frames live here at the offsets recorded in cachedOffsets and transformedOffsets.
	 */
	private int[] pixelBuffer = null;
	private int[] currentPixels;
	// frame
	private short[] frameSizes = null; // width, height
	private int frameCount;
	/**
	 * Filled only when negative-format images are built at load.
	 */
	private Image[] images;
	/**
	 * Start in pixelBuffer of the untransformed decode of each (variant, frame), indexed by
	 * frameCount * variant + frame, or -1 when none.
	 */
	private int[] cachedOffsets;
	/**
	 * Each (variant, frame) holds at most one transformed copy; transformFlags records which
	 * transform code it was decoded with.
	 */
	private int[] transformedOffsets;
	private byte[] transformFlags;
	/**
	 * Byte offsets into cellData: group g spans cellStarts[g] up to cellStarts[g + 1], four bytes
	 * per cell.
	 */
	private short[] cellStarts;
	/**
	 * Entry index picked by the last getCellIndex call, returned by drawAnimation.
	 */
	private int lastItemIndex;
	private byte[] cellData;
	/**
	 * Four shorts per cell group, present only when flags bit 0 is set; hitBoxes likewise for bit
	 * 1.
	 */
	public short[][] frameBounds;
	public short[][] hitBoxes;
	// composite sprites
	private SpriteSheet[] subSprites;
	/**
	 * Resource names read as UTF-16 chars and passed to ResourceLoader.
	 */
	private String[] subSpriteNames;

	/**
	 * Format 5 tables: cellCounts and cellStart give each group's run of cells; cellSpriteIndex
	 * and cellGroupIndex give, per cell, the sub-sheet and its group to draw.
	 */
	private byte subSpriteCount;
	private byte[] cellCounts;
	private byte[] cellSpriteIndex;
	private short[] cellGroupIndex;
	private byte animCount;
	private byte[] animFrameCounts;
	/**
	 * Pairs of (duration, cell group) per animation entry; animStartIndex gives each animation's
	 * first pair.
	 */
	private short[] animFrameData;
	private byte[] animStartIndex;
	private byte[] cellStart;

	// animation
	private byte[] frameTable;
	/**
	 * Sum of the entry durations of each animation, in units of 10 ms.
	 */
	private int[] frameDurations;

	private short groupCount;
	private short[] groupOffsets;

	/**
	 * Set by getCellIndex when a non-looping animation has run past its total duration.
	 */
	private boolean ended;
	/**
	 * Bit 0 announces frameBounds, bit 1 hitBoxes.
	 */
	private byte flags;
	private int format;
	/**
	 * First free int in pixelBuffer; decodes that do not reuse an earlier position are appended
	 * here.
	 */
	private int cacheTop;
	/**
	 * Running totals of time spent in the parts of drawFrame.
	 */
	private long cacheMillis;
	private long translateMillis;
	private long drawMillis;
	private byte[][] imageBytes;
	private boolean imagesPreloaded;
	/**
	 * Row of the shared static cache used by this sheet; while negative the on-demand lookup is
	 * skipped.
	 */
	private int cacheSlot = -1;
	// shared image cache
	private static Image[][] imageCache;
	private static short[][] slotKeys;
	private static short[][] keySlots;
	private static short[] nextSlot;

	static {
		// Only the two outer rows are created here; each row's arrays stay null until assigned.
		SpriteSheet.imageCache = new Image[2][];
		SpriteSheet.slotKeys = new short[2][];
		SpriteSheet.keySlots = new short[2][];
		SpriteSheet.nextSlot = new short[2];
	}

	/**
	 * Passes cache size -1, so a palette sheet's buffer becomes exactly its largest frame area,
	 * and negative-format frames are all built into Images now.
	 */
	public SpriteSheet(final byte[] data, final int variant, final boolean flag) {
		this(data, variant, -1, true, true);
	}

	/**
	 * Negative-format frames stay as bytes and become Images only when drawn.
	 */
	public SpriteSheet(final byte[] data, final int variant, final int cacheSize, final boolean flag) {
		this(data, variant, cacheSize, true, false);
	}

	/**
	 * The stream starts with one skipped byte, the format byte and the flags byte; format 5 then
	 * reads only the composite tables.
	 */
	private SpriteSheet(final byte[] data, final int variant, final int cacheSize, final boolean flag, final boolean imagesPreloaded) {
		this.imagesPreloaded = imagesPreloaded;
		try {
			this.variant = (byte)variant;
			final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data, 0, data.length);
			final DataInputStream dataInputStream;
			(dataInputStream = new DataInputStream(byteArrayInputStream)).readByte();
			this.format = dataInputStream.readByte();
			this.flags = dataInputStream.readByte();
			if (this.format == 5) {
				this.loadSubSprites(dataInputStream);
				return;
			}

			this.loadFrames(cacheSize, dataInputStream);
		} catch (Exception ex) {
			// Any failure, including IOException, leaves as a checked Exception carrying only the
			// original's text, thrown without a throws clause.
			throw rethrow(new Exception(ex.toString()));
		}
	}

	/**
	 * Each entry takes two bytes in frameTable, so the byte span is halved; groupOffsets is filled
	 * only by loadFrames.
	 */
	public final int getCellCount(int animation) {
		return (this.groupOffsets[animation + 1] - this.groupOffsets[animation]) / 2;
	}

	/**
	 * Reads, in order: an optional skipped block, frame sizes, the image or palette section, cell
	 * groups, animations, then bounds and hit boxes as flags allow.
	 */
	private void loadFrames(final int cacheSize, final DataInputStream dataInputStream) throws IOException {
		int cellGroupCount = 0;
		// Optional block: 4 bytes, then an int count of 4-byte entries, all skipped.
		if (dataInputStream.readBoolean()) {
			dataInputStream.skipBytes(4);
			dataInputStream.skipBytes(dataInputStream.readInt() << 2);
		}
		this.frameCount = dataInputStream.readShort();
		this.cacheSize = cacheSize;
		final DataInputStream in = dataInputStream;
		SpriteSheet sheet = this;
		// if it is legacy sprite (negative format number)
		if (this.format < 0) {
			sheet.frameSizes = new short[frameCount << 2];
			for (int i = 0; i < frameCount; ++i) sheet.readFrameSize(in, i);
			
			// Variant sections share one length; the selected one is read and the later ones
			// skipped, e.g. with 3 variants of L bytes and variant 1 the stream skips L, reads L,
			// then skips L.
			sheet.variantCount = (byte) in.read();
	        int lengthOfVariantSection = in.readInt(); // get variantSection size
	        byte[] selectedVariant = new byte[lengthOfVariantSection];
	        for (int i = 0; i < sheet.variantCount; ++i) {
	            if (i == sheet.variant) {
	                in.read(selectedVariant);
	                in.skip((sheet.variantCount - i - 1) * lengthOfVariantSection);
	                break;
	            }
	            else {
	                in.skip(lengthOfVariantSection);
	            }
	        }

			byte[] headers = new byte[in.readInt()];
	        in.read(headers);
	        
	        byte[] footers = new byte[in.readInt()];
	        in.read(footers);
	        
	        // frameLength only sizes the scratch buffer, so every frame's byte count must fit in
	        // it.
	        int frameLength = in.readInt();
	        
	        // Scratch layout is headers, variant bytes, frame bytes, footers; the first two are
	        // copied once and each frame overwrites the rest.
	        byte[] imgBytesTmp = new byte[headers.length + selectedVariant.length + footers.length + frameLength];
	        System.arraycopy(headers, 0, imgBytesTmp, 0, headers.length);
	        System.arraycopy(selectedVariant, 0, imgBytesTmp, headers.length, selectedVariant.length);
	        
			if (this.imagesPreloaded) {
				sheet.images = new Image[frameCount];

				for (int i = 0; i < frameCount; ++i) {
		            int frameIndex = i << 1;
		    		
		    		int w = 0xFF & sheet.frameSizes[frameIndex];
		    		int h = 0xFF & sheet.frameSizes[frameIndex + 1];
		    		byte[] byteArrayFillFirst;
		    		
		    		int offset = headers.length + selectedVariant.length;
		    		int frameBytesLength = in.readInt();
	                in.read(imgBytesTmp, offset, frameBytesLength);
	                
	                // After the footers, width and height are written big-endian at offsets 16 and
	                // 20 and a CRC-32 of the 17 bytes from offset 12 at offset 29, so the header
	                // matches this frame's size.
	                System.arraycopy(footers, 0, imgBytesTmp, offset + frameBytesLength, footers.length);
	                
	                // fix width
	                writeIntBE(w, imgBytesTmp, 16);
	                // fix height
	                writeIntBE(h, imgBytesTmp, 20);
	                // fix crc
	                writeIntBE((int) crc32(imgBytesTmp, 12, 17), imgBytesTmp, 29);
	                
	                byteArrayFillFirst = imgBytesTmp;
					
					// Only the bytes used by this frame are passed, as the buffer is sized for the
					// largest.
					sheet.images[i] = Image.createImage(byteArrayFillFirst, 0, frameBytesLength + offset + footers.length);
				}

			} else {
				this.imageBytes = new byte[frameCount][];
				for (int i = 0; i < frameCount; ++i) {
		            int frameIndex = i << 1;
		    		
		    		int w = 0xFF & sheet.frameSizes[frameIndex];
		    		int h = 0xFF & sheet.frameSizes[frameIndex + 1];
		    		byte[] byteArrayFillFirst;
		    		
		    		int offset = headers.length + selectedVariant.length;
		    		int frameBytesLength = in.readInt();
	                in.read(imgBytesTmp, offset, frameBytesLength);
	                
	                System.arraycopy(footers, 0, imgBytesTmp, offset + frameBytesLength, footers.length);
	                
	                // fix width
	                writeIntBE(w, imgBytesTmp, 16);
	                // fix height
	                writeIntBE(h, imgBytesTmp, 20);
	                // fix crc
	                writeIntBE((int) crc32(imgBytesTmp, 12, 17), imgBytesTmp, 29);
					
	                // A trimmed copy is kept because the scratch buffer is overwritten by the next
	                // frame.
	                byteArrayFillFirst = new byte[frameBytesLength + offset + footers.length];
			        System.arraycopy(imgBytesTmp, 0, byteArrayFillFirst, 0, byteArrayFillFirst.length);
					
					this.imageBytes[i] = byteArrayFillFirst;
				}
			}

		}
		// if it is not legacy sprite (positive format number)
		else {
			sheet.frameSizes = new short[frameCount << 1];
			// Tracks the largest width * height, e.g. 16 x 24 gives 384, so pixelBuffer can hold
			// any one frame.
			int max = 0;
			for (int i = 0; i < frameCount; ++i) {
				sheet.readFrameSize(in, i);
				final int area;
				max = ((area = (0xFF & sheet.frameSizes[i << 1]) * (0xFF & sheet.frameSizes[(i << 1) + 1])) > max) ? area : max;
			}
			
			sheet.variantCount = in.readByte();
			sheet.paletteSize = (0xFF & in.readByte());
			sheet.paletteSize = (sheet.paletteSize == 0) ? 256 : sheet.paletteSize;
			sheet.bitDepth = (0xFF & in.readByte());
			sheet.colorsPerIndex = ((sheet.bitDepth == 0) ? 1 : (2 << sheet.bitDepth - 1));
			// Two bytes per colour per variant.
			byte[] sourcePalette = new byte[(sheet.variantCount * sheet.paletteSize) << 1];
			in.read(sourcePalette);
			sheet.palette = new int[sheet.variantCount * sheet.paletteSize * sheet.colorsPerIndex];
			for (int i = 0; i < sheet.variantCount; ++i) {
	            int paletteIndex = (i * sheet.paletteSize) << 1;
	            // Example: bytes 0xF8 0x40 expand each nibble n to n * 0x11 and give 0xFF884400.
	            for (int j = 0; j < sheet.paletteSize; paletteIndex += 2, ++j) {
	                // expand a 4-bit-per-channel ARGB color to 8 bits per channel
	                int color = (((0xF0 & sourcePalette[paletteIndex]) * 0x11) << 20)
	                        | (((0x0F & sourcePalette[paletteIndex]) * 0x11) << 16)
	                        | (((0xF0 & sourcePalette[paletteIndex + 1]) * 0x11) << 4)
	                        | (((0x0F & sourcePalette[paletteIndex + 1]) * 0x11));

	                // Every copy of an entry gets the same colour.
	                for (int k = 0; k < sheet.colorsPerIndex; ++k) {
	                    sheet.palette[(i * sheet.paletteSize * sheet.colorsPerIndex) + (j * sheet.colorsPerIndex + k)] = color;
	                }
	            }
	        }
			// The total length closes the last frame's span.
			int pixelDataLength = in.readInt();
			sheet.frameOffsets = new int[frameCount + 1];
			for (int i = 0; i < frameCount; ++i) {
				sheet.frameOffsets[i] = in.readInt();
			}
			sheet.frameOffsets[frameCount] = pixelDataLength;
			sheet.pixelData = new byte[pixelDataLength];
			for (int i = 0; i < pixelDataLength; ++i) {
				sheet.pixelData[i] = in.readByte();
			}
            
            // E.g. bitDepth 3 gives mask 0x1F and shift 5, so byte 0xA5 is index 5 repeated (0xA5
            // >>> 5) + 1 = 6 times.
            sheet.indexShift = (byte) (8 - sheet.bitDepth);
            sheet.indexMask = 0xFF >>> sheet.bitDepth;
           
            // With the cache size -1 from the preloading constructor, the buffer is exactly the
            // largest frame area.
            sheet.cacheSize = max > sheet.cacheSize ? max : sheet.cacheSize;
            sheet.pixelBuffer = new int[sheet.cacheSize];
            
            sheet.cachedOffsets = new int[frameCount * sheet.variantCount << 1];
            sheet.transformedOffsets = new int[frameCount * sheet.variantCount << 1];
            sheet.transformFlags = new byte[frameCount * sheet.variantCount << 1];
            // Must come after the three offset arrays exist; marks every (variant, frame) as not
            // decoded.
            sheet.clearCache();

            System.gc();
        }
		// Each stored short is the cumulative cell count at the end of a group, turned into a byte
		// offset by << 2, e.g. 3 and 5 give bytes 0-12 and 12-20.
		cellGroupCount = in.readShort();
		sheet.cellStarts = new short[cellGroupCount + 1];
		sheet.cellStarts[0] = 0;
		for (int j = 0; j < cellGroupCount; ++j) {
			sheet.cellStarts[j + 1] = (short)(in.readShort() << 2);
		}
		
		sheet.cellData = new byte[sheet.cellStarts[cellGroupCount]];
		in.read(sheet.cellData);
		
		// Stored shorts are cumulative entry counts per animation, doubled into byte offsets into
		// frameTable.
		sheet.groupCount = in.readShort();
		sheet.groupOffsets = new short[sheet.groupCount + 1];
		sheet.groupOffsets[0] = 0;
		for (int j = 0; j < sheet.groupCount; ++j) {
			sheet.groupOffsets[j + 1] = (short)(in.readShort() << 1);
		}
		
		sheet.frameTable = new byte[sheet.groupOffsets[sheet.groupCount]];
		in.read(sheet.frameTable);
		
		// Sums the duration byte of each pair, e.g. entries (4, 10) and (5, 20) give 30, that is
		// 300 ms.
		sheet.frameDurations = new int[sheet.groupOffsets.length - 1];
        for (int j = 0; j < sheet.frameDurations.length; ++j) {
        	sheet.frameDurations[j] = 0;
        	for (int k = 0, count = (sheet.groupOffsets[j + 1] - sheet.groupOffsets[j]) / 2; k < count; ++k)
        		sheet.frameDurations[j] += 0xFF & sheet.frameTable[sheet.groupOffsets[j] + (k << 1) + 1];
        }
        
        // Bounds come before hit boxes in the stream, one four-short record per cell group.
        if ((sheet.flags & 1) != 0) {
			this.frameBounds = new short[cellGroupCount][4];
			for (int i = 0; i < cellGroupCount; ++i) {
				this.frameBounds[i][0] = in.readShort();
				this.frameBounds[i][1] = in.readShort();
				this.frameBounds[i][2] = in.readShort();
				this.frameBounds[i][3] = in.readShort();
			}
		}
        
        if ((sheet.flags & 2) != 0) {
        	this.hitBoxes = new short[cellGroupCount][4];
			for (int i = 0; i < cellGroupCount; ++i) {
				this.hitBoxes[i][0] = in.readShort();
				this.hitBoxes[i][1] = in.readShort();
				this.hitBoxes[i][2] = in.readShort();
				this.hitBoxes[i][3] = in.readShort();
			}
		}
        System.gc();
	}

	/**
	 * Values at or above variantCount are ignored. Negative-format images were built from the
	 * load-time variant, so only palette drawing follows this.
	 */
	public final void setVariant(final int variant) {
		if (variant >= this.variantCount) return;
		this.variant = (byte)variant;
	}

	/**
	 * Height of the sprite above its anchor: the vertical extent of the first frame's cell group
	 * of animation anim.
	 */
	public final int getHeight(final int anim) {
		// The first byte of the animation's first pair is its cell group.
		return this.getGroupHeight(0xFF & this.frameTable[this.groupOffsets[anim]]);
	}

	/**
	 * Vertical extent from the highest cell top to the lowest cell bottom, e.g. cells at y -20
	 * height 16 and y -8 height 12 give 4 - (-20) = 24.
	 */
	public final int getGroupHeight(final int index) {
		int i = Integer.MAX_VALUE;
		int j = Integer.MIN_VALUE;
		for (int k = this.cellStarts[index]; k < this.cellStarts[index + 1]; k += 4) {
			final byte[] readCellBytes = this.readCellBytes(k);
			final short cellOffsetY = readCellOffsetY(readCellBytes);
			final int cellHeight = this.getCellHeight(readCellFrame(readCellBytes));
			i = Math.min(i, cellOffsetY);
			j = Math.max(j, cellOffsetY + cellHeight);
		}
		return j - i;
	}

	private static short readBigEndianShort(final byte[] array, final int offset) {
		// Combines array[0] as the high byte with array[1] as the low byte.
		return (short) ((0xFF & array[0]) << 8 | (0xFF & array[1]));
	}

	// signed value: low byte from array[0], two high bits from array[1] (bit 1 is the sign)
	private static short readPackedShort(final byte[] array, final int offset) {
		// A 10-bit signed value: bit 1 of array[1] is the sign, extended over the high byte, e.g.
		// 0xF6 with high bits 3 gives 0xFFF6, that is -10, and 0x05 with 1 gives 261.
		final int signMask = (array[1] & 0x2) == 0 ? 0 : -1;
		return (short)((byte)(array[1] ^ (signMask & 0xFC)) << 8 & 0xFF00 | ((byte)(0xFF & array[0]) & 0xFF));
	}

	/**
	 * Three bytes per frame: the high nibble of the first goes above the width byte and the low
	 * nibble above the height byte, e.g. 0x00 0x20 0x18 gives 32 x 24.
	 */
	private void readFrameSize(final DataInputStream dataInputStream, final int index) throws IOException {
		final byte[] array = new byte[3];
		dataInputStream.read(array, 0, 3);
		final byte widthHigh = (byte)(array[0] & 0xF0);
		final byte heightHigh = (byte)(array[0] << 4);
		this.frameSizes[index << 1] = readBigEndianShort(new byte[] { widthHigh, array[1] }, 0);
		this.frameSizes[(index << 1) + 1] = readBigEndianShort(new byte[] { heightHigh, array[2] }, 0);
	}

	private static void writeIntBE(final int value, final byte[] array, final int index) {
		array[index] = (byte)(value >> 24);
		array[index + 1] = (byte)(value >> 16 & 0xFF);
		array[index + 2] = (byte)(value >> 8 & 0xFF);
		array[index + 3] = (byte)value;
	}

	/**
	 * Table-driven reflected CRC-32 starting from all ones, returned as an unsigned value in a
	 * long.
	 */
	private static long crc32(final byte[] array, int offset, int length) {
		if (SpriteSheet.crcTable == null) {
			SpriteSheet.crcTable = new int[256];
			for (int j = 0; j < 256; ++j) {
				int k = j; 
				int l = 8;
				while (--l >= 0) {
					if ((k & 1) != 0) k = -306674912 ^ k >>> 1;
					else k >>>= 1;
				}
				SpriteSheet.crcTable[j] = k; 
			}
		}
		int crc = -1;
		while (--length >= 0) crc = SpriteSheet.crcTable[(crc ^ array[offset++]) & 0xFF] ^ crc >>> 8;
		// Final inversion, then masking so the result is non-negative.
		return (crc ^ 0xFFFFFFFF) & 0xFFFFFFFFL;
	}

	/**
	 * Any failure is printed and loading stops, leaving the tables read so far.
	 */
	private void loadSubSprites(final DataInputStream dataInputStream) {
		try {
			// Counts here are signed bytes, so values above 127 read as negative.
			final int subSpriteCount = dataInputStream.readByte();
			this.subSpriteCount = (byte)subSpriteCount;
			this.subSpriteNames = new String[subSpriteCount];
			this.subSprites = new SpriteSheet[subSpriteCount];
			for (int i = 0; i < subSpriteCount; ++i) {
				final int nameLength = dataInputStream.readByte();
				final char[] value = new char[nameLength];
				for (int j = 0; j < nameLength; ++j) {
					value[j] = dataInputStream.readChar();
				}
				this.subSpriteNames[i] = new String(value);
				// Sub-sheets use variant 0 and a 10000-int cache, and keep negative-format frames
				// as bytes.
				this.subSprites[i] = new SpriteSheet(ResourceLoader.getInstance().readBytes(this.subSpriteNames[i]), 0, 10000, true);
			}
			// This count is the number of cell groups.
			this.animCount = dataInputStream.readByte();
			final int cellGroupCount = this.animCount;
			this.cellCounts = new byte[cellGroupCount];
			dataInputStream.read(this.cellCounts);
			int totalCells = 0;
			for (int k = 0; k < cellGroupCount; ++k) {
				totalCells += this.cellCounts[k];
			}
			this.cellSpriteIndex = new byte[totalCells];
			this.cellGroupIndex = new short[totalCells];
			for (int l = 0; l < totalCells; ++l) {
				this.cellSpriteIndex[l] = dataInputStream.readByte();
				this.cellGroupIndex[l] = dataInputStream.readShort();
			}
			// Here groupCount is the number of animations, each with its own frame count.
			this.groupCount = dataInputStream.readByte();
			dataInputStream.read(this.animFrameCounts = new byte[this.groupCount]);
			int totalFrames = 0;
			for (int group = 0; group < this.groupCount; ++group) {
				totalFrames += this.animFrameCounts[group];
			}
			// Pairs of (duration, cell group) for every entry of every animation.
			this.animFrameData = new short[totalFrames << 1];
			for (int frame = 0; frame < totalFrames; ++frame) {
				this.animFrameData[frame << 1] = dataInputStream.readShort();
				this.animFrameData[(frame << 1) + 1] = dataInputStream.readShort();
			}
			this.cellStart = new byte[cellGroupCount];
			for (int cellGroup = 0; cellGroup < cellGroupCount; ++cellGroup) {
				// Running sums of cellCounts, e.g. counts 2 and 3 give starts 0 and 2.
				this.cellStart[cellGroup] = (byte)((cellGroup == 0) ? 0 : (this.cellStart[cellGroup - 1] + this.cellCounts[cellGroup - 1]));
			}
			this.frameDurations = new int[this.groupCount];
			this.animStartIndex = new byte[this.groupCount];
			int frameIndex;
			for (int group = frameIndex = 0; group < this.groupCount; ++group) {
				int duration = 0;
				for (int frame = 0; frame < this.animFrameCounts[group]; ++frame) {
					// Adds the duration half of each pair.
					duration += this.animFrameData[frameIndex++ << 1];
				}
				this.frameDurations[group] = duration;
				// Running sums of animFrameCounts, e.g. counts 3 and 2 give starts 0 and 3.
				this.animStartIndex[group] = ((group == 0) ? 0 : ((byte)(this.animFrameCounts[group - 1] + this.animStartIndex[group - 1])));
			}
			System.gc();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Returns -1 once a non-looping animation has ended, otherwise lastItemIndex, which for format
	 * 5 counts from the first entry of all animations.
	 */
	public final int drawAnimation(final Graphics graphics, final int animation, final long time, final int x, final int y, final int transformation, final boolean loop) {
		final int cellIndex = this.getCellIndex(animation, time, loop);
		if (this.format == 5) {
			this.drawGroup(graphics, cellIndex, x, y, transformation);
		} else {
			// For non-composite sheets getCellIndex returns a byte offset into frameTable, whose
			// byte is the cell group.
			this.drawGroup(graphics, 0xFF & this.frameTable[cellIndex], x, y, transformation);
		}
		if (this.ended) return -1;
		else return this.lastItemIndex;
	}

	/**
	 * Steps through the entries until their summed durations reach the elapsed time, e.g.
	 * durations 10 and 20 at 150 ms give elapsed 15, item 1, and at 100 ms item 0. A time of 0
	 * always yields the first entry.
	 */
	private int getCellIndex(final int animation, final long time, final boolean loop) {
		int item = 0;
		this.ended = false;
		// durations are stored in units of 10 ms
		long elapsed = time / 10L;
		// Looping wraps the time; otherwise it is clamped to the total and ended is set.
		if (loop) elapsed %= this.frameDurations[animation]; 
		else if (elapsed >= this.frameDurations[animation]) {
			this.ended = true;
			elapsed = this.frameDurations[animation];
		}
		int total = 0;
		if (this.format == 5) {
			item = this.animStartIndex[animation];
		}
		while (total < elapsed) {
			if (this.format == 5) {
				total += this.animFrameData[item << 1];
			} else {
				total += (0xFF & this.frameTable[this.groupOffsets[animation] + (item << 1) + 1]);
			}
			if (total < elapsed) ++item; 
		}
		this.lastItemIndex = item;
		// Composite sheets return the cell group of the pair; others return the pair's byte
		// offset.
		if (this.format == 5) 
			return this.animFrameData[(item << 1) + 1]; 
		return this.groupOffsets[animation] + (item << 1);
	}

	/**
	 * Reads frameTable, which only non-composite sheets have.
	 */
	public final int getFrameIndex(final int animation, final long time, final boolean loop) {
		return 0xFF & this.frameTable[this.getCellIndex(animation, time, loop)];
	}

	/**
	 * Composite sheets hand each cell to its sub-sheet with the same anchor and transform. Other
	 * sheets decode each 4-byte cell, mirror and swap its offset for the sheet transform, and draw
	 * its frame.
	 */
	private void drawGroup(final Graphics graphics, final int index, final int x, final int y, final int transformation) {
		if (this.format == 5) {
			for (int start = this.cellStart[index], i = 0; i < this.cellCounts[index]; ++i) {
				this.subSprites[this.cellSpriteIndex[start + i]].drawGroup(graphics, this.cellGroupIndex[start + i], x, y, transformation);
			}
		} else {
            long startTime = System.currentTimeMillis();
			for (int i = this.cellStarts[index]; i < this.cellStarts[index + 1]; i += 4) {
				final byte[] readCellBytes = this.readCellBytes(i);
				final short frame = readCellFrame(readCellBytes);
				// A cell is 4 bytes. Byte 0 carries bit 7, the frame high bit read by readCellFrame,
				// then bits 5-6 as the high bits of the x offset held in byte 2, bits 3-4 for
				// readCellOffsetY with byte 3, and bits 0-2 as the cell transform.
				final byte highBits = (byte)(0x3 & (byte)(readCellBytes[0] >> 5));
				final short cellOffsetX = readPackedShort(new byte[] { readCellBytes[2], highBits }, 0);
				final short cellOffsetY = readCellOffsetY(readCellBytes);
				final int width = 0xFF & this.frameSizes[frame << 1];
				final int cellHeight = this.getCellHeight(frame);
				int offsetX;
				// Codes 2, 3, 4 and 6 mirror the x offset about the anchor, e.g. a cell at x 4
				// with width 10 moves to -14.
				if (transformation == 2 || transformation == 3 || transformation == 6 || transformation == 4){
					offsetX = -cellOffsetX - width;
				} else {
					offsetX = cellOffsetX;
				}
				int offsetY;
				// Codes 1, 3, 4 and 5 mirror the y offset the same way using the cell height.
				if (transformation == 1 || transformation == 3 || transformation == 5 || transformation == 4){
					offsetY = -cellOffsetY - cellHeight; 
				} else {
					offsetY = cellOffsetY;
				}
				final byte cellTransform = (byte)(0x7 & this.cellData[i]);
				// Codes 4 to 7 swap the axes.
				if (transformation == 5 || transformation == 6 || transformation == 4 || transformation == 7) {
					final int swap = offsetX;
					offsetX = offsetY;
					offsetY = swap;
				}
				// A cell turned by its own code 4 to 7 keeps its centre while its width and height
				// swap, e.g. a 10 x 4 cell at (0, 0) moves to (3, -3).
				if (cellTransform == 5 || cellTransform == 6 || cellTransform == 4 || cellTransform == 7) {
					final int centerX = offsetX + width / 2;
					final int centerY = offsetY + cellHeight / 2;
					offsetX = centerX - cellHeight / 2;
					offsetY = centerY - width / 2;
				} else if (cellTransform == 3) {
					if (width % 2 != 0){
						--offsetX; 
					}
					if (cellHeight % 2 != 0){
						--offsetY; 
					}
				}
				
				// The sheet and cell transform codes are combined by XOR before drawing.
				final int combinedTransform = transformation ^ cellTransform;
				this.drawFrame(graphics, frame, x + offsetX, y + offsetY, combinedTransform);
			}
			startTime = System.currentTimeMillis() - startTime;
		}
	}

	/**
	 * Copies one 4-byte cell starting at byte offset from.
	 */
	private byte[] readCellBytes(final int from) {
		final byte[] data = new byte[4];
		System.arraycopy(this.cellData, from, data, 0, 4);
		return data;
	}

	private static short readCellOffsetY(final byte[] array) {
		// Byte 3 is the low byte; bits 3-4 of byte 0 supply the high bits and sign.
		return readPackedShort(new byte[] { array[3], (byte)(0x3 & (byte)(array[0] >> 3)) }, 0);
	}

	private static short readCellFrame(final byte[] array) {
		// A 9-bit frame index: bit 7 of byte 0 above byte 1, e.g. 0x80 with 0x05 gives 261.
		return readBigEndianShort(new byte[] { (byte)(array[0] >>> 7 & 0x1), array[1] }, 0);
	}

	/**
	 * Negative formats draw an Image with drawImage or drawRegion; palette formats decode into
	 * pixelBuffer when needed and draw the clipped part with drawRGB.
	 */
	public final void drawFrame(final Graphics g, int index, int x, int y, int transformation) {
		if (this.format < 0) {
			Image currentImage = null;
			if (this.imagesPreloaded) {
				currentImage = images[index];
			} else {
				try {
					// round-robin image cache shared between sprites of the same slot
					if (cacheSlot >= 0) {
						final int key = index;
						int slot;
						// On a miss the ring position nextSlot is reused: its previous frame loses
						// its mapping, the new image is built, and the ring advances, e.g. with 3
						// positions frames A, B, C, D put D where A was.
						if ((slot = SpriteSheet.keySlots[cacheSlot][key]) < 0) {
							slot = SpriteSheet.nextSlot[cacheSlot];
							if (imageCache[cacheSlot][slot] != null) {
								SpriteSheet.imageCache[cacheSlot][slot] = null;
								SpriteSheet.keySlots[cacheSlot][SpriteSheet.slotKeys[cacheSlot][slot]] = -1;
							}
							SpriteSheet.keySlots[cacheSlot][key] = (short)slot;
							SpriteSheet.slotKeys[cacheSlot][slot] = (short)key;
							SpriteSheet.imageCache[cacheSlot][slot] = Image.createImage(this.imageBytes[index], 0, this.imageBytes[index].length);
							SpriteSheet.nextSlot[cacheSlot] = (short)((slot + 1) % SpriteSheet.imageCache[cacheSlot].length);
						}
						currentImage = imageCache[cacheSlot][slot];
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			try {
				// In this path codes 4 and 7 are exchanged before drawRegion, and 7 is then
				// shifted left by one pixel.
				if (transformation != 0) {
					if (transformation == 7) {
						transformation = 4;
					}
					else if (transformation == 4) {
						transformation = 7;
					}
					if (transformation == 7) --x;
					// The whole image is drawn with the transform, anchored at its top left.
					g.drawRegion(currentImage, 0, 0, currentImage.getWidth(), currentImage.getHeight(), transformation, x, y, Graphics.TOP | Graphics.LEFT);
				} else {
					g.drawImage(currentImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			} catch (Exception ex2) {
				ex2.printStackTrace();
			}
			return;
		}
		final long cacheStart = System.currentTimeMillis();
		final int sizeIndex = index << 1;
		short sw = this.frameSizes[sizeIndex];
		short sh = this.frameSizes[sizeIndex + 1];
		int cacheOffset = 0;
		// Same index as the one used when the cache entry is written.
		final int cacheIndex = this.frameCount * this.variant + index;
		byte cachedTransform;
		if (transformation == 0) {
			cacheOffset = this.cachedOffsets[cacheIndex];
			cachedTransform = 0;
		} else {
			cacheOffset = this.transformedOffsets[cacheIndex];
			cachedTransform = this.transformFlags[cacheIndex];
		}
		// A decode is needed when there is no copy or the transformed copy holds another code; an
		// earlier position of this frame is reused, otherwise the decode goes at cacheTop.
		if (cacheOffset == -1 || cachedTransform != transformation) {
			int pos;
			if (cacheOffset != -1) {
				pos = cacheOffset;
			} else {
				pos = this.cacheTop;
			}
			// When the frame does not fit, every cached offset is dropped and decoding restarts at
			// 0, e.g. size 1000, top 900 and a 20 x 10 frame.
			if (this.cacheSize - (pos + sw * sh) < 0) {
				this.clearCache();
				pos = 0;
			}
			final int frameId = this.frameCount * this.variant + index;
			if (transformation == 0) this.cachedOffsets[frameId] = pos;
			else {
				this.transformedOffsets[frameId] = pos;
				this.transformFlags[frameId] = (byte)transformation;
			}
			final int frameBufferStart = pos;
			// run-length encoded pixels: low bits are the palette index, high bits the run length - 1
			for (int i = this.frameOffsets[index]; i < this.frameOffsets[index + 1]; ++i) {
				final int colorIndex = this.indexMask & this.pixelData[i];
				final int runLength = ((0xFF & this.pixelData[i]) >>> this.indexShift) + 1;
				final int color = this.palette[this.variant * this.colorsPerIndex * this.paletteSize + colorIndex * this.colorsPerIndex];
				for (int j = 0; j < runLength; ++j) {
					int target;
					if (transformation == 0) {
						target = pos;
					} else {
						// The output position comes from the source pixel's coordinates, e.g. in a
						// 4 x 2 frame with code 2, source (0, 0) lands at (3, 0).
						final int relative = pos - frameBufferStart;
						final int srcX = relative % sw;
						final int srcY = relative / sw;
						int dstX = 0;
						int dstY = 0;
						int rowLength = sw;
						
						switch ((byte)transformation) {
							case 1: {
								dstX = srcX;
								dstY = sh - srcY - 1;
								break;
							}
							case 2: {
								dstX = sw - srcX - 1;
								dstY = srcY;
								break;
							}
							case 3: {
								dstX = sw - srcX - 1;
								dstY = sh - srcY - 1;
								break;
							}
							case 4: {
								dstX = srcY;
								dstY = srcX;
								// Codes 4 to 7 produce rows sh pixels long.
								rowLength = sh;
								break;
							}
							case 5: {
								dstX = sh - srcY - 1;
								dstY = srcX;
								rowLength = sh;
								break;
							}
							case 6: {
								dstX = srcY;
								dstY = sw - srcX - 1;
								rowLength = sh;
								break;
							}
							case 7: {
								dstX = sh - srcY - 1;
								dstY = sw - srcX - 1;
								rowLength = sh;
								break;
							}
							default: {
								System.err.println("unknown tranform");
								break;
							}
						}
						target = frameBufferStart + dstY * rowLength + dstX;
					}
					this.pixelBuffer[target] = color;
					++pos;
				}
			}
			// A reused position inside the used area leaves cacheTop unchanged.
			if (pos > this.cacheTop){
				this.cacheTop = pos; 
			}
			cacheOffset = frameBufferStart;
		}
		this.cacheMillis += System.currentTimeMillis() - cacheStart;
		final long translateStart = System.currentTimeMillis();
		currentPixels = this.pixelBuffer;
		this.translateMillis += System.currentTimeMillis() - translateStart;
		final long drawStart = System.currentTimeMillis();
		// Codes 4 to 7 give a buffer whose width and height are swapped.
		if (transformation == 4 || transformation == 7 || transformation == 5 || transformation == 6) {
			final short swap = sw;
			sw = sh;
			sh = swap;
		}
		// Only the part inside the clip goes to drawRGB: the host neither clips nor translates it,
		// and throws for pixels outside the screen.
		final int left = Math.max(x, g.getClipX()), top = Math.max(y, g.getClipY());
		final int right = Math.min(x + sw, g.getClipX() + g.getClipWidth()), bottom = Math.min(y + sh, g.getClipY() + g.getClipHeight());
		if (right > left && bottom > top) {
			// The start skips the clipped rows and columns, e.g. x = -5 with clip at 0 skips 5
			// pixels of each row of sw.
			g.drawRGB(currentPixels, cacheOffset + (top - y) * sw + left - x, sw, left, top, right - left, bottom - top, true);
		}
		drawMillis += System.currentTimeMillis() - drawStart;
	}

	private int getCellHeight(final int frame) {
		return 0xFF & this.frameSizes[(frame << 1) + 1];
	}

	/**
	 * pixelBuffer keeps its contents; only the offsets are marked -1 and the append point returns
	 * to 0.
	 */
	private void clearCache() {
		final int length = cachedOffsets.length;
		for (int i = 0; i < length; ++i) {
			cachedOffsets[i] = -1;
			transformedOffsets[i] = -1;
			transformFlags[i] = -1;
		}
		cacheTop = 0;
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
