/*
 * Draws a tile map into a 256×352 off-screen image that wraps around at its edges, copies the
 * visible part to the screen, and also draws a corner minimap with actor markers. createBuffer
 * must run before updateVisibleTiles or render, because both use buffer and bufferGraphics.
 * updateVisibleTiles redraws only the tile rows and columns that scrolling has uncovered, using
 * the prev* bounds it stores. render then copies the buffer to the screen in up to four pieces and
 * draws the backdrop. In scaled mode it then draws ground and decor sprites directly on top. For
 * the minimap, updateLayout must run before drawMinimap, and addMarker calls must come after
 * drawMinimap and before drawMarkers, because they read the view window that drawMinimap sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MapRenderer {


	/**
	 * Static but set by the constructor, so creating a second renderer also changes the map used
	 * by the static methods and by every other instance.
	 */
	public static TileMap map;
	/**
	 * Inclusive tile bounds, in tile units, of what the buffer currently holds; updateVisibleTiles
	 * compares the new view against them.
	 */
	public static int prevRight, prevTop, prevBottom, prevLeft;

	/**
	 * Must be true for render to copy the buffer, draw the backdrop or draw scaled sprites.
	 */
	public static boolean active;
	/**
	 * Set by loadLevel when flag 2 or flag 4 is on; it switches both scroll scaling and which
	 * layers are drawn into the buffer.
	 */
	public static boolean scaled;

	/**
	 * Pixel size of the scaled level, taken from levelSizes; camera positions are mapped into this
	 * range.
	 */
	public static int scaledWidth;
	public static int scaledHeight;

	/**
	 * Matched against the layer loop counter in redrawTiles, so ground draws first, then decor,
	 * then the per-cell state.
	 */
	public static byte LAYER_GROUND = 0, LAYER_DECOR = 1, LAYER_DYNAMIC = 2;
	/**
	 * When false, render skips the buffer and draws ground and decor tiles straight from the map
	 * each frame.
	 */
	public static boolean wholeScreen = true;

	/**
	 * Width and height pairs stored flat: level id 3 reads entries 6 and 7, giving 464 and 320.
	 */
	public static short levelSizes[] = {
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320,
		464, 320
	};
	/**
	 * Per-level value copied into baseY, the y coordinate of the backdrop image's bottom edge.
	 */
	public static short levelOffsets[] = {
		384,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320,
		320
	};
	/**
	 * Image names passed to ImageUtil.loadImage to get the backdrop for each level.
	 */
	public static String levelTilesets[] = {
		"forest",
		"gumu",
		"gumu",
		"forest",
		"forest",
		"forest",
		"gumu",
		"gumu",
		"gumu",
		"gumu",
		"gumu",
		"gumu",
		"gumu",
		"gumu",
		"cave",
		"cave",
		"cave",
		"cave",
		"cave",
	};
	/**
	 * Null outside scaled mode; drawBackdrop returns early in that case before using it.
	 */
	public static Image tileImage;
	public static short baseY, baseX;
	public static int scrollX;

	public MapRenderer( TileMap tileMap ) {
		map = tileMap;
	}

	/**
	 * Leaves scaled mode and drops the backdrop unless flag 2 or 4 is set; otherwise it fills in
	 * the scaled size, backdrop image and baseY for the level.
	 */
	public static void loadLevel( int id ) {

		if ( !GameCanvas.hasFlag( ( byte ) 2 ) && !GameCanvas.hasFlag( ( byte ) 4 ) ) {
			MapRenderer.scaled = false;
			MapRenderer.tileImage = null;
		}
		else {
			MapRenderer.scaled = true;
			scaledWidth = levelSizes[ id << 1 ];
			scaledHeight = levelSizes[ ( id << 1 ) + 1 ];
			loadTileImage( id );
			baseY = levelOffsets[ id ];
		}
	}
	private static void loadTileImage( int id ) {

		tileImage = ImageUtil.loadImage( levelTilesets[ id ]);

	}

	/**
	 * && binds tighter than ||, so this returns when neither flag is set, or when inactive. The
	 * image is drawn twice, side by side, so a horizontal shift leaves no gap. With scrollX = -10
	 * and a 464-pixel image, add is -1 and the second copy sits at baseX + 454, just right of the
	 * first.
	 */
	public static void drawBackdrop( Graphics g ) {

		if ( !GameCanvas.hasFlag( ( byte ) 2 ) && !GameCanvas.hasFlag( ( byte ) 4 )  || !active )
			return;

		// Resets the clip, since drawImageClipped leaves the screen clipped to its last piece.
		g.setClip( 0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT );
		// Under flag 4 the backdrop stays fixed vertically; otherwise it moves up and down with
		// LevelLayout.groundOffset.
		int scroll = GameCanvas.hasFlag( ( byte ) 4 ) ? 0 : LevelLayout.groundOffset;
		g.drawImage( tileImage, baseX + scrollX, baseY - scroll, Graphics.LEFT | Graphics.BOTTOM );
		int add = scrollX < 0 ? -1 : 1;
		g.drawImage( tileImage, baseX + scrollX - ( add * ( tileImage.getWidth() )), baseY - scroll, Graphics.LEFT | Graphics.BOTTOM );
	}

	public static Image buffer;
	public static Graphics bufferGraphics;
	public static int bufferWidth, bufferHeight;
	
	private static int spanY, spanX;

	/**
	 * spanX and spanY are used with inclusive loop bounds in drawTileSprites, so it covers 16
	 * columns and 21 rows.
	 */
	public static void createBuffer() {
		bufferWidth = 256;
		bufferHeight = 352;
		buffer = Image.createImage( bufferWidth, bufferHeight );
		bufferGraphics = buffer.getGraphics();
		spanY = 20;
		spanX = 15;
	}

	/**
	 * tx and ty are the camera's pixel position. In scaled mode they are mapped in proportion, so
	 * a camera at the far right of the map becomes scaledWidth - WIDTH in the scaled image.
	 */
	public void updateVisibleTiles( int tx, int ty, boolean snap ) {

		if ( GameState.hidden )
			return;
		if ( scaled ) {
			tx = tx * ( scaledWidth - GameCanvas.WIDTH ) / ( map.pixelWidth - GameCanvas.WIDTH );
			ty = ty * (  scaledHeight - GameCanvas.HEIGHT ) / ( ( map.pixelHeight + 1 ) - GameCanvas.HEIGHT );
		}
		int nextLeft = tx / TileMap.tileWidth;
		// Rounds the screen width up to whole tiles. With 16-pixel tiles, a 176-pixel screen and
		// nextLeft 3, nextRight is 3 + 11 = 14.
		int nextRight = nextLeft + ( GameCanvas.WIDTH + TileMap.tileWidth - 1 ) / TileMap.tileWidth;
		int nextTop = ty / TileMap.tileHeight;
		// One extra row covers a row that is only partly visible at the bottom.
		int nextBottom = nextTop + GameCanvas.HEIGHT / TileMap.tileHeight + 1;

		// A snap repaints the whole view and records the new bounds, so the two strip checks below
		// then find nothing to do.
		if ( snap ) {
			redrawTiles( nextLeft, nextTop, nextRight, nextBottom );
			prevLeft = nextLeft;
			prevRight = nextRight;
			prevTop = nextTop;
			prevBottom = nextBottom;
		}

		// Scrolling right redraws the columns after the old right edge; scrolling left redraws
		// those before the old left edge. For example, prevLeft 3 to 14 becoming 5 to 16 redraws
		// columns 15 and 16 over the new rows.
		if ( prevLeft != nextLeft || prevRight != nextRight ) {
			int x1, x2;
			if ( prevLeft < nextLeft ) {
				x1 = prevRight + 1;
				x2 = nextRight;
			} else {
				x1 = nextLeft;
				x2 = prevLeft - 1;
			}
			redrawTiles( x1, nextTop, x2, nextBottom );
			prevLeft = nextLeft;
			prevRight = nextRight;
		}

		// Runs after the column update, so the new rows are drawn across the new column range.
		if ( prevTop != nextTop || prevBottom != nextBottom ) {
			int y1, y2;
			if ( prevTop < nextTop ) {
				y1 = prevBottom + 1;
				y2 = nextBottom;
			} else {
				y1 = nextTop;
				y2 = prevTop - 1;
			}
			redrawTiles( nextLeft, y1, nextRight, y2 );
			prevTop = nextTop;
			prevBottom = nextBottom;
		}

	}



	/**
	 * Bounds are inclusive and clamped to the map. Each cell goes into the buffer at its pixel
	 * position modulo the buffer size, so new strips overwrite slots that have scrolled out of
	 * view.
	 */
	public void redrawTiles( int x1, int y1, int x2, int y2 ) {
		int row, col, y, x;
		int spriteId = 0;
		if ( x1 < 0 ) x1 = 0;
		if ( y1 < 0 ) y1 = 0;
		if ( x2 >= map.columns ) x2 = map.columns - 1;
		if ( y2 >= map.rows ) y2 = map.rows - 1;
		
		// With 16-pixel tiles, row 25 starts at 400 % 352 = 48 in the buffer.
		int tileStartY = ( y1 * TileMap.tileHeight ) % bufferHeight;
		int tileStartX ;
		// the buffer is a ring: positions wrap around its edges
		for ( row = y1, y = tileStartY; row <= y2; row++, y += TileMap.tileHeight ) {
			// One subtraction is enough as long as a tile is smaller than the buffer.
			if ( y >= bufferHeight )
				y -= bufferHeight;
			tileStartX = ( x1 * TileMap.tileWidth ) % bufferWidth;
			for (col = x1, x = tileStartX; col <= x2; col++, x += TileMap.tileWidth ) {
				if (x >= bufferWidth)
					x -= bufferWidth;
				for (int i = 0; i < map.layerCount; ++i ) {
					int locIndex;

					locIndex = row * map.columns + col;

					if ( i == LAYER_GROUND ) {
						spriteId = map.groundTiles[ locIndex ];
						// Values below -1 are reduced to their low byte (-56 becomes 200); -1
						// stays and means there is no tile here.
						if (spriteId < -1)
							spriteId &= 0xFF;
					} else if ( i == LAYER_DECOR ) {
						spriteId = map.decorTiles[ locIndex ];
						if (spriteId < -1)
							spriteId &= 0xFF;
					} else if (i == LAYER_DYNAMIC) {
						spriteId = map.tileAt( col, row );
					}

					if ( spriteId >= 0 ) {
						if ( i == LAYER_GROUND ) {
							// Two lookups: groundLookup gives a sheet-pair index and draw flags,
							// then groundSheets gives the tileset and frame. Anchor 20 is TOP |
							// LEFT.
							int sheetPairId = map.groundLookup[ spriteId << 1 ] & 0xFF;
							byte flags = map.groundLookup[ ( spriteId << 1 ) + 1 ];
							int pairIdx = sheetPairId << 1;

							byte sheetId = map.groundSheets[ pairIdx++ ];
							int index = map.groundSheets[ pairIdx ] & 0xFF;
							TileMap.tilesets[ sheetId ].draw( bufferGraphics, index, x, y, 20, flags);
						}
						else if ( i == LAYER_DECOR ) {
							// Decor is left out of the buffer in scaled mode, because render draws
							// it later over the backdrop through drawTileSprites.
							if (!scaled) {
								int sheetPairId = map.decorLookup[ spriteId << 1 ] & 0xFF;
								byte flags = map.decorLookup[ ( spriteId << 1 ) + 1 ];
								int pairIdx = sheetPairId << 1;

								byte sheetId = map.decorSheets[ pairIdx++ ];
								int index = map.decorSheets[ pairIdx ] & 0xFF;
								TileMap.tilesets[ sheetId ].draw( bufferGraphics, index, x, y, 20, flags);
							}
						} else if (i == LAYER_DYNAMIC && GameState.spritesVisible) {
							drawTileState(spriteId, x, y, row);
						}
					}
					else if (i == LAYER_GROUND) {
						// An empty ground cell is painted black so that whatever this buffer slot
						// held before is cleared. The clip limits the fill to this one cell.
						bufferGraphics.setColor(0);
						bufferGraphics.setClip(x, y, TileMap.tileWidth, TileMap.tileHeight);
						bufferGraphics.fillRect(x, y, TileMap.tileWidth, TileMap.tileHeight);
					}

				}

			}
		}
	}

	/**
	 * Fills the cell with a colour chosen by its tile value and writes the row number on values
	 * 0x03 and 0x0A; other values draw nothing. Fills are one pixel short so a grid line shows
	 * between cells. The clip is reset because the ground step may have left it at a single cell.
	 */
	public void drawTileState(int spriteId, int x, int y, int row) {

		//number tiles
		bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);


		if (spriteId == 0x03) {
			bufferGraphics.setColor(0xFF);
			bufferGraphics.fillRect(x, y, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
			bufferGraphics.setColor(0);
			bufferGraphics.drawString(String.valueOf(row), x, y, 20);
		}
		else if (spriteId == 0x0A) {
			bufferGraphics.setColor(0xFF00);
			bufferGraphics.fillRect(x, y, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
			bufferGraphics.setColor(0);
			bufferGraphics.drawString(String.valueOf(row), x, y, 20);
		}
		else if (spriteId == 0x11) {
			bufferGraphics.setColor(0xFF);
			bufferGraphics.fillRect(x, y, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
		}
		else if (spriteId == 0x08 || spriteId == 0x09) {
			bufferGraphics.setColor(0xFF0E06);
			bufferGraphics.fillRect(x, y, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
		}
		else if (spriteId == 0x0C) {
			bufferGraphics.setColor(0xFFFF06);
			bufferGraphics.fillRect(x, y, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
		}
		else if (spriteId == 0x1) {
			bufferGraphics.setColor(0x123456);
			bufferGraphics.fillRect(x, y, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
		}
		else if (spriteId == 0x4 || spriteId == 0x5 || spriteId == 0x6) {
			bufferGraphics.setColor(0x123);
			bufferGraphics.fillRect(x, y, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
		}

	}
	
	/**
	 * When GameState.hidden is set, the map is replaced by a grey screen with coloured cell
	 * labels.
	 */
	public void render( Graphics g, int sx, int sy ) {
		
		int srcX1, srcX2;
		if ( GameState.hidden) {
			
			g.setClip(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
			g.setColor(0x9F9F9F);
			g.fillRect(0, 0, GameCanvas.WIDTH, GameCanvas.HEIGHT);
			drawTileLabels( sx, sy, g );
			return;
		}

		// The unscaled positions are kept because drawTileSprites works in map tile coordinates.
		int oldsy = sy;
		int oldsx = sx;

		int splitY0, splitY1;


		sx = scaled ? (sx * (scaledWidth - GameCanvas.WIDTH) / ( map.pixelWidth - GameCanvas.WIDTH )) : sx;
		sy = scaled ? (sy * (scaledHeight - GameCanvas.HEIGHT) / ( map.pixelHeight - GameCanvas.HEIGHT )) : sy;
		// If srcX2 is not larger than srcX1, the view wraps. For sx 200, width 176 and a 256-pixel
		// buffer, srcX2 is 120, so one piece 56 pixels wide comes from x 200 and one 120 wide from
		// x 0.
		srcX1 = sx % bufferWidth;
		srcX2 = (sx + GameCanvas.WIDTH) % bufferWidth;

		if (scaled) {
			// Once sy reaches the bottom limit it is clamped there and splitY1 is 0. That leads to
			// the branch whose lower piece has zero height.
			if ((sy < scaledHeight - GameCanvas.HEIGHT) ) {
				splitY0 = sy;
				splitY1 = (sy + GameCanvas.HEIGHT) % bufferHeight;
			}
			else {
				splitY0 = scaledHeight - GameCanvas.HEIGHT;
				splitY1 = 0;
			}
		} else {
			splitY0 = sy % bufferHeight;
			splitY1 = (sy + GameCanvas.HEIGHT) % bufferHeight;
		}

		if ( active ) {

			if ( !wholeScreen) {
				short tileRow = (short) (oldsy / TileMap.tileHeight);
				short tileCol = (short) (oldsx / TileMap.tileWidth);
				byte rowRemainder = (byte) (oldsy % TileMap.tileHeight);
				byte colRemainder = (byte) (oldsx % TileMap.tileWidth);
				drawTileSprites(g, tileCol, tileRow, colRemainder, rowRemainder);
			} else {
				// the view may wrap around the ring buffer on either axis, so it is drawn in up to four pieces
				if (srcX2 > srcX1)//simple 
				{
					if (splitY1 > splitY0) {
						drawImageClipped(g, srcX1, splitY0, GameCanvas.WIDTH, GameCanvas.HEIGHT, 0, 0);
					} else {

						drawImageClipped(g, srcX1, splitY0, GameCanvas.WIDTH, GameCanvas.HEIGHT - splitY1, 0, 0);
						drawImageClipped(g, srcX1, 0, GameCanvas.WIDTH, splitY1, 0, GameCanvas.HEIGHT - splitY1);
					}
				} else {
					if (splitY1 > splitY0) {
						drawImageClipped(g, srcX1, splitY0, GameCanvas.WIDTH - srcX2, GameCanvas.HEIGHT, 0, 0);
						drawImageClipped(g, 0, splitY0, srcX2, GameCanvas.HEIGHT, GameCanvas.WIDTH - srcX2, 0);
					} else {
						drawImageClipped(g, srcX1, splitY0, GameCanvas.WIDTH - srcX2, GameCanvas.HEIGHT - splitY1, 0, 0);
						drawImageClipped(g, srcX1, 0, GameCanvas.WIDTH - srcX2, splitY1, 0, GameCanvas.HEIGHT - splitY1);
						drawImageClipped(g, 0, splitY0, srcX2, GameCanvas.HEIGHT - splitY1, GameCanvas.WIDTH - srcX2, 0);
						drawImageClipped(g, 0, 0, srcX2, splitY1, GameCanvas.WIDTH - srcX2, GameCanvas.HEIGHT - splitY1);
					}
				}
			}
		}
		// The backdrop is drawn after the buffer, so it lands on top of it; scaled sprites are
		// then drawn over both.
		drawBackdrop(g);
		if (scaled && active) {
			short tileRow = (short) (oldsy / TileMap.tileHeight);
			short tileCol = (short) (oldsx / TileMap.tileWidth);
			byte rowRemainder = (byte) (oldsy % TileMap.tileHeight);
			byte colRemainder = (byte) (oldsx % TileMap.tileWidth);
			drawTileSprites(g, tileCol, tileRow, colRemainder, rowRemainder);
		}
	}

	/**
	 * Scans spanY+1 rows and spanX+1 columns from the start cell, skipping negative indices and
	 * stopping at the map edge. Positions are shifted by the sub-tile remainder: camera x 37 with
	 * 16-pixel tiles starts at column 2, drawn at x = -5.
	 */
	private void drawTileSprites(Graphics g, int colStart, int rowStart, int offsetX, int offsetY) {

		//draw all the relevant sprites in the current view
		for (int myrow = rowStart; myrow <= rowStart + spanY; ++myrow ) {
			if (myrow < 0)
				continue;
			else if (myrow >= map.rows) {
				break;
			}
			for (int mycol = colStart; mycol <= colStart + spanX; ++mycol) {

				if (mycol < 0) {
					continue;
				}
				else if (mycol >= map.columns) {
					break;
				}
				else {

					int x = (mycol - colStart)
							* TileMap.tileWidth 
							- offsetX;
					int y = (myrow - rowStart)
							* TileMap.tileHeight 
							- offsetY;

					int spriteId;

					int locIndex = myrow * map.columns + mycol;

					spriteId = map.groundTiles[ locIndex ];
					// Any value other than -1 is reduced to its low byte here.
					if ( spriteId != -1 )
						spriteId &= 0xFF;

					// Ground is skipped in scaled mode because the buffer already holds it.
					if (!scaled && spriteId > -1) {
						int sheetPairId = map.groundLookup[ spriteId << 1 ] & 0xFF;
						byte flags = map.groundLookup[ ( spriteId << 1 ) + 1 ];
						int pairIdx = sheetPairId << 1;
						byte sheetId = map.groundSheets[ pairIdx++ ];
						int index = map.groundSheets[ pairIdx ] & 0xFF;

						TileMap.tilesets[ sheetId ].draw( g, index, x, y, Graphics.LEFT | Graphics.TOP, flags);
					}

					spriteId = map.decorTiles[ locIndex ];
					if ( spriteId != -1 )
						spriteId &= 0xFF;

					if ( spriteId > -1 ) {
						int sheetPairId = map.decorLookup[ spriteId << 1 ] & 0xFF;
						byte flags = map.decorLookup[ ( spriteId << 1 ) + 1 ];
						int pairIdx = sheetPairId << 1;
						byte sheetId = map.decorSheets[ pairIdx++ ];
						int index = map.decorSheets[ pairIdx ] & 0xFF;
						TileMap.tilesets[ sheetId ].draw( g, index, x, y, Graphics.LEFT | Graphics.TOP, flags);

					}
				}
			}
		}
	}

	/**
	 * Colours each cell on screen by its tileAt value. The inclusive end bounds cover tiles that
	 * are only partly visible. Positions are made screen-relative by subtracting the view origin.
	 */
	public void drawTileLabels(int viewX, int viewY, Graphics g) {
	//number tiles
			int startX = viewX / TileMap.tileWidth;
			int endX = (viewX + GameCanvas.WIDTH) / TileMap.tileWidth;
			int startY = viewY / TileMap.tileHeight;
			int endY = (viewY + GameCanvas.HEIGHT) / TileMap.tileHeight;
			//iterate through starting and ending
			for (int i = startY; i <= endY; ++i) {
				for (int j = startX; j <= endX; ++j) {
					int x = j * TileMap.tileWidth;
					int y = i * TileMap.tileHeight;

					g.setClip(0, 0, bufferWidth, bufferHeight);

					int type = map.tileAt(j, i);

					switch (type) {
						case 0x04:
							g.setColor(0xFFFFE0);
							g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							g.setColor(0);
							g.drawString(String.valueOf(0x4), x - viewX, y - viewY, 20);
							break;
						case 0x05:
							g.setColor(0xFFF000);
							g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							g.setColor(0);
							g.drawString(String.valueOf(0x5), x - viewX, y - viewY, 20);
							break;
						case 0x06:
							g.setColor(0xFF0E0);
							g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							g.setColor(0);
							g.drawString(String.valueOf(0x6), x - viewX, y - viewY, 20);
							break;
						case 0x07:
							g.setColor(0xF0C0);
							g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							g.setColor(0);
							g.drawString(String.valueOf(0x7), x - viewX, y - viewY, 20);
							break;
						case 0x08:
							g.setColor(0xFFE0);
							g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							g.setColor(0);
							g.drawString(String.valueOf(0x8), x - viewX, y - viewY, 20);
							break;
						case 0x09:
							g.setColor(0xFFC0);
							g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							g.setColor(0);
							g.drawString(String.valueOf(0x9), x - viewX, y - viewY, 20);
							break;
						case 0x0A:
							if ((map.tileAt(j, i) & 0x40) == 0x40) {
								g.setColor(0xAA00AA);
								g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							}
							else {
								g.setColor(0xAA0000);
								g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							}
							g.setColor(0);
							// These cells show their column number instead of the tile value.
							g.drawString(String.valueOf(j), x - viewX, y - viewY, 20);
							break;
						case 0x11:
							g.setColor(0xFEEE);
							g.fillRect(x - viewX, y - viewY, TileMap.tileWidth - 1, TileMap.tileHeight - 1);
							break;
					}
				}

			}	
	}
	/**
	 * Clips to the destination rectangle and places the whole buffer so its point (srcX, srcY)
	 * lands at (destX, destY); srcX 200 with destX 0 draws the buffer at x = -200.
	 */
	public static void drawImageClipped( Graphics g, int srcX, int srcY, int srcWidth, int srcHeight, int destX, int destY ) {
		g.setClip( destX, destY, srcWidth, srcHeight );
		g.drawImage( buffer, destX - srcX, destY - srcY, 20 );
	}

	/**
	 * Loaded once, on the first updateLayout call.
	 */
	private Image minimap = null;
	/**
	 * Minimap window in tile units, set by drawMinimap and read by addMarker to place markers and
	 * drop those outside it.
	 */
	public static int viewStartX, viewEndX;
	public static int viewStartY, viewEndY;
	private int panelHeight = 50, panelWidth = 50;
	private int originX = 0, originY = 0;
	/**
	 * Pixels per tile on the minimap.
	 */
	public static byte zoom = 2;
	public static short halfTilesX = 0, halfTilesY = 0, viewTilesX = 0, viewTilesY = 0;
	public static boolean fitsMapX = false, fitsMapY = false;

	/**
	 * At zoom 2 the panel shows 25 columns and (50-2)/2 = 24 rows. Each count is capped at the map
	 * size, and the matching fits flag records that cap. The origin centres the grid in the panel:
	 * half of 25 is 12, so originX = WIDTH - 25 - 24.
	 */
	public void updateLayout() {
		if (minimap == null) {
			minimap = ImageUtil.loadImage("smallmap");
		}

		viewTilesX = (short)((panelWidth - 0) / zoom);
		viewTilesY = (short)((panelHeight - 2) / zoom);

		if (viewTilesY > map.rows) {
			viewTilesY = (short) map.rows;
			fitsMapY = true;
		}
		else {
			fitsMapY = false;
		}

		if (viewTilesX > map.columns) {
			viewTilesX = (short) map.columns;
			fitsMapX = true;
		}
		else {
			fitsMapX = false;
		}

		halfTilesX = (short) (viewTilesX / 2);
		halfTilesY = (short) (viewTilesY / 2);
		originX = GameCanvas.WIDTH - panelWidth / 2 - (halfTilesX * zoom);
		originY = panelHeight / 2 - (halfTilesY * zoom);
	}

	/**
	 * The window is centred on the camera's tile and clamped to [0, size - view]. With 40 rows and
	 * 24 visible, camera row 35 gives start 23, which is clamped to 16, so the window ends at 40.
	 */
	public void drawMinimap(int cx, int cy, Graphics g) {

		drawMinimapFrame(g);

		if (fitsMapY) {
			viewStartY = 0;
			viewEndY = map.rows;
		}
		else {
			viewStartY = cy / TileMap.tileHeight - (halfTilesY);
			viewStartY = ( viewStartY < 0 ) ? 0 : ((viewStartY < map.rows - viewTilesY) ? viewStartY : map.rows - viewTilesY);
			viewEndY = viewStartY + viewTilesY;
		}

		if (fitsMapX) {
			viewStartX = 0;
			viewEndX = map.columns;
		}

		else {
			viewStartX = cx / TileMap.tileWidth - (halfTilesX);
			viewStartX = (viewStartX < 0) ? 0 : ((viewStartX < map.columns - viewTilesX) ? viewStartX : map.columns - viewTilesX);
			viewEndX = viewStartX + viewTilesX;
		}

		// rows are scanned right to left, merging runs of equal tiles into one rectangle
		for (int y = viewEndY - viewStartY - 0; y >= 0; --y) {

			int x = viewEndX - viewStartX - 0;
			while (x >= 0) {
				int tile = map.tileAt(viewStartX + x, viewStartY + y);
				int runLength = 1;
				switch( tile) {
					case 10:
						while ( (x - runLength) >= 0 && map.tileAt(viewStartX + x - runLength, viewStartY + y) == 10 ) {
							++runLength;
						}
						x -= runLength;
						g.setColor( 0xFFFFFF );
						break;

					case 17:
						while ( (x - runLength) >= 0 && map.tileAt(viewStartX + x - runLength, viewStartY + y) == 17 ) {
							++runLength;
						}
						x -= runLength;
						g.setColor( 0xFFFF00 );
						break;

					default:
						//blank
						x--;
						continue;
				}
				// x has already been moved past the run, so the rectangle starts one cell left of
				// the run's first tile. addMarker subtracts the same one cell.
				g.fillRect( originX + (x * zoom), originY +(y * zoom), zoom * runLength,  zoom );
			}
		}
	}

	/**
	 * A translucent fill first, then the minimap image anchored to the top-right corner.
	 */
	private void drawMinimapFrame( Graphics g ) {
		ImageUtil.fillAlpha( g, GameCanvas.WIDTH - panelWidth, 0, panelWidth, panelHeight, 0x88292429 );
		g.drawImage(minimap, GameCanvas.WIDTH, 0, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Index of the last stored marker; -1 means there are none.
	 */
	public int markerCount = -1;
	/**
	 * Up to 30 entries of {x, y, colour}, in screen pixels.
	 */
	private int[][] markers = new int[ 30 ][ 3 ];
	/**
	 * A negative colour is ignored. Position is posX shifted right by 8 bits, then divided by the
	 * tile size to get the tile. Markers outside the last drawMinimap window are dropped, and any
	 * past the 30th are discarded.
	 */
	public void addMarker(Actor actor, int col) {
		if (col >= 0) {
			int x = ((actor.posX >> 8) / TileMap.tileWidth);
			int y = ((actor.posY >> 8) / TileMap.tileHeight);

			//discard drawing markers that are offscreen
			if (x < viewStartX || x > viewEndX || y < viewStartY || y > viewEndY) {
					return;
			}

			markerCount++;
			if (markerCount < markers.length) {
				markers[markerCount][0] = originX + (x - viewStartX - 1) * zoom;
				markers[markerCount][1] = originY + (y - viewStartY + 0) * zoom;
				markers[markerCount][2] = col;
			}
			else {
				markerCount--;
			}
		}

	}

	/**
	 * Draws from the newest marker down and empties the list, so markers must be added again every
	 * frame. Each mark reaches 2 pixels above its cell.
	 */
	public void drawMarkers(Graphics g) {
		while (markerCount >= 0) {
			g.setColor( markers[markerCount][2] );
			g.fillRect( markers[markerCount][0], markers[markerCount][1] - 2, zoom, zoom + 2 );
			markerCount--;
		}
	}

	/**
	 * Does nothing when the whole map width fits; zooms out to 1 only for maps wider than 60
	 * columns, and rebuilds the layout after each change.
	 */
	public void toggleZoom() {
		if ( fitsMapX )
			return;
		if (zoom == 2 && 60 < map.columns) {
			zoom = 1;
			updateLayout();
		}
		else if (zoom == 1) {
			zoom = 2;
			updateLayout();
		}
	}

}
