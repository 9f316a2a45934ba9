/*
 * Loads a level's two tile layers and collision grid from a binary map resource and draws the
 * visible part through an offscreen buffer used as a wrap-around cache. The constructor reads the
 * map, loads the two tile sheets it names and creates the buffer; render then clamps the camera to
 * the map, draws only the tile columns and rows that scrolled into view and copies the buffer to
 * the screen in up to four pieces. Tile data, sheets and several flags are static, so their values
 * carry from one map to the next. tileAt answers collision queries from the same grid.
 */
package z.playw.actor;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.engine.core.ResourceLoader;
import z.playw.engine.core.SpriteSheet;
import z.playw.rpg.Constants;
import z.playw.rpg.GameScene;
import z.playw.rpg.GameScreen;
import z.playw.rpg.Mid;

public final class TileMap implements Constants {

	/**
	 * Camera position in map pixels; render clamps it to the map before use.
	 */
	public static int cameraX;
	public static int cameraY;
	public int pixelWidth;
	public int pixelHeight;
	public int scrollStep = 15;
	/**
	 * One 4-bit collision value per cell, row-major, as returned by tileAt.
	 */
	private byte[] collision;
	private short columns;
	private short rows;
	private int cellCount;
	private byte[] tileSetIds;
	/**
	 * Per layer and cell, the tile frame or -1 for empty; static, so only the most recently loaded
	 * map is kept.
	 */
	private static short[][] tileIndex;
	private static byte[][] tileFlags;
	private static SpriteSheet[] tileSets = new SpriteSheet[2];
	/**
	 * Name of the sheet currently in tileSets[0]; a new map reloads the sheet only when its name
	 * differs.
	 */
	private static String tileSetName0 = "";
	private static String tileSetName1 = "";
	private GameScene owner;
	/**
	 * While false, render neither updates the buffer nor draws anything after the first frame.
	 */
	public static boolean redraw;
	/**
	 * When set, render only fills the 240 by 320 view with black.
	 */
	public static boolean blank;
	/**
	 * Wrap-around tile cache: tile column c lives at x = c * 16 mod bufferWidth and row r at y = r
	 * * 16 mod bufferHeight.
	 */
	private Image buffer = null;
	private int bufferWidth;
	private int bufferHeight;
	private static Graphics bufferGraphics = null;
	/**
	 * Static, and the constructor does not reset it, so a new map gets a full first draw only if
	 * this is set back to true.
	 */
	public static boolean firstDraw = true;
	private int tileSize = 16;
	private int mapId;
	public static boolean locked;
	private int viewWidth = 240;
	public Hashtable pendingSpawners;
	/**
	 * Tile range last drawn into the buffer, used to draw only newly exposed columns and rows.
	 */
	private int drawnLeft;
	private int drawnTop;
	private int drawnRight;
	private int drawnBottom;

	public TileMap(GameScene gameScene, int id) {
		this.mapId = id;
		this.owner = gameScene;
		cameraY = 0;
		cameraX = 0;
		drawnLeft = 0;
		drawnTop = 0;
		drawnRight = 0;
		drawnBottom = 0;
		redraw = false;

		// One tile wider and taller than the 240 by 320 view: a view spans tiles viewLeft to
		// viewLeft + 15 and viewTop to viewTop + 20, that is 16 columns (256 pixels) and 21 rows
		// (336 pixels), so every visible tile has its own slot.
		bufferWidth = viewWidth + 16;
		bufferHeight = 320 + tileSize;

		loadLevel(mapId);

		if (buffer == null) {
			buffer = Image.createImage(bufferWidth, bufferHeight);
		}

		owner.owner.setLoadProgress(12);
	}

	public final void release() {
		// Tile sheets and their names stay loaded, so a later map with the same ids reuses them.
		buffer = null;
		collision = null;
		tileIndex = null;
		tileFlags = null;
		locked = false;
	}

	public static void setTileVariant(int variant) {
		tileSets[0].setVariant(variant);
		tileSets[1].setVariant(variant);
	}

	public static void setLocked(boolean locked) {
		TileMap.locked = locked;
	}

	private void loadLevel(int level) {
		try {
			ByteArrayInputStream byteStream = new ByteArrayInputStream(ResourceLoader.getInstance()
					.readBytes("level" + level + ".map"));
			DataInputStream dataStream = new DataInputStream(byteStream);

			// Map layout: columns and rows as shorts, tile width and height as bytes, two tileset
			// ids, two layers of 16-bit cells, then collision nibbles.
			columns = dataStream.readShort();
			rows = dataStream.readShort();

			byte tileWidth = dataStream.readByte();
			byte tileHeight = dataStream.readByte();
			pixelHeight = (short) (tileHeight * rows);
			pixelWidth = (short) (tileWidth * columns);
			collision = new byte[columns * rows];
			cellCount = columns * rows;
			tileSetIds = new byte[2];

			for (int i = 0; i < 2; i++) {
				tileSetIds[i] = dataStream.readByte();
			}

			tileIndex = new short[2][cellCount];
			tileFlags = new byte[2][cellCount];

			for (byte layer = 0; layer < 2; layer++) {
				for (int cell = 0; cell < cellCount; cell++) {
					short raw = dataStream.readShort();
					// The low 12 bits hold the tile number plus one and the top 4 bits the flags
					// passed to drawFrame; for example 0x3005 gives tile 4 with flags 3, and 0
					// gives -1, an empty cell.
					tileIndex[layer][cell] = (short) ((raw & 0xFFF) - 1);
					tileFlags[layer][cell] = (byte) ((raw >> 12) & 0xF);
				}
			}

			byte packed = 0;

			for (int i = 0; i < collision.length; i++) {
				// Two cells per byte, the even cell in the low nibble: byte 0x2A gives 10 for the
				// even cell and 2 for the next.
				if (i % 2 == 0) {
					packed = dataStream.readByte();
					collision[i] = (byte) (packed & 15);
				} else {
					collision[i] = (byte) (packed >>> 4 & 15);
				}
			}

			dataStream.close();
			byteStream.close();
			System.gc();
		} catch (Exception e) {
			Mid.printError(e);
		}

		owner.owner.setLoadProgress(11);

		try {
			// A negative id leaves that layer's sheet as it was. Ids under 10 get a leading zero,
			// so id 3 names tileSet03_16X16 and id 12 names tileSet12_16X16.
			if (tileSetIds[1] >= 0) {
				if (tileSetIds[1] < 10) {
					if (!tileSetName1.equals("tileSet0" + tileSetIds[1] + "_16X16")) {
						tileSetName1 = "tileSet0" + tileSetIds[1] + "_16X16";
						tileSets[1] = null;
						tileSets[1] = GameScreen.loadAnimation(tileSetName1);
					}
				} else if (!tileSetName1.equals("tileSet" + tileSetIds[1] + "_16X16")) {
					tileSetName1 = "tileSet" + tileSetIds[1] + "_16X16";
					tileSets[1] = null;
					tileSets[1] = GameScreen.loadAnimation(tileSetName1);
				}
			}

			if (tileSetIds[0] < 0) {
				return;
			}

			if (tileSetIds[0] >= 10) {
				if (!tileSetName0.equals("tileSet" + tileSetIds[0] + "_16X16")) {
					tileSetName0 = "tileSet" + tileSetIds[0] + "_16X16";
					tileSets[0] = null;
					tileSets[0] = GameScreen.loadAnimation(tileSetName0);
				}
			} else if (!tileSetName0.equals("tileSet0" + tileSetIds[0] + "_16X16")) {
				tileSetName0 = "tileSet0" + tileSetIds[0] + "_16X16";
				tileSets[0] = null;
				tileSets[0] = GameScreen.loadAnimation(tileSetName0);
			}
		} catch (Exception e) {
			Mid.printError(e);
		}
	}

	public final void render(Graphics graphics, boolean flag) {
		if (blank) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
			return;
		}

		int left = cameraX;
		int top = cameraY;

		// Clamping keeps the view inside the map: cameraX -5 draws from 0, and on a 480-pixel-wide
		// map cameraX 300 draws from 240.
		if (cameraX < 0) {
			left = 0;
		}

		if (cameraY < 0) {
			top = 0;
		}

		if (cameraX > pixelWidth - 240) {
			left = pixelWidth - 240;
		}

		if (cameraY > pixelHeight - 320) {
			top = pixelHeight - 320;
		}

		// Tile span of the view, inclusive at both ends.
		int viewLeft = left / tileSize;
		int viewRight = viewLeft + 240 / tileSize;
		int viewTop = top / tileSize;
		int viewBottom = viewTop + 320 / tileSize;

		// The first render only fills the buffer with the whole view and records its range;
		// nothing reaches the screen until a later call with redraw set.
		if (firstDraw) {
			firstDraw = false;
			drawTiles(viewLeft, viewTop, viewRight, viewBottom);
			drawnLeft = viewLeft;
			drawnTop = viewTop;
			drawnRight = viewRight;
			drawnBottom = viewBottom;
			return;
		}

		if (redraw) {
			// After a horizontal scroll only the new columns are drawn: with columns 0 to 15 drawn
			// and the view now at 2 to 17, columns 16 and 17 go over the slots of 0 and 1.
			if (drawnLeft != viewLeft) {
				int from;
				int to;

				if (drawnLeft < viewLeft) {
					from = drawnRight + 1;
					to = viewRight;
				} else {
					from = viewLeft;
					to = drawnLeft - 1;
				}

				drawTiles(from, viewTop, to, viewBottom);
				drawnLeft = viewLeft;
				drawnRight = viewRight;
			}

			// The same for rows, drawn across the new column range.
			if (drawnTop != viewTop) {
				int from;
				int to;

				if (drawnTop < viewTop) {
					from = drawnBottom + 1;
					to = viewBottom;
				} else {
					from = viewTop;
					to = drawnTop - 1;
				}

				drawTiles(viewLeft, from, viewRight, to);
				drawnTop = viewTop;
				drawnBottom = viewBottom;
			}

			// Copies the view out of the wrapped buffer, split where it crosses the buffer's right
			// or bottom edge. For example left 100 gives sx 100 and sx2 84, so buffer x 100 to 256
			// fills screen x 0 to 156 and buffer x 0 to 84 fills 156 to 240.
			int sx = left % bufferWidth;
			int sy = top % bufferHeight;
			int sx2 = (left + 240) % bufferWidth;
			int sy2 = (top + 320) % bufferHeight;

			if (sx2 > sx) {
				if (sy2 > sy) {
					drawRegion(graphics, sx, sy, 240, 320, 0, 0);
				} else {
					drawRegion(graphics, sx, sy, 240, 320 - sy2, 0, 0);
					drawRegion(graphics, sx, 0, 240, sy2, 0, 320 - sy2);
				}
			} else if (sy2 > sy) {
				drawRegion(graphics, sx, sy, 240 - sx2, 320, 0, 0);
				drawRegion(graphics, 0, sy, sx2, 320, 240 - sx2, 0);
			} else {
				drawRegion(graphics, sx, sy, 240 - sx2, 320 - sy2, 0, 0);
				drawRegion(graphics, sx, 0, 240 - sx2, sy2, 0, 320 - sy2);
				drawRegion(graphics, 0, sy, sx2, 320 - sy2, 240 - sx2, 0);
				drawRegion(graphics, 0, 0, sx2, sy2, 240 - sx2, 320 - sy2);
			}
		}
	}

	/**
	 * Clips to the destination rectangle and draws the whole buffer shifted so buffer point (srcX,
	 * srcY) lands on (destX, destY).
	 */
	private void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
		g.setClip(destX, destY, width, height);
		g.drawImage(buffer, destX - srcX, destY - srcY, 0);
	}

	private void drawTiles(int viewLeft, int viewTop, int viewRight, int viewBottom) {
		bufferGraphics = buffer.getGraphics();

		int startX = viewLeft * tileSize % bufferWidth;
		int startY = viewTop * tileSize % bufferHeight;

		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);

		for (int col = viewLeft; col <= viewRight; col++) {
			int y = startY;

			for (int row = viewTop; row <= viewBottom; row++) {
				int cell;

				// Cells outside the map are not drawn, so their slots keep whatever the buffer
				// held.
				if (col >= 0 && col < columns && row >= 0 && row < rows) {
					cell = col + row * columns;
				} else {
					cell = -1;
				}

				// Layer 0 is drawn first and layer 1 over it; tile -1 is skipped.
				if (cell >= 0 && tileIndex[0][cell] >= 0) {
					bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
					tileSets[0].drawFrame(bufferGraphics, tileIndex[0][cell], startX, y,
							tileFlags[0][cell]);
				}

				if (cell >= 0 && tileIndex[1][cell] >= 0) {
					bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
					tileSets[1].drawFrame(bufferGraphics, tileIndex[1][cell], startX, y,
							tileFlags[1][cell]);
				}

				y += tileSize;

				if (y >= bufferHeight) {
					y -= bufferHeight;
				}
			}

			startX += tileSize;

			if (startX >= bufferWidth) {
				startX -= bufferWidth;
			}
		}
	}

	public final int tileAt(int px, int py) {
		// Outside the map returns 100. With 16-pixel tiles, py equal to pixelHeight reads row
		// index rows, past the array, and returns -1.
		if (py >= 0 && px >= 0 && px < pixelWidth && py <= pixelHeight) {
			int index = py / tileSize * columns + px / tileSize;

			if (index < collision.length) {
				return collision[index];
			} else {
				return -1;
			}
		} else {
			return 100;
		}
	}
}
