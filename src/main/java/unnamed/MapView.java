/*
 * Draws the game's tile map onto the canvas's back buffer, and plays the sound effects and short
 * animations that go with it. The lower map layer is kept in a wrapping off-screen buffer that is
 * one tile larger than the screen on each side. scrollView moves the read offsets into that buffer
 * and repaints only the newly exposed row or column, while drawScrolled composes the buffer, the
 * upper pass with units, the fog and the HUD for each frame. showEvents turns batches of game
 * changes into tile redraws, walking animations, area loads, scrolls and messages. Images live in
 * a hit-ordered cache; the image, pixel-buffer and sound loaders retry after clearing half and
 * then all of it. init must run before any drawing, and dispose releases the shared state.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * All state is static, so the view acts as one shared screen object reached through static calls.
 */
public abstract class MapView {
	/**
	 * 0: the active unit is drawn below the upper map layer
	 * 1: the active unit is drawn above it
	 */
	private static byte heroLayer = 0;

	/**
	 * Loads the four fixed icons, sizes the view and buffer from the canvas, and places the help
	 * texts. Example: a 240×320 canvas gives 7 whole columns (half 3), rounded up to viewTilesW 8,
	 * and 10 rows (half 5) with no remainder; the buffer is then 10×12 tiles, 320×384 pixels.
	 */
	public static final void init(GameCanvas canvas) throws IOException {
		MapView.centerMarkerImage = MapView.getImage(GameThread.MOVE_ICON);
		MapView.useIcon = MapView.getImage(GameThread.USE_ICON);
		MapView.inspectIcon = MapView.getImage(GameThread.INSPECT_ICON);
		MapView.menuIcon = MapView.getImage(GameThread.ITEM_ICON);
		// -1 makes the first area-change event take the map-loading path in showEvents, unless the
		// party's area is itself -1,-1.
		MapView.loadedAreaX = (MapView.loadedAreaY = -1);
		MapView.focusX = (MapView.focusY = -1);
		// Per-area saved event lists, pruned and replayed by showEvents on area changes.
		MapView.mapEvents = new Cache();
		MapView.prevFocusX = (MapView.prevFocusY = 0);
		MapView.canvas = canvas;
		// 32 puts screen pixel 0 one tile into the buffer, past the spare column and row;
		// recenterView resets to the same value.
		MapView.scrollOffX = (MapView.scrollOffY = 32);
		// The half width comes from whole tiles only, before any partial tile is counted;
		// toScreenX uses it to place the focus tile at screen column viewHalfTilesW.
		MapView.viewHalfTilesW = (MapView.viewTilesW = (short) (canvas.getWidth() >> 5)) >> 1;
		if ((canvas.getWidth() & 31) != 0) {
			MapView.viewTilesW = (short) (MapView.viewTilesW + 1);
		}
		MapView.viewHalfTilesH = (MapView.viewTilesH = (short) (canvas.getHeight() >> 5)) >> 1;
		if ((canvas.getHeight() & 31) != 0) {
			MapView.viewTilesH = (short) (MapView.viewTilesH + 1);
		}
		// One spare tile on every side, so cell [i][j] covers tile (focusX - viewHalfTilesW - 1 +
		// i, focusY - viewHalfTilesH - 1 + j), as computeVisibility fills it.
		MapView.revealedGrid = new boolean[MapView.viewTilesW + 2][MapView.viewTilesH + 2];
		MapView.bufferTilesW = (short) (MapView.viewTilesW + 2);
		MapView.bufferTilesH = (short) (MapView.viewTilesH + 2);
		// The buffer holds the visible tiles plus the border ring, 32 pixels per tile.
		MapView.mapBuffer = Image.createImage(MapView.bufferTilesW << 5,
				MapView.bufferTilesH << 5);
		// Precedence makes this (width - textWidth) >> 1, centring the text horizontally.
		MapView.lookTextX = (short) (canvas.getWidth() - TextRenderer.width(
				"- Look around -", false, true) >> 1);
		MapView.waitTextX = (short) (canvas.getWidth() - TextRenderer.width(
				"0-wait, fire-exit", false, true) >> 1);
		// One text line's height up from the bottom of the screen.
		MapView.helpTextY = (short) (canvas.getHeight() - TextRenderer
				.height(false, true));
	}

	/**
	 * Searches linearly with equals. A hit increments that entry's count, and if the count now
	 * exceeds its left neighbour's, the two swap, so the index returned is the entry's new
	 * position. Example: with hits [5,3], a hit at index 1 makes 4 and then 5 with no swap,
	 * because the test is strictly greater; a third hit makes 6 and moves the entry to index 0. A
	 * miss returns -1 and changes nothing.
	 */
	private static int findCacheSlot(SpriteKey requestedKey) {
		for (int i = 0; i < MapView.cacheCount; i++) {
			if (!MapView.cacheKeys[i].equals(requestedKey)) {
				continue;
			}
			MapView.cacheHits[i]++;
			// Frequently used entries move towards the front
			if ((i > 0) && (MapView.cacheHits[(i - 1)] < MapView.cacheHits[i])) {
				SpriteKey tmpKey = MapView.cacheKeys[i];
				Image tmpImage = MapView.cacheImages[i];
				int tmpHits = MapView.cacheHits[i];

				MapView.cacheKeys[i] = MapView.cacheKeys[(i - 1)];
				MapView.cacheImages[i] = MapView.cacheImages[(i - 1)];
				MapView.cacheHits[i] = MapView.cacheHits[(i - 1)];

				MapView.cacheKeys[(i - 1)] = tmpKey;
				MapView.cacheImages[(i - 1)] = tmpImage;
				MapView.cacheHits[(i - 1)] = tmpHits;

				// Keeps i on the moved entry so the caller reads the matching image.
				i--;
			}
			return i;
		}
		return -1;
	}

	/**
	 * Appends at the end with one hit, so new entries start at the low-use end that
	 * clearCache(clearHalf) drops. When full, all three arrays grow by 15 slots together, which
	 * keeps their shared indexes aligned. Duplicates are not checked here; callers in this class
	 * look the key up with findCacheSlot first.
	 */
	private static void addCacheSlot(SpriteKey key, Image image) {
		if (MapView.cacheCount >= MapView.cacheKeys.length) {
			SpriteKey[] keys = new SpriteKey[MapView.cacheKeys.length + 15];
			Image[] images = new Image[MapView.cacheImages.length + 15];
			int[] hits = new int[MapView.cacheHits.length + 15];

			System.arraycopy(MapView.cacheKeys, 0, keys, 0,
					MapView.cacheKeys.length);
			MapView.cacheKeys = null;
			MapView.cacheKeys = keys;

			System.arraycopy(MapView.cacheImages, 0, images, 0,
					MapView.cacheImages.length);
			MapView.cacheImages = null;
			MapView.cacheImages = images;

			System.arraycopy(MapView.cacheHits, 0, hits, 0,
					MapView.cacheHits.length);
			MapView.cacheHits = null;
			MapView.cacheHits = hits;
		}
		MapView.cacheKeys[MapView.cacheCount] = key;
		MapView.cacheImages[MapView.cacheCount] = image;
		MapView.cacheHits[MapView.cacheCount] = 1;

		MapView.cacheCount++;
	}

	/**
	 * Builds a single-colour image from a bitmask resource and caches it under the requested key
	 * with its tint replaced by the given one, so each tint of a shape is a separate entry. The
	 * resource name still comes from requestedKey. There are at most two attempts: an
	 * OutOfMemoryError on the first clears half the cache, on the second clears all of it, and
	 * then null is returned.
	 */
	public static final Image getTintedImage(SpriteKey requestedKey, byte tint)
			throws IOException {
		SpriteKey key = new SpriteKey(requestedKey.col, requestedKey.row, tint,
				requestedKey.variant);
		Image image = null;
		int index = MapView.findCacheSlot(key);
		if (index != -1) {
			image = MapView.cacheImages[index];
		}
		if (image == null) {
			byte attempt = 0;
			while ((image == null) && (attempt <= 1)) {
				attempt = (byte) (attempt + 1);
				try {
					int tintColour = 0;
					// Tint codes choose a fixed RGB colour: 1 is white, 2 to 4 are fixed colours,
					// and 0 or any other code gives black.
					switch (tint) {
					case 0:
						tintColour = 0;
						break;
					case 1:
						tintColour = 16777215;
						break;
					case 2:
						tintColour = 15018538;
						break;
					case 3:
						tintColour = 8174920;
						break;
					case 4:
						tintColour = 3158064;
						break;
					default:
						break;
					}
					DataInputStream dis = new DataInputStream(
							new Object().getClass().getResourceAsStream(
									"/" + requestedKey.toFileName()));

					// Resource layout: width and height as big-endian shorts, then one mask byte
					// per eight pixels in row order, lowest bit first; the last byte may be only
					// partly used.
					short imgW = dis.readShort();
					short imgH = dis.readShort();

					int[] rgb = new int[imgW * imgH];
					short rgbIndex = 0;

					// One bit per pixel: cleared bits become opaque tinted pixels
					while (rgbIndex < rgb.length) {
						byte mask = dis.readByte();
						int bit = 0;
						for (; (bit < 8) && (rgbIndex < rgb.length); bit++, rgbIndex++) {
							// Example: mask 0x05 leaves pixels 0 and 2 transparent and makes
							// pixels 1 and 3 to 7 opaque in the tint colour.
							boolean opaque = (mask & 1 << bit) <= 0;
							if (opaque) {
								rgb[rgbIndex] = (0xFF000000 | tintColour);
							} else {
								rgb[rgbIndex] = 0;
							}
						}
					}
					dis.close();
					// processAlpha true keeps the zero-alpha pixels transparent.
					image = Image.createRGBImage(rgb, imgW, imgH, true);

					MapView.addCacheSlot(key, image);
				} catch (OutOfMemoryError memErr) {
					if (attempt < 2) {
						MapView.clearCache(MapView.clearHalf);
					} else {
						MapView.clearCache((byte) 0);
					}
					image = null;
				}
			}
		}
		return image;
	}

	/**
	 * Resolves a sprite key to an image, from the cache or, on a miss, from resources. Keys listed
	 * in MapLoader.imageIndex are cut from a sheet file named after the key's col; other keys load
	 * a whole file named by toFileName. The sheet is held only through a weak reference and
	 * lastImageId, so consecutive requests for the same sheet reuse it until the collector drops
	 * it. Returns null when the index entry's x is -1 or when loading fails.
	 */
	public static final Image getImage(SpriteKey requestedKey) {
		Image image = null;
		int index = MapView.findCacheSlot(requestedKey);
		if (index != -1) {
			image = MapView.cacheImages[index];
		}
		if (image == null) {
			StringBuffer path = new StringBuffer();
			short[] spriteInfo = (short[]) MapLoader.imageIndex.get(requestedKey);

			if (spriteInfo != null) {
				Image tileset = (Image) MapView.cachedImageRef.get();
				if ((requestedKey.col != MapView.lastImageId)
						|| (tileset == null)) {
					tileset = MapView.loadImage(path.append("/")
							.append(requestedKey.col).append(".png")
							.toString());

					MapView.lastImageId = requestedKey.col;

					MapView.cachedImageRef = new WeakReference<Image>(tileset);
				}
				// spriteInfo gives the cut's x offset, width and height, and every cut starts at
				// row 0 of the sheet; for example {64, 32, 48} copies a 32×48 block starting at x
				// 64.
				short srcX = spriteInfo[0];
				short srcW = spriteInfo[1];
				short srcH = spriteInfo[2];
				if ((srcX != -1) && (tileset != null)) {
					byte attempt = 0;
					int[] rgb = null;
					while ((image == null) && (attempt <= 1)) {
						attempt = (byte) (attempt + 1);
						try {
							// A retry after createRGBImage ran out of memory keeps the pixels
							// already copied.
							if (tileset != null) {
								rgb = new int[srcW * srcH];

								tileset.getRGB(rgb, 0, srcW, srcX, 0, srcW,
										srcH);

								// Dropping the strong reference lets the sheet be collected before
								// the retry; the weak reference can still hand it to a later call
								// if it survives.
								tileset = null;
							}

							image = Image.createRGBImage(rgb, srcW, srcH,
									true);
						} catch (OutOfMemoryError memErr) {
							image = null;
							if (attempt < 2) {
								MapView.clearCache(MapView.clearHalf);
							} else {
								MapView.clearCache((byte) 0);
							}
						}
					}
					MapView.addCacheSlot(new SpriteKey(requestedKey), image);
				}
			} else {
				// Keys that are not in the index load a standalone image file, and only a non-null
				// result is cached.
				path.setLength(0);

				image = MapView.loadImage(path.append("/")
						.append(requestedKey.toFileName()).toString());

				if (image != null) {
					MapView.addCacheSlot(new SpriteKey(requestedKey), image);
				}
			}
		}
		return image;
	}

	/**
	 * Allocates an int array for pixel work with up to three attempts: after the first
	 * OutOfMemoryError half the cache is cleared, and after the second and third all of it.
	 * Returns null if all three attempts fail, so callers get null instead of an error.
	 */
	public static final int[] newIntBuffer(int size) {
		byte attempt = 0;
		int[] rgb = null;
		while ((rgb == null) && (attempt <= 2)) {
			attempt = (byte) (attempt + 1);
			try {
				rgb = new int[size];
			} catch (OutOfMemoryError memErr) {
				if (attempt < 2) {
					MapView.clearCache(MapView.clearHalf);
				} else {
					MapView.clearCache((byte) 0);
				}
				rgb = null;
			}
		}
		return rgb;
	}

	/**
	 * Copies a region into a new immutable image, using the same three-attempt, cache-clearing
	 * retry as newIntBuffer; returns null while memory stays short.
	 */
	private static Image cropImage(Image source, int x, int y, int width,
			int height) {
		byte attempt = 0;
		Image cropped = null;
		while ((cropped == null) && (attempt <= 2)) {
			attempt = (byte) (attempt + 1);
			try {
				cropped = Image.createImage(source, x, y, width, height, Sprite.TRANS_NONE);
			} catch (OutOfMemoryError memErr) {
				if (attempt < 2) {
					MapView.clearCache(MapView.clearHalf);
				} else {
					MapView.clearCache((byte) 0);
				}
				cropped = null;
			}
		}
		return cropped;
	}

	/**
	 * Loads an image resource by absolute path. Any Throwable counts as a failure, including a
	 * missing file, so a missing path still clears half and then all of the image cache, and
	 * closes the sound players, before null is returned after the third attempt.
	 */
	public static final Image loadImage(String path) {
		Image image = null;
		byte attempt = 0;
		while ((image == null) && (attempt <= 2)) {
			attempt = (byte) (attempt + 1);
			try {
				image = Image.createImage(path);
			} catch (Throwable e) {
				if (attempt < 2) {
					MapView.clearCache(MapView.clearHalf);
				} else {
					MapView.clearCache((byte) 0);
				}
				image = null;
			}
		}
		return image;
	}

	private static Player sfxPlayerMiss = null;

	private static Player sfxPlayerStrike = null;

	private static Player sfxPlayerShot = null;

	private static Player mp3PlayerSparkle = null;

	private static Player sfxPlayerAlert = null;

	/**
	 * Starts one of five known sounds. Each Player is created on first use and kept in the
	 * matching field for later calls; clearCache closes and nulls these players, so the next call
	 * opens the file again. Any other name leaves player null and plays nothing. Opening is tried
	 * up to three times, and only an OutOfMemoryError also clears the cache.
	 */
	public static final void playSound(String soundName) {
		try {
			Player player = null;
			if (soundName == "s1.wav") {
				player = MapView.sfxPlayerMiss;
			} else if (soundName == "s2.wav") {
				player = MapView.sfxPlayerStrike;
			} else if (soundName == "s3.wav") {
				player = MapView.sfxPlayerShot;
			} else if (soundName == "s5.wav") {
				player = MapView.sfxPlayerAlert;
			} else if (soundName == "s4.mp3") {
				player = MapView.mp3PlayerSparkle;
			}
			if (player == null) {
				byte attempt = 0;
				while ((player == null) && (attempt <= 2)) {
					attempt = (byte) (attempt + 1);
					try {
						InputStream soundSource = new Object().getClass()
								.getResourceAsStream("/" + soundName);
						if (soundSource != null) {
							try {
								if (soundName == "s1.wav") {
									MapView.sfxPlayerMiss = player = Manager
											.createPlayer(soundSource,
													"audio/x-wav");
								} else if (soundName == "s2.wav") {
									MapView.sfxPlayerStrike = player = Manager
											.createPlayer(soundSource,
													"audio/x-wav");
								} else if (soundName == "s3.wav") {
									MapView.sfxPlayerShot = player = Manager
											.createPlayer(soundSource,
													"audio/x-wav");
								} else if (soundName == "s5.wav") {
									MapView.sfxPlayerAlert = player = Manager
											.createPlayer(soundSource,
													"audio/x-wav");
								} else if (soundName == "s4.mp3") {
									MapView.mp3PlayerSparkle = player = Manager
											.createPlayer(soundSource,
													"audio/mpeg");
								}
							} catch (Exception e) {
								player = null;
							}
						}
					} catch (OutOfMemoryError memErr) {
						if (attempt < 2) {
							MapView.clearCache(MapView.clearHalf);
						} else {
							MapView.clearCache((byte) 0);
						}
						player = null;
					}
				}
			}
			if (player != null) {
				player.start();
			}
		} catch (Exception e) {
			// Sound is optional; failures are ignored
		}
	}

	/**
	 * Turns a batch of change events into screen updates in three phases: a scan that redraws
	 * touched tiles in the buffer and collects messages and moves, the walking animation of the
	 * moves, and then either an area switch or a one-tile scroll or plain redraw. Event fields are
	 * read by byte key: 2 is the unit id, 3 and 4 the old tile, 11 and 12 the new tile, 0 a
	 * direction for SpriteKey.frameIndexOf, and 7 and 8 the string ids of message text and title.
	 * Unknown types throw; with animateMoves false, type 5 moves are ignored.
	 */
	public static final void showEvents(MessageSink events, boolean animateMoves)
			throws Exception {
		int scrollDx = 0;
		int scrollDy = 0;
		boolean fullRedraw = false;
		boolean needsRedraw = false;
		ChangeEvent areaChange = null;
		ObjectList messages = new ObjectList();
		ObjectList moves = new ObjectList();

		// needsRedraw records whether a change touched the visible buffer; fullRedraw records
		// whether visibility must be recomputed as well.
		for (short i = 0; i < events.size; i++) {
			ChangeEvent event = (ChangeEvent) events.get(i);
			switch (event.type) {
			case 0:
			case 8:
			case 9:
			case 11:
			case 12:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
				break;
			case 1:
				// Only the last area-change event in the batch is kept.
				areaChange = event;
				fullRedraw = true;
				needsRedraw = true;
				break;
			case 2: {
				Inventory part = (Inventory) event.getObject((byte) 9);
				// Every tile the changed part covers is redrawn in the buffer, and a full redraw
				// with visibility is requested.
				ObjectList tiles = MapView.level.findTilePositions(part);
				for (short t = 0; t < tiles.size; t++) {
					short[] tile = (short[]) tiles.get(t);
					MapView.redrawTile(tile[0], tile[1]);
				}
				fullRedraw = true;
				needsRedraw = true;
				break;
			}
			case 3:
			case 4:
				// Only events without an object under key 9 redraw a tile here.
				if (event.getObject((byte) 9) == null) {
					needsRedraw |= MapView.redrawTile(event.getShort((byte) 11),
							event.getShort((byte) 12));
				}
				break;
			case 5:
				if (animateMoves) {
					moves.add(event);
				}
				break;
			case 6:
				needsRedraw |= MapView.redrawTile(event.getShort((byte) 11),
						event.getShort((byte) 12));
				break;
			case 7:
				messages.add(event);
				needsRedraw = true;
				break;
			case 10:
				// Sets the current party member's frame; the later redraw shows it.
				Party.current().frame = SpriteKey.frameIndexOf(0,
						event.getShort((byte) 0));
				needsRedraw = true;
				break;
			case 15: {
				Combatant unit = (Unit) MapLoader.npcs.get(event
						.getShort((byte) 2));
				// Units in status 1 keep their frame, and their tile is not redrawn.
				if (unit.status != 1) {
					unit.frame = SpriteKey.frameIndexOf(0,
							event.getShort((byte) 0));
					short[] position = MapView.level.findObjectPosition(unit);
					needsRedraw |= MapView.redrawTile(position[0], position[1]);
				}
				break;
			}
			default:
				throw new RuntimeException("Error " + event.type);
			}
		}

		// True until a move of a unit outside the party has been seen
		boolean noneInView = true;
		// Party-faction units (faction 1) animate only while listed in Party.spottedUnits. Others
		// animate when their old or new tile lies strictly inside the view box around the focus,
		// which also clears noneInView.
		for (short m = 0; m < moves.size; m++) {
			ChangeEvent move = (ChangeEvent) moves.get(m);
			Unit mover = (Unit) MapLoader.npcs.get(move.getShort((byte) 2));
			boolean animate = false;
			if (mover.faction == 1) {
				ObjectList queue = Party.spottedUnits;
				for (int q = queue.size - 1; q >= 0 && !animate; q--) {
					UnitRecord record = (UnitRecord) queue.get(q);
					if (mover == record.unit) {
						animate = true;
					}
				}
			} else {
				short newX = move.getShort((byte) 11);
				short newY = move.getShort((byte) 12);
				short oldX = move.getShort((byte) 3);
				short oldY = move.getShort((byte) 4);
				// Example: focusX 10 and viewTilesW 8 give exclusive ends 6 and 14, so x from 7 to
				// 13 counts as in view.
				if (newX > MapView.focusX - (MapView.viewTilesW >> 1)
						&& newX < MapView.focusX + (MapView.viewTilesW >> 1)
						&& newY > MapView.focusY - (MapView.viewTilesH >> 1)
						&& newY < MapView.focusY + (MapView.viewTilesH >> 1)
						|| oldX > MapView.focusX - (MapView.viewTilesW >> 1)
						&& oldX < MapView.focusX + (MapView.viewTilesW >> 1)
						&& oldY > MapView.focusY - (MapView.viewTilesH >> 1)
						&& oldY < MapView.focusY + (MapView.viewTilesH >> 1)) {
					animate = true;
					noneInView = false;
				}
			}
			if (animate) {
				if (mover.status != 1) {
					short newX = move.getShort((byte) 11);
					short newY = move.getShort((byte) 12);
					short oldX = move.getShort((byte) 3);
					short oldY = move.getShort((byte) 4);
					boolean newInView = newX > MapView.focusX - (MapView.viewTilesW >> 1)
							&& newX < MapView.focusX + (MapView.viewTilesW >> 1)
							&& newY > MapView.focusY - (MapView.viewTilesH >> 1)
							&& newY < MapView.focusY + (MapView.viewTilesH >> 1);
					// An off-screen destination first moves the view: the unit is briefly put back
					// on its old tile so it is drawn there, centerOn brings that tile into view,
					// and the new position is restored before the walk. With noneInView already
					// false, centerOn always recentres; with it true, it only redraws when the old
					// tile is well inside.
					if (!newInView) {
						// Show the unit at its old place first
						GameThread.sleep(300L);
						MapView.level.setObjectAt(newX, newY, null);
						MapView.level.setObjectAt(oldX, oldY, mover);
						MapView.centerOn(oldX, oldY, noneInView, 0);
						GameThread.sleep(300L);
						MapView.level.setObjectAt(newX, newY, mover);
						MapView.level.setObjectAt(oldX, oldY, null);
					}
					// The walker is lifted off the level so the tile redraws in the loop show only
					// what lies under it.
					Unit walker = (Unit) MapView.level.getObjectAt(newX, newY);
					MapView.level.setObjectAt(newX, newY, null);
					int dx = newX - oldX;
					int dy = newY - oldY;
					// Each frame moves 6 pixels per tile of delta and the last frame snaps to the
					// full 32, so dx 1 gives offsets 6, 12, 18, 24 and then 32; a diagonal step
					// moves both axes.
					byte stepX = (byte) (dx * 6);
					byte stepY = (byte) (dy * 6);
					// The tile delta gives a direction, and frameRowOf maps it to a row of
					// unitWalkFrames.
					byte frameRow = MapView.frameRowOf(GameCanvas.offsetToDirection(dx, dy));
					short offX = 0;
					short offY = 0;
					Graphics graphics = MapView.canvas.getBufferGraphics();
					for (int f = 0; f < MapView.unitWalkFrames[frameRow].length; f++) {
						long frameStart = System.currentTimeMillis();
						int minX = Math.min(oldX, newX);
						int minY = Math.min(oldY, newY);
						// Each frame repaints the 2×2 tile block starting at the smaller corner,
						// which holds both tiles for straight and diagonal steps: lower pass,
						// active unit, walker and health bar, then the upper pass with its units.
						MapView.drawLayer(minX, minY, 2, 2, (byte) 0, false, false,
								graphics, MapView.toScreenX(minX), MapView.toScreenY(minY));
						MapView.drawPlayerIcon(0, 0);
						if (f == MapView.unitWalkFrames[frameRow].length - 1) {
							offX = (short) (dx << 5);
							offY = (short) (dy << 5);
						} else {
							offX += stepX;
							offY += stepY;
						}
						walker.frame = MapView.unitWalkFrames[frameRow][f];
						graphics.drawImage(MapView.getImage(walker.getSpriteKey()),
								MapView.toScreenX(oldX) + offX,
								MapView.toScreenY(oldY) + offY, Graphics.TOP | Graphics.LEFT);
						if (walker.faction == 1) {
							MapView.drawHealthBar(walker, MapView.toScreenX(oldX) + offX,
									MapView.toScreenY(oldY) + offY, graphics);
						}
						MapView.drawLayer(minX, minY, 2, 2, (byte) 1, false, true,
								graphics, MapView.toScreenX(minX), MapView.toScreenY(minY));
						graphics.setColor(0);
						// Grid indexes add 1 for the border of revealedGrid; index 0 and
						// out-of-range cells are left unfogged.
						short gridX = (short) (minX - (MapView.focusX - MapView.viewHalfTilesW) + 1);
						short gridY = (short) (minY - (MapView.focusY - MapView.viewHalfTilesH) + 1);
						for (int gx = 0; gx < 2; gx++) {
							for (int gy = 0; gy < 2; gy++) {
								if (gridX + gx > 0 && gridX + gx < MapView.revealedGrid.length
										&& gridY + gy > 0 && gridY + gy < MapView.revealedGrid[0].length
										&& !MapView.revealedGrid[gridX + gx][gridY + gy]) {
									graphics.fillRect(MapView.toScreenX(minX + gx),
											MapView.toScreenY(minY + gy), 32, 32);
								}
							}
						}
						MapView.canvas.repaint(MapView.toScreenX(minX),
								MapView.toScreenY(minY), 64, 64);
						MapView.canvas.serviceRepaints();
						// remaining is negative while the 40 ms frame budget is unused; the loop
						// sleeps off the rest only when more than 10 ms remain, and never after
						// the last frame.
						long remaining = System.currentTimeMillis() - frameStart - 40L;
						if (f < MapView.unitWalkFrames[frameRow].length - 1 && remaining < -10L) {
							GameThread.sleep(-remaining);
						}
					}
					// Puts the walker back on its new tile once the walk ends.
					MapView.level.setObjectAt(newX, newY, walker);
				}
				// Any animated move cancels the plain redraw requested by the scan; the same-area
				// path below can set it again.
				needsRedraw = false;
			}
		}

		if (areaChange != null) {
			// A different area means a map switch: the old level is reset, the new one is loaded
			// and shown, and the method returns without the scroll phase.
			if (MapView.loadedAreaX != Party.current().position.areaX
					|| MapView.loadedAreaY != Party.current().position.areaY) {
				// Half the cache is dropped, and the sound players closed, before the new map
				// loads.
				MapView.clearCache(MapView.clearHalf);
				for (short m = 0; m < messages.size; m++) {
					ChangeEvent message = (ChangeEvent) messages.get(m);
					MapView.showMessage(GameStrings.getString(message.getShort((byte) 7)),
							GameStrings.getString(message.getShort((byte) 8)));
					if (messages.size > 1) {
						GameThread.sleep(200L);
					}
				}
				// The list saved for the area being left is keyed "areaX.areaY". Events of types
				// 5, 6, 11, 15 and 16 for units not in status 1 are collected first and then
				// removed, so removal does not disturb the scan.
				StringBuffer keyBuilder = new StringBuffer();
				keyBuilder.append(MapView.loadedAreaX).append(".")
						.append(MapView.loadedAreaY);
				ObjectList pending = (MessageSink) MapView.mapEvents.get(keyBuilder
						.toString());
				ObjectList stale = new ObjectList();
				int p = 0;
				while (pending != null) {
					if (p >= pending.size) {
						break;
					}
					ChangeEvent event = (ChangeEvent) pending.get(p);
					if ((event.type == 5) || (event.type == 11)
							|| (event.type == 16) || (event.type == 6)
							|| (event.type == 15)) {
						Combatant unit = (Combatant) MapLoader.npcs
								.get(event.getShort((byte) 2));
						if (unit.status != 1) {
							stale.add(event);
						}
					}
					p++;
				}
				for (int r = 0; r < stale.size; r++) {
					pending.remove(stale.get(r));
				}

				// Every Unit on the old level loses its destination and targets and returns to its
				// initialMode; the grid is scanned from the bottom-right corner.
				TileMap oldLevel = MapView.level;
				ObjectList levelUnits = new ObjectList();
				for (int y = oldLevel.height - 1; y >= 0; y--) {
					for (int x = oldLevel.width - 1; x >= 0; x--) {
						Combatant u;
						if ((u = oldLevel.objects[x][y]) != null && u instanceof Unit) {
							levelUnits.add(u);
						}
					}
				}
				for (int u = 0; u < levelUnits.size; u++) {
					Unit unit = (Unit) levelUnits.get(u);
					unit.destination = null;
					unit.targets.clear();
					unit.setMode(unit.initialMode);
				}

				String areaName = Party.current().position.mapKey();
				MapView.level = null;
				MapView.level = MapLoader.loadMap(areaName);
				MapView.loadedAreaX = Party.current().position.areaX;
				MapView.loadedAreaY = Party.current().position.areaY;
				MapView.focusX = Party.current().position.x;
				MapView.focusY = Party.current().position.y;
				// recenterView paints the buffer for the new level and aligns prevFocus with the
				// focus.
				MapView.recenterView();
				// For units with a type 13 event but no type 5 move in the saved list, a move from
				// their current tile to the recorded tile is added, carrying their waypoint index. The
				// list is then applied to the level and replayed without animation.
				if (MapView.mapEvents.get(areaName) != null) {
					MessageSink saved = (MessageSink) MapView.mapEvents.get(areaName);
					ObjectList movedUnits = new ObjectList();
					// Units that already have a saved move (type 5) are collected first.
					for (int s = saved.size - 1; s >= 0; s--) {
						ChangeEvent event = (ChangeEvent) saved.get(s);
						if (event.type == 5) {
							movedUnits.add(MapLoader.npcs.get(event.getShort((byte) 2)));
						}
					}
					MessageSink placements = new MessageSink();
					for (int s = saved.size - 1; s >= 0; s--) {
						ChangeEvent event = (ChangeEvent) saved.get(s);
						if (event.type == 13) {
							Unit unit = (Unit) MapLoader.npcs.get(event.getShort((byte) 2));
							if (movedUnits.indexOf(unit) == -1) {
								short newX = event.getShort((byte) 11);
								short newY = event.getShort((byte) 12);
								short[] position = MapView.level.findObjectPosition(unit);
								// The added move reuses type 5 with keys 2, 11, 12, 3, 4 and 13;
								// keys[5] stays 0, so the value -1 is stored under key 0.
								byte[] keys = new byte[7];
								keys[0] = 2;
								keys[1] = 11;
								keys[2] = 12;
								keys[3] = 3;
								keys[4] = 4;
								keys[6] = 13;
								Object[] values = new Object[7];
								values[0] = new Short(event.getShort((byte) 2));
								values[1] = new Short(newX);
								values[2] = new Short(newY);
								values[3] = new Short(position[0]);
								values[4] = new Short(position[1]);
								values[5] = new Short((short) -1);
								values[6] = new Short(unit.waypointIndex);
								placements.add(new ChangeEvent((byte) 5, keys, values));
							}
						}
					}
					// Placements were gathered while scanning the saved list backwards, so
					// appending them from last to first restores the saved list's forward order.
					for (int s = placements.size - 1; s >= 0; s--) {
						saved.add(placements.get(s));
					}
					TileMap.applyEvents(saved, MapView.level, true);
					// The nested call runs with animateMoves false, so no move is walked on
					// screen.
					MapView.showEvents(saved, false);
				}
				MessageSink arrival = new MessageSink();
				arrival.add(areaChange);
				// The arrival event is applied to the new level only after the saved events, with
				// the flag false.
				TileMap.applyEvents(arrival, MapView.level, false);
				MapView.redrawView(true);
				// The light help opens once while GameThread.lightHelpShown stays set, on a dark
				// map (mapFlags 1) when the party's light radius is 1.
				if (!GameThread.lightHelpShown && MapView.level.mapFlags == 1
						&& Party.maxLightRadius() == 1) {
					GameThread.lightHelpShown = true;
					MessageBox.open(MapView.canvas, new Message("",
							new String[][] { GameStrings.lightHelp }), -1, -1);
					MapView.redrawView(false);
				}
				return;
			}
			// Same area: the view follows the current member. scrollDx is the old focus minus the
			// new position, so a step right gives -1.
			MapView.updateHeroLayer();
			scrollDx = MapView.prevFocusX - Party.current().position.x;
			scrollDy = MapView.prevFocusY - Party.current().position.y;
			needsRedraw = true;
			MapView.focusX = Party.current().position.x;
			MapView.focusY = Party.current().position.y;
			// Jumps of more than one tile repaint the buffer around the new focus instead of
			// scrolling.
			if (Math.abs(scrollDx) > 1 || Math.abs(scrollDy) > 1) {
				MapView.recenterView();
			}
		}

		// Without a one-tile step nothing scrolls: messages are shown one by one, with redraws
		// between them, and the pending redraw follows.
		if (scrollDx == 0 && scrollDy == 0 || Math.abs(scrollDx) > 1
				|| Math.abs(scrollDy) > 1) {
			for (short m = 0; m < messages.size; m++) {
				ChangeEvent message = (ChangeEvent) messages.get(m);
				MapView.showMessage(GameStrings.getString(message.getShort((byte) 7)),
						GameStrings.getString(message.getShort((byte) 8)));
				if (m != messages.size - 1) {
					MapView.redrawView(false);
				}
				if (messages.size > 1) {
					GameThread.sleep(200L);
				}
			}
			if (needsRedraw) {
				MapView.redrawView(fullRedraw);
			}
			return;
		}
		// During the scroll the hero is drawn below the upper layer if the tile being left is
		// covered; the layer from updateHeroLayer is restored afterwards.
		byte savedHeroLayer = MapView.heroLayer;
		if (MapView.level.isCovered(MapView.prevFocusX, MapView.prevFocusY)) {
			MapView.heroLayer = 0;
		}
		MapView.scrollView(scrollDx, scrollDy, true);
		MapView.heroLayer = savedHeroLayer;
		for (short m = 0; m < messages.size; m++) {
			ChangeEvent message = (ChangeEvent) messages.get(m);
			MapView.showMessage(GameStrings.getString(message.getShort((byte) 7)),
					GameStrings.getString(message.getShort((byte) 8)));
			MapView.redrawView(false);
			if (messages.size > 1) {
				GameThread.sleep(200L);
			}
		}
	}

	/**
	 * Layer 0 on a covered tile lets that tile's upper parts draw over the active unit; on an open
	 * tile the unit is drawn over them.
	 */
	public static final void updateHeroLayer() {
		if (MapView.level.isCovered(Party.current().position.x,
				Party.current().position.y)) {
			MapView.heroLayer = 0;
			return;
		}
		MapView.heroLayer = 1;
	}

	/**
	 * Gives the pixel x of a tile's left edge, with the focus tile at column viewHalfTilesW;
	 * subtraction binds before the shift. Example: focusX 10 and viewHalfTilesW 3 map tile 7 to 0,
	 * tile 10 to 96 and tile 5 to -64.
	 */
	public static final int toScreenX(int tileX) {
		return tileX - (MapView.focusX - MapView.viewHalfTilesW) << 5;
	}

	/**
	 * The same mapping for rows, using focusY and viewHalfTilesH.
	 */
	public static final int toScreenY(int tileY) {
		return tileY - (MapView.focusY - MapView.viewHalfTilesH) << 5;
	}

	/**
	 * Repaints one map tile, both passes but without units, straight into the wrapped buffer, and
	 * reports whether the tile lies inside the buffer. Both branches reduce to prevFocus -
	 * viewHalf - 1, so the buffer origin is the focus the buffer was last aligned to. A tile
	 * changed while a scroll is pending therefore lands where the buffer currently holds it.
	 */
	public static final boolean redrawTile(int tileX, int tileY) {
		int startX;
		int startY;
		if (MapView.prevFocusX == MapView.focusX
				&& MapView.prevFocusY == MapView.focusY) {
			startX = MapView.focusX - MapView.viewHalfTilesW - 1;
			startY = MapView.focusY - MapView.viewHalfTilesH - 1;
		} else {
			startX = MapView.focusX - MapView.viewHalfTilesW - 1
					+ (MapView.prevFocusX - MapView.focusX);
			startY = MapView.focusY - MapView.viewHalfTilesH - 1
					+ (MapView.prevFocusY - MapView.focusY);
		}
		// The accepted range is the whole buffer, border ring included.
		if (tileX >= startX && tileX <= startX + MapView.bufferTilesW - 1
				&& tileY >= startY && tileY <= startY + MapView.bufferTilesH - 1) {
			// A tile's place in the buffer is its offset from the buffer's first visible tile,
			// plus the scroll offset, wrapped at the buffer size. For example, start tile 7, tile
			// 9, scrollOffX 32 and width 256 give ((9-7-1)*32+32+256)%256 = 64; the spare column,
			// tile 7 with scrollOffX 0, gives (-32+256)%256 = 224.
			int destX = ((tileX - startX - 1 << 5) + MapView.scrollOffX + MapView.mapBuffer.getWidth())
					% MapView.mapBuffer.getWidth();
			int destY = ((tileY - startY - 1 << 5) + MapView.scrollOffY + MapView.mapBuffer.getHeight())
					% MapView.mapBuffer.getHeight();
			MapView.drawLayer(tileX, tileY, 1, 1, (byte) 0, false, false,
					MapView.mapBuffer.getGraphics(), destX, destY);
			MapView.drawLayer(tileX, tileY, 1, 1, (byte) 1, false, false,
					MapView.mapBuffer.getGraphics(), destX, destY);
			return true;
		}
		return false;
	}

	/**
	 * Pass 0 draws ground parts and items. Pass 1 draws upper parts, with units from drawUnits
	 * before them on covered tiles and after them on open tiles. Tiles off the map are skipped, or
	 * only blacked when clear is set. Level -1 throws.
	 */
	private static final void drawLayer(int startX, int startY, int width,
			int height, byte pass, boolean clear, boolean fog,
			Graphics destGraphics, int destX, int destY) {
		if (pass == -1) {
			throw new RuntimeException(
					"Cannot draw with drawLevel -1 any more!");
		}
		if (MapView.level == null) {
			return;
		}
		// Clearing paints the whole block black first, so tiles off the map stay black.
		if (clear) {
			destGraphics.setColor(0);
			destGraphics.fillRect(destX, destY, width << 5, height << 5);
		}
		if ((fog) && (pass == 1)) {
			MapView.drawUnits(startX, startY, width, height, (byte) 0,
					destGraphics, destX, destY);
		}
		ObjectList parts = new ObjectList(4, 1);
		for (int i = startX; i < (startX + width); i++) {
			for (int n = startY; n < (startY + height); n++) {
				// Tiles outside the map are skipped entirely.
				if (MapView.level.inBounds(i, n)) {
					MapView.level.collectTilesAt(i, n, parts);

					short count = parts.size;
					for (int p = 0; p < count; p++) {
						Part part = (Part) parts.get(p);
						// A part's current frame is its element's state, and only parts whose
						// layer for that frame equals the pass are drawn.
						byte frame = part.element.state;
						if (part.layerOf(frame) == pass) {
							Inventory type = part.element;
							// frameData holds four entries per frame: +1 is the sprite col, +2 the
							// row, and +3 packs the tint in its high byte and the variant in its
							// low byte.
							byte tint = (byte) (type.frameData[(frame << 2) + 3] >> 8);
							byte variant = (byte) type.frameData[(frame << 2) + 3];
							Image partImage = MapView.getImage(new SpriteKey(
									type.frameData[(frame << 2) + 1],
									type.frameData[(frame << 2) + 2], tint, variant));

							// A part at column 0, row 0 of its element is centred in the tile and
							// clipped to 32×32; a 20×40 image, for example, is drawn 6 pixels in
							// and shows its top 32 rows.
							if ((part.getCol() == 0) && (part.getRow() == 0)) {
								int w = Math.min(32, partImage.getWidth());
								int h = Math.min(32, partImage.getHeight());
								destGraphics.drawRegion(partImage, 0, 0, w,
										h, Sprite.TRANS_NONE, destX + (i - startX << 5)
												+ (32 - w >> 1), destY
												+ (n - startY << 5)
												+ (32 - h >> 1), Graphics.TOP | Graphics.LEFT);
							} else {
								// Other parts show one 32×32 cell of a multi-tile image, wrapping
								// by the image's cell count. Example: a 64×96 image is 2×3 cells,
								// so part col 3, row 1 shows the cell at (32, 32); a narrower last
								// cell is clipped.
								int tilesX = (int) Math.ceil(partImage
										.getWidth() / 32.0);
								int tilesY = (int) Math.ceil(partImage
										.getHeight() / 32.0);

								int partX = part.getCol() % tilesX << 5;
								int partY = part.getRow() % tilesY << 5;

								destGraphics.drawRegion(partImage, partX,
										partY, Math.min(32,
												partImage.getWidth() - partX),
										Math.min(32,
												partImage.getHeight() - partY), Sprite.TRANS_NONE,
										destX + (i - startX << 5),
										destY + (n - startY << 5), Graphics.TOP | Graphics.LEFT);
							}
						}
					}
					if (pass == 0) {
						// Items are drawn only in the lower pass, after that tile's lower parts.
						ObjectList itemList = MapView.level.getItemsAt(i, n);

						for (short itemIndex = 0; itemIndex < itemList.size; itemIndex++) {
							Weapon item = (Weapon) itemList.get(itemIndex);
							Image itemImage = MapView.getImage(item.getSpriteKey());
							int baseX = destX + (i - startX << 5);
							int baseY = destY + (n - startY << 5);

							TileMap map = MapView.level;
							byte[] bounds;
							// The item area is the smallest of each bound field over the tile
							// layers present, starting from x and y 127 and size 32.
							if (i >= 0 && n >= 0 && i < map.width && n < map.height) {
								byte boundX = 127;
								byte boundY = 127;
								byte boundW = 32;
								byte boundH = 32;
								if (map.groundTiles[i][n] != null) {
									if (map.groundTiles[i][n].boundX < boundX) boundX = map.groundTiles[i][n].boundX;
									if (map.groundTiles[i][n].boundY < boundY) boundY = map.groundTiles[i][n].boundY;
									if (map.groundTiles[i][n].boundWidth < boundW) boundW = map.groundTiles[i][n].boundWidth;
									if (map.groundTiles[i][n].boundHeight < boundH) boundH = map.groundTiles[i][n].boundHeight;
								}
								if (map.decorTiles[i][n] != null) {
									if (map.decorTiles[i][n].boundX < boundX) boundX = map.decorTiles[i][n].boundX;
									if (map.decorTiles[i][n].boundY < boundY) boundY = map.decorTiles[i][n].boundY;
									if (map.decorTiles[i][n].boundWidth < boundW) boundW = map.decorTiles[i][n].boundWidth;
									if (map.decorTiles[i][n].boundHeight < boundH) boundH = map.decorTiles[i][n].boundHeight;
								}
								if (map.itemTiles[i][n] != null) {
									if (map.itemTiles[i][n].boundX < boundX) boundX = map.itemTiles[i][n].boundX;
									if (map.itemTiles[i][n].boundY < boundY) boundY = map.itemTiles[i][n].boundY;
									if (map.itemTiles[i][n].boundWidth < boundW) boundW = map.itemTiles[i][n].boundWidth;
									if (map.itemTiles[i][n].boundHeight < boundH) boundH = map.itemTiles[i][n].boundHeight;
								}
								if (map.overlayTiles[i][n] != null) {
									if (map.overlayTiles[i][n].boundX < boundX) boundX = map.overlayTiles[i][n].boundX;
									if (map.overlayTiles[i][n].boundY < boundY) boundY = map.overlayTiles[i][n].boundY;
									if (map.overlayTiles[i][n].boundWidth < boundW) boundW = map.overlayTiles[i][n].boundWidth;
									if (map.overlayTiles[i][n].boundHeight < boundH) boundH = map.overlayTiles[i][n].boundHeight;
								}
								bounds = new byte[] { boundX, boundY, boundW, boundH };
							} else {
								bounds = new byte[4];
							}
							// Items on one tile are spread slightly apart
							int spreadX = 4;
							int spreadY = 3;
							// (itemIndex + i + n) & 3 picks the direction, and case 0 falls
							// through into case 2, so results 0 to 3 give spreads (-4,-3), (4,3),
							// (4,-3) and (-4,3).
							switch (itemIndex + i + n & 3) {
							case 0:
								spreadX = -4;
							case 2:
								spreadY = -3;
								break;
							case 3:
								spreadX = -4;
								break;
							default:
								break;
							}
							int offsetX;
							// The item is centred in the bound box plus the spread, and a negative
							// offset is halved. Example: box 0,0,32,32 with spread -4 gives 4 for
							// a 16-pixel image (-4 + 8), and -8 halved to -4 for a 40-pixel image.
							if ((offsetX = spreadX + (bounds[0] + (bounds[2] - itemImage.getWidth() >> 1))) < 0) {
								offsetX >>= 1;
							}
							int offsetY;
							if ((offsetY = spreadY + (bounds[1] + (bounds[3] - itemImage.getHeight() >> 1))) < 0) {
								offsetY >>= 1;
							}
							destGraphics.drawImage(itemImage, baseX + offsetX,
									baseY + offsetY, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		if ((fog) && (pass == 1)) {
			MapView.drawUnits(startX, startY, width, height, (byte) 1,
					destGraphics, destX, destY);
		}
	}

	/**
	 * Paints the whole buffer around the current focus, lower pass only with black clearing, from
	 * the buffer's top-left corner, and marks the buffer aligned by copying focus into prevFocus.
	 * It is used after focus jumps; scrollView handles one-tile steps.
	 */
	public static final void recenterView() {
		MapView.scrollOffX = (MapView.scrollOffY = 32);
		MapView.drawLayer(MapView.focusX - MapView.viewHalfTilesW - 1,
				MapView.focusY - MapView.viewHalfTilesH - 1,
				MapView.viewTilesW + 2, MapView.viewTilesH + 2, (byte) 0,
				true, false, MapView.mapBuffer.getGraphics(), 0, 0);

		MapView.prevFocusX = MapView.focusX;
		MapView.prevFocusY = MapView.focusY;
	}

	/**
	 * Repaints the whole screen; with drawFullView the fog grid is recomputed first.
	 */
	public static final void redrawView(boolean drawFullView) throws IOException {
		MapView.redrawRegion(0, 0, MapView.canvas.getWidth(), MapView.canvas
				.getHeight(), drawFullView);
	}

	/**
	 * Drawing is clipped to the given rectangle, but the whole canvas is asked to repaint.
	 */
	private static void redrawRegion(int x, int y, int width, int height,
			boolean drawFullView) throws IOException {
		if (drawFullView) {
			MapView.computeVisibility();
		}
		MapView.drawScrolled(x, y, width, height, (short) 0, (short) 0,
				true);
		MapView.canvas.repaint();
		MapView.canvas.serviceRepaints();
	}

	/**
	 * Composes one screen frame in the back buffer: the wrapped map buffer, the active unit and
	 * the upper pass with units, fog, cursor and mode overlays, soft keys, party bars and the
	 * range map. offsetX and offsetY are the pixel progress of a scroll in flight; with
	 * drawFullView true the active unit is drawn at its tile with no offset. Returns at once while
	 * no level is loaded.
	 */
	private static final void drawScrolled(int x, int y, int width, int height,
			short offsetX, short offsetY, boolean drawFullView)
			throws IOException {
		if (MapView.level == null) {
			return;
		}
		Graphics graphics = MapView.canvas.getBufferGraphics();
		graphics.setClip(x, y, width, height);

		// The map buffer wraps around, so it is drawn in up to four pieces
		int visibleW = MapView.viewTilesW << 5;
		int visibleH = MapView.viewTilesH << 5;
		int bufW = MapView.mapBuffer.getWidth();
		int bufH = MapView.mapBuffer.getHeight();
		// Bottom-right piece: when the read start wraps in both axes, the buffer's top-left corner
		// fills the screen's bottom-right.
		if (MapView.scrollOffX + visibleW > bufW
				&& MapView.scrollOffY + visibleH > bufH) {
			int srcW = (MapView.scrollOffX + visibleW) % bufW;
			int srcH = (MapView.scrollOffY + visibleH) % bufH;
			int dstX = bufW - MapView.scrollOffX;
			int dstY = bufH - MapView.scrollOffY;
			MapView.canvas.getBufferGraphics().drawRegion(MapView.mapBuffer, 0, 0, srcW,
					srcH, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		}
		// Bottom piece: the top rows of the buffer supply the screen rows below the buffer's end.
		boolean crossedEdge = MapView.scrollOffY + visibleH > bufH;
		if (crossedEdge) {
			short srcX = MapView.scrollOffX;
			int srcW = bufW - MapView.scrollOffX;
			int srcH = (MapView.scrollOffY + visibleH) % bufH;
			int dstX = 0;
			int dstY = bufH - MapView.scrollOffY;
			MapView.canvas.getBufferGraphics().drawRegion(MapView.mapBuffer, srcX, 0, srcW,
					srcH, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		}
		short srcX = MapView.scrollOffX;
		short srcY = MapView.scrollOffY;
		// Main piece, from the scroll offset to the buffer edge. Example: visible width 256,
		// buffer 320 and scrollOffX 96 give a 224-pixel piece, and the right piece adds
		// (96+256)%320 = 32 pixels from buffer x 0 at screen x 224.
		int srcW = Math.min(bufW - MapView.scrollOffX, visibleW);
		int srcH = Math.min(bufH - MapView.scrollOffY, visibleH);
		MapView.canvas.getBufferGraphics().drawRegion(MapView.mapBuffer, srcX, srcY, srcW,
				srcH, Sprite.TRANS_NONE, 0, 0, Graphics.TOP | Graphics.LEFT);

		crossedEdge = MapView.scrollOffX + visibleW > bufW;
		if (crossedEdge) {
			srcY = MapView.scrollOffY;
			int srcW2 = (MapView.scrollOffX + visibleW) % bufW;
			int srcH2 = bufH - MapView.scrollOffY;
			int dstX = bufW - MapView.scrollOffX;
			int dstY = 0;
			MapView.canvas.getBufferGraphics().drawRegion(MapView.mapBuffer, 0, srcY, srcW2,
					srcH2, Sprite.TRANS_NONE, dstX, dstY, Graphics.TOP | Graphics.LEFT);
		}
		// shiftX is one tile against the scroll direction, so positions taken from the new focus
		// are offset back by one tile less the progress. Example: offsetX 12 gives shiftX -32, and
		// the upper pass starts at x -32 - (-32 + 12) = -12.
		int shiftX;
		if (offsetX < 0) {
			shiftX = 32;
		} else if (offsetX > 0) {
			shiftX = -32;
		} else {
			shiftX = 0;
		}
		int shiftY;
		if (offsetY < 0) {
			shiftY = 32;
		} else if (offsetY > 0) {
			shiftY = -32;
		} else {
			shiftY = 0;
		}
		// heroLayer 0 draws the active unit before the upper pass, so upper parts cover it; 1
		// draws it afterwards.
		if (MapView.heroLayer == 0) {
			if (drawFullView) {
				MapView.drawPlayerIcon(0, 0);
			} else {
				MapView.drawPlayerIcon(-shiftX - offsetX, -shiftY - offsetY);
			}
		}
		// The upper pass covers the view plus its border, starting one tile up and left, off
		// screen.
		MapView.drawLayer(MapView.focusX - MapView.viewHalfTilesW - 1,
				MapView.focusY - MapView.viewHalfTilesH - 1,
				MapView.viewTilesW + 2, MapView.viewTilesH + 2, (byte) 1, false,
				true, graphics, -32 - (shiftX + offsetX), -32 - (shiftY + offsetY));

		if (MapView.heroLayer == 1) {
			if (drawFullView) {
				MapView.drawPlayerIcon(0, 0);
			} else {
				MapView.drawPlayerIcon(-shiftX - offsetX, -shiftY - offsetY);
			}
		}
		graphics.setColor(0);
		// On a dark map with light radius 1, the per-tile fog gives way to four black bands.
		if ((MapView.level.mapFlags != 1) || (Party.maxLightRadius() != 1)) {
			// Hidden tiles are filled column by column in vertical runs
			byte runStart = -1;
			byte runLength = 0;
			boolean runEnded = false;
			for (byte x1 = 0; x1 < MapView.revealedGrid.length; x1++) {
				for (byte y1 = 0; y1 < MapView.revealedGrid[x1].length; y1++) {
					if (!MapView.revealedGrid[x1][y1]) {
						runLength++;
						if (runStart == -1) {
							runStart = y1;
						}
					} else if (runLength > 0) {
						runEnded = true;
					}
					if ((y1 == MapView.revealedGrid[x1].length - 1)
							|| (runEnded)) {
						// Grid column x1 is screen tile x1 - 1 because of the border. A run is
						// flushed when a revealed tile follows it or the column ends: hidden rows
						// 2 to 4 in column 3, for example, give one fill at x 64, y 32 with height
						// 96.
						graphics.fillRect((x1 - 1 << 5) - (shiftX + offsetX),
								(runStart - 1 << 5) - (shiftY + offsetY), 32, runLength << 5);
						runStart = -1;
						runLength = 0;
						runEnded = false;
						graphics.setColor(0);
					}
				}
			}
		} else {
			// The bands leave an opening 64 pixels wide, from 16 pixels left of the centre tile to
			// 16 pixels right of it; it is the same height when viewTilesH >> 1 equals
			// viewHalfTilesH.
			graphics.fillRect(-32, -32, MapView.viewTilesW + 1 << 5,
					(MapView.viewHalfTilesH << 5) + 16);

			graphics.fillRect(-32,
					((MapView.viewTilesH >> 1) + 1 << 5) + 16,
					MapView.viewTilesW + 2 << 5, MapView.viewTilesH >> 1 << 5);

			graphics.fillRect(-32, (MapView.viewHalfTilesH << 5) - 16,
					(MapView.viewHalfTilesW << 5) + 16, 64);

			graphics.fillRect(
					(MapView.viewHalfTilesW + 1 << 5) + 16,
					(MapView.viewHalfTilesH << 5) - 16,
					MapView.viewHalfTilesW << 5, 64);
		}
		Image cursorImage = null;
		Graphics cameraGraphics = MapView.canvas.getBufferGraphics();
		short heroX = Party.current().position.x;
		short heroY = Party.current().position.y;
		// gameMode picks the cursor image; modes 6 and 7 also label the target, and mode 8 draws
		// the spell bar instead.
		switch (GameThread.gameMode) {
		case 1:
			cursorImage = MapView.inspectIcon;
			break;
		case 3:
			cursorImage = MapView.useIcon;
			break;
		case 4:
			cursorImage = MapView.getImage(GameThread.CURSOR_ICON);
			break;
		case 5:
			cursorImage = MapView.getImage(GameThread.pendingItem.getSpriteKey());
			break;
		case 6: {
			cursorImage = MapView.getImage(GameThread.TARGET_ICON);
			Weapon weapon = Party.current().getEquipment((byte) 4);
			int dist = Unit.distance(heroX, heroY, MapView.focusX,
					MapView.focusY);
			String modeText;
			// Mode 6 text is empty with no selection. It is the weapon's range modifier for the
			// distance when that is not Byte.MAX_VALUE and the focus is in sight, and "--"
			// otherwise; it is right-aligned to the screen centre under the cursor.
			if (GameThread.selectedIndex == -1) {
				modeText = "";
			} else if (weapon.getRangeModifier(dist) != Byte.MAX_VALUE
					&& Unit.inSight(heroX, heroY, MapView.focusX,
							MapView.focusY)) {
				modeText = weapon.getRangeModifier(dist) + "";
			} else {
				modeText = "--";
			}
			TextRenderer.draw(modeText, false, true, (byte) 1, cameraGraphics,
					(MapView.viewHalfTilesW << 5)
							- TextRenderer.width(modeText, false, true),
					(MapView.viewHalfTilesH << 5) + cursorImage.getHeight());
			Combatant unit;
			// A unit at the focus other than the current member has its name centred above the
			// focus tile.
			if ((unit = MapView.level.getObjectAt(MapView.focusX, MapView.focusY)) != null
					&& (unit != Party.current())) {
				String unitText = unit.getName();

				TextRenderer.draw(unitText, false, true, (byte) 1, cameraGraphics,
						(MapView.viewHalfTilesW << 5)
								- (TextRenderer.width(unitText, false, true) >> 1),
						(MapView.viewHalfTilesH << 5) - TextRenderer.height(false, true));
			}
			break;
		}
		case 7: {
			cursorImage = MapView.getImage(GameThread.TARGET_ICON);
			int textX = MapView.viewHalfTilesW << 5;
			int textY = (MapView.viewHalfTilesH << 5) + cursorImage.getHeight();
			// Mode 7 prints "--" under the cursor only when the focus is out of sight.
			if (!Unit.inSight(heroX, heroY, MapView.focusX,
					MapView.focusY)) {
				TextRenderer.draw("--", false, true, (byte) 1, cameraGraphics, textX,
						textY);
			}
			Combatant unit;
			if ((unit = MapView.level.getObjectAt(MapView.focusX, MapView.focusY)) != null
					&& (unit != Party.current())) {
				String unitText = unit.getName();

				TextRenderer.draw(unitText, false, true, (byte) 1, cameraGraphics,
						(MapView.viewHalfTilesW << 5)
								- (TextRenderer.width(unitText, false, true) >> 1),
						(MapView.viewHalfTilesH << 5) - TextRenderer.height(false, true));
			}
			break;
		}
		case 8: {
			// Spell bar: one 11-pixel icon per recent spell, 14 pixels apart from the screen
			// centre and flagged with needsMp when the caster's mp is below the spell's cost, then
			// two fixed icons -2 and -1. selectedSlot counts across both groups: with 3 spells,
			// slot 3 is icon -2 and slot 4 is icon -1.
			CreatureData caster = (CreatureData) GameThread.casterRecord.unit;
			byte[] spellEffects = caster.recentSpells;
			int drawX = MapView.viewHalfTilesW << 5;
			int drawY = (MapView.viewHalfTilesH << 5) - 11 - 3;
			byte spellCount = caster.recentSpellCount;
			for (int spell = 0; spell < spellCount; spell++) {
				byte spellEffect = spellEffects[spell];
				boolean needsMp = false;
				if (caster.mp < SpriteData.spellInfo(spellEffect, (byte) 0)) {
					needsMp = true;
				}
				SpriteData.drawIcon(cameraGraphics, spellEffect, drawX, drawY,
						needsMp);
				// The selection frame is a white ring with a black ring just outside it.
				if (spell == MapView.selectedSlot) {
					cameraGraphics.setColor(16777215);
					cameraGraphics.drawRect(drawX - 1, drawY - 1, 12, 12);
					cameraGraphics.setColor(0);
					cameraGraphics.drawRect(drawX - 2, drawY - 2, 14, 14);
				}
				drawX += 14;
			}
			for (byte spell = -2; spell < 0; spell++) {
				SpriteData.drawIcon(cameraGraphics, spell, drawX, drawY, false);
				if (spellCount + (spell + 2) == MapView.selectedSlot) {
					cameraGraphics.setColor(16777215);
					cameraGraphics.drawRect(drawX - 1, drawY - 1, 12, 12);
					cameraGraphics.setColor(0);
					cameraGraphics.drawRect(drawX - 2, drawY - 2, 14, 14);
				}
				drawX += 14;
			}
			break;
		}
		default:
			break;
		}
		if (cursorImage != null) {
			// The centre marker is hidden only in modes 6 and 7 while a target is selected.
			if (GameThread.gameMode != 6 && GameThread.gameMode != 7
					|| GameThread.selectedIndex == -1) {
				cameraGraphics
						.drawImage(MapView.centerMarkerImage,
								MapView.viewHalfTilesW << 5,
								MapView.viewHalfTilesH << 5, Graphics.TOP | Graphics.LEFT);
			}
			cameraGraphics.drawImage(cursorImage, (MapView.viewHalfTilesW << 5)
					+ (32 - cursorImage.getWidth() >> 1),
					(MapView.viewHalfTilesH << 5)
							+ (32 - cursorImage.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
		}
		Image menuIcon = null;
		// gamePhase 1 and 2 show an icon at the top centre; precedence makes its x (width -
		// iconWidth) >> 1.
		switch (GameThread.gamePhase) {
		case 1:
			menuIcon = MapView.getImage(GameThread.HELP_ICON);
			break;
		case 2:
			menuIcon = MapView.getImage(GameThread.COMBAT_ICON);
			break;
		default:
			break;
		}
		if (menuIcon != null) {
			graphics.drawImage(menuIcon, MapView.canvas.getWidth()
					- menuIcon.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
		}
		// Mode 2 shows its two help lines in place of the soft keys.
		if (GameThread.gameMode == 2) {
			TextRenderer.draw("- Look around -", false, true, (byte) 1, graphics,
					MapView.lookTextX, 2);

			TextRenderer.draw("0-wait, fire-exit", false, true, (byte) 1, graphics,
					MapView.waitTextX, MapView.helpTextY);
		} else {
			if (GameThread.partyMode == 1) {
				MapView.drawSoftKeys((byte) 2, (byte) 0);
			} else {
				MapView.drawSoftKeys((byte) 0, (byte) 0);
			}
			MapView.drawSoftKeys((byte) 8, (byte) 1);
		}
		byte slotCount = Party.countSlots();
		Image heartIcon = MapView.getImage(GameThread.DEATH_ICON);
		byte barOffset = 1;
		// Each slot is 12 pixels wide: an 8×11 icon, a 1-pixel HP bar and a 2-pixel MP bar, both
		// growing up from y 11 by hpBarWidth and mpBarWidth pixels.
		for (byte slot = 0; slot < slotCount; slot++) {
			graphics.drawRegion(heartIcon, 0, 0, 8, 11, Sprite.TRANS_NONE, barOffset, 1, Graphics.TOP | Graphics.LEFT);
			Combatant unit = Party.slot(slot);
			graphics.setColor(unit.hpBarColor);
			int barTop = 11 - unit.hpBarWidth;
			graphics.fillRect(barOffset + 8, barTop, 1, unit.hpBarWidth);
			if (unit.mpBarWidth > 0) {
				graphics.setColor(255);
				int manaTop = 11 - unit.mpBarWidth;
				graphics.fillRect(barOffset + 8 + 1, manaTop, 2, unit.mpBarWidth);
			}
			// In gamePhase 2, each slot's HP number is printed below it.
			if (GameThread.gamePhase == 2) {
				StringBuffer hpText = new StringBuffer();
				TextRenderer.draw(hpText.append(unit.hp).toString(),
						false, true, (byte) 1, graphics, barOffset, 14);
			}
			barOffset += 12;
		}
		graphics.setColor(16711680);
		// The red frame spans all slots in party mode 0 and only the current slot otherwise; 3
		// slots, for example, give width 3*12-3+2 = 35.
		if (GameThread.partyMode == 0) {
			graphics.drawRect(0, 0, (slotCount * 12) - 3 + 2, 13);
		} else {
			graphics.drawRect(Party.currentSlot * 12, 0, 12, 13);
		}
		byte viewRange;
		// The circle's radius is the party's best detection in mode 0 and the current member's
		// detection otherwise.
		if (GameThread.partyMode == 0) {
			viewRange = Party.maxDetection();
		} else {
			viewRange = Party.current().detection;
		}
		// Range map in the top-right 64-pixel square, one pixel per tile, centred on the current
		// member at (compassLeft + 32, 32): a white range circle, red 3×3 dots for spotted units,
		// and a white rectangle for the screen's tile area.
		int compassLeft = MapView.canvas.getWidth() - 64 - 1;
		int compassCenterX = compassLeft + 32;
		heroX = Party.current().position.x;
		heroY = Party.current().position.y;
		graphics.setColor(16777215);
		graphics.drawArc(compassLeft + 32 - viewRange, 32 - viewRange,
				viewRange << 1, viewRange << 1, 0, 360);
		graphics.drawLine(compassCenterX, 32, compassCenterX, 32);
		ObjectList targetQueue = Party.spottedUnits;

		graphics.setColor(16711680);
		for (int q = targetQueue.size - 1; q >= 0; q--) {
			UnitRecord target = (UnitRecord) targetQueue.get(q);
			int dotX = target.position.x - heroX;
			graphics.fillRect(compassLeft + 32 + dotX - 1,
					32 + (target.position.y - heroY) - 1, 3, 3);
		}
		int viewDx = MapView.focusX - heroX - 1;
		int viewDy = MapView.focusY - heroY - 1;
		int viewBoxX = compassLeft + 32 + viewDx - MapView.viewHalfTilesW;
		int viewBoxY = 32 + viewDy - MapView.viewHalfTilesH;
		graphics.setColor(16777215);
		graphics.drawRect(viewBoxX, viewBoxY, MapView.viewTilesW,
				MapView.viewTilesH);
		// In party mode 1 outside movement, white corner brackets with a black inner edge frame
		// the focus tile, from 5 pixels above its top to its bottom.
		if ((GameThread.partyMode == 1) && (!GameThread.inMovement)) {
			int cornerX = MapView.toScreenX(MapView.focusX);
			int cornerY = MapView.toScreenY(MapView.focusY);
			graphics.setColor(16777215);

			graphics.drawLine(cornerX - 2, cornerY - 5, cornerX - 2 + 4, cornerY - 5);
			graphics.drawLine(cornerX - 2, cornerY - 5, cornerX - 2, cornerY - 5 + 4);
			graphics.drawLine(cornerX - 2, cornerY + 32, cornerX - 2 + 4, cornerY + 32);
			graphics.drawLine(cornerX - 2, cornerY + 32, cornerX - 2, cornerY - 4 + 32);
			graphics.drawLine(cornerX + 32 - 4, cornerY - 5, cornerX + 32 - 4 - 4, cornerY - 5);
			graphics.drawLine(cornerX + 32 - 4, cornerY - 5, cornerX + 32 - 4, cornerY - 5 + 4);
			graphics.drawLine(cornerX + 32 - 4, cornerY + 32, cornerX + 32 - 4 - 4, cornerY
					+ 32);
			graphics.drawLine(cornerX + 32 - 4, cornerY + 32, cornerX + 32 - 4, cornerY - 4
					+ 32);
			graphics.setColor(0);
			graphics.drawLine(1 + cornerX - 2, 1 + cornerY - 5, 1 + cornerX - 2 + 4,
					1 + cornerY - 5);
			graphics.drawLine(1 + cornerX - 2, 1 + cornerY - 5, 1 + cornerX - 2,
					1 + cornerY - 5 + 4);
			graphics.drawLine(cornerX - 2 + 1, cornerY + 32 - 1, cornerX - 2 + 4, cornerY + 32
					- 1);
			graphics.drawLine(cornerX - 2 + 1, cornerY + 32 - 1, cornerX - 2 + 1, cornerY - 4
					+ 32);
			graphics.drawLine(cornerX + 32 - 4 - 2, cornerY - 5 + 1, cornerX + 32 - 4 - 4,
					cornerY - 5 + 1);
			graphics.drawLine(cornerX + 32 - 4 - 1, cornerY - 5 + 1, cornerX + 32 - 4 - 1,
					cornerY - 5 + 4 + 1);
			graphics.drawLine(cornerX + 32 - 4 - 1, cornerY + 32 - 1, cornerX + 32 - 4 - 4
					- 1, cornerY + 32 - 1);
			graphics.drawLine(cornerX + 32 - 4 - 1, cornerY + 32 - 1, cornerX + 32 - 4 - 1,
					cornerY - 4 + 32 - 1);
		}
		// The clip is reset so later drawing is not limited to the region.
		graphics.setClip(0, 0, MapView.canvas.getWidth(), MapView.canvas
				.getHeight());
	}

	/**
	 * Draws one soft-key label in a 32×19 rounded box on the bottom row: left for side 0, right
	 * otherwise. Codes 0 and 1 centre a fixed icon, 2 to 7 draw pieces of the DEATH_ICON sheet,
	 * and 8 writes "Menu"; any other code throws.
	 */
	public static final void drawSoftKeys(byte softKey, byte side)
			throws IOException {
		Graphics graphics = MapView.canvas.getBufferGraphics();
		graphics.setColor(12369084);

		int x = 0;
		int y = MapView.canvas.getHeight() - 19;
		if (side == 0) {
			x = 0;
		} else {
			x = MapView.canvas.getWidth() - 32;
		}
		graphics.fillRoundRect(x, y, 32, 19, 5, 5);
		switch (softKey) {
		case 0:
			graphics.drawImage(MapView.inspectIcon, x
					+ (32 - MapView.inspectIcon.getWidth() >> 1), y
					+ (19 - MapView.inspectIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			return;
		case 1:
			graphics.drawImage(MapView.menuIcon, x
					+ (32 - MapView.menuIcon.getWidth() >> 1), y
					+ (19 - MapView.menuIcon.getHeight() >> 1), Graphics.TOP | Graphics.LEFT);
			return;
		case 2:
			graphics.drawRegion(MapView.getImage(GameThread.DEATH_ICON), 0, 0, 23,
					11, Sprite.TRANS_NONE, x + 4, y + 4, Graphics.TOP | Graphics.LEFT);
			return;
		case 3:
		case 4:
		case 5:
		case 6: {
			int glyphX;
			// Codes 3 to 6 share a leading glyph at sheet x 8 and differ in the second glyph's x:
			// 39, 47, 31 and 55 for codes 3, 4, 5 and 6.
			if (softKey == 5) {
				glyphX = 31;
			} else if (softKey == 4) {
				glyphX = 47;
			} else if (softKey == 6) {
				glyphX = 55;
			} else {
				glyphX = 39;
			}
			graphics.drawRegion(MapView.getImage(GameThread.DEATH_ICON), 8, 0,
					7, 11, Sprite.TRANS_NONE, x + 8, y + 4, Graphics.TOP | Graphics.LEFT);
			graphics.drawRegion(MapView.getImage(GameThread.DEATH_ICON), glyphX, 0,
					8, 11, Sprite.TRANS_NONE, x + 8 + 7, y + 4, Graphics.TOP | Graphics.LEFT);
			return;
		}
		case 7:
			graphics.setColor(0);

			graphics.fillRect(x + 5, y + 5, 2, 9);

			// Code 7 draws a black bar and the shared glyph rotated 180 degrees.
			graphics.drawRegion(MapView.getImage(GameThread.DEATH_ICON), 8, 0,
					7, 11, Sprite.TRANS_ROT180, x + 7, y + 9 - 5 - 1, Graphics.TOP | Graphics.LEFT);
			return;
		case 8:
			TextRenderer.draw("Menu", false, false, (byte) 0, graphics, x
					+ (32 - TextRenderer.width("Menu", false, false) >> 1), y
					+ (19 - TextRenderer.height(false, false) >> 1) + 1);
			return;
		default:
			throw new RuntimeException("Error: " + softKey);
		}
	}

	/**
	 * Draws the active unit at its tile plus the given pixel offset, raised by the sprite's extra
	 * height so its base stays on the tile; a 48-pixel sprite, for example, is drawn 16 pixels
	 * higher. Party mode 0 uses Party.current(); otherwise it draws the unit in currentSlot, and
	 * nothing if that slot is empty.
	 */
	private static final void drawPlayerIcon(int offsetX, int offsetY) {
		if (GameThread.partyMode == 0) {
			Image spriteImage = MapView.getImage(Party.current().getSpriteKey());
			MapView.canvas.getBufferGraphics().drawImage(spriteImage,
					offsetX + MapView.toScreenX(Party.current().position.x),
					offsetY + MapView.toScreenY(Party.current().position.y)
							- (spriteImage.getHeight() - 32), Graphics.TOP | Graphics.LEFT);
			return;
		}
		Combatant unit;
		if ((unit = Party.slot(Party.currentSlot)) != null) {
			Image image = MapView.getImage(unit.getSpriteKey());
			Graphics graphics = MapView.canvas.getBufferGraphics();
			int drawX = offsetX + MapView.toScreenX(unit.position.x);
			graphics.drawImage(image, drawX,
					offsetY + MapView.toScreenY(unit.position.y)
							- (image.getHeight() - 32), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws the units. Pass 0 draws those on covered tiles and pass 1 those on open tiles.
	 * The controlled slot is skipped because drawPlayerIcon draws it, and so are other party
	 * members in status 1.
	 */
	private static final void drawUnits(int startX, int startY, int width,
			int height, byte pass, Graphics destGraphics, int destX, int destY) {
		if (MapView.level == null) {
			return;
		}
		for (int i = startX; i < (startX + width); i++) {
			for (int n = startY; n < (startY + height); n++) {
				if (MapView.level.inBounds(i, n)) {
					// A unit is drawn only on the pass matching its tile: covered tiles on pass 0,
					// open tiles on pass 1.
					boolean onThisPass = false;
					if (MapView.level.isCovered(i, n)) {
						if (pass == 0) {
							onThisPass = true;
						}
					} else if (pass == 1) {
						onThisPass = true;
					}

					boolean drawSprite = true;
					Combatant unit = MapView.level.getObjectAt(i, n);
					Image spriteImage = null;
					int lift = 0;
					if (unit == null) {
						drawSprite = false;
					} else {
						spriteImage = MapView.getImage(unit.getSpriteKey());
						if (unit instanceof CreatureData) {
							CreatureData creature = (CreatureData) unit;
							// Party creatures are matched to slots through the classIndex of their
							// class flag.
							if (CreatureData.classIndex(creature.classFlag) != Party.currentSlot) {
								if (unit.status == 1) {
									drawSprite = false;
								}
							} else {
								drawSprite = false;
							}
							// Only CreatureData sprites are lifted by their extra height; other
							// units draw from the tile top.
							lift = spriteImage.getHeight() - 32;
						}
					}
					if (drawSprite && onThisPass) {
						destGraphics.drawImage(spriteImage, destX + (i - startX << 5),
								destY + (n - startY << 5) - lift, Graphics.TOP | Graphics.LEFT);
						if (unit instanceof Unit && ((Unit) unit).faction == 1) {
							MapView.drawHealthBar(MapView.level.getObjectAt(i, n), destX
									+ (i - startX << 5), destY
									+ (n - startY << 5), destGraphics);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws a 2-pixel-wide vertical HP bar near the tile's right edge, hpBarWidth pixels tall in
	 * hpBarColor, with its bottom on the tile's bottom. The cast gives tileX + 27 when the sum is
	 * not negative.
	 */
	private static final void drawHealthBar(Combatant unit, int tileX,
			int tileY, Graphics graphics) {
		graphics.setColor(unit.hpBarColor);
		int barTop = tileY + 32 - unit.hpBarWidth;
		graphics.fillRect((int) (tileX + 27.2), barTop, 2, unit.hpBarWidth);
	}

	/**
	 * Turns the unit towards the target and shows the result. Vertical difference wins over
	 * horizontal; equal screen positions give 6. margin 1 shrinks the keep-view box by one tile,
	 * so a unit near the edge recentres the view, followed by a 300 ms pause.
	 */
	public static final void animateMelee(int result, int fromX, int fromY,
			int toX, int toY) throws IOException {
		if (MapView.centerOn(fromX, fromY, true, 1)) {
			GameThread.sleep(300L);
		}
		int sourceScreenX = MapView.toScreenX(fromX);
		int sourceScreenY = MapView.toScreenY(fromY);
		int targetScreenX = MapView.toScreenX(toX);
		int targetScreenY = MapView.toScreenY(toY);
		int travelDir;
		if (sourceScreenY - targetScreenY < 0) {
			travelDir = 4;
		} else if (sourceScreenY - targetScreenY > 0) {
			travelDir = 0;
		} else if (sourceScreenX - targetScreenX < 0) {
			travelDir = 2;
		} else {
			travelDir = 6;
		}
		Combatant mover = MapView.level.getObjectAt(fromX, fromY);
		mover.facing = (byte) travelDir;
		// Frame group 3 is shown for the strike and group 0 after the floating text.
		mover.frame = SpriteKey.frameIndexOf(3, travelDir);
		Image moverImage = MapView.getImage(mover.getSpriteKey());
		// Only the attacker's sprite rectangle is repainted, without a visibility pass.
		MapView.redrawRegion(sourceScreenX, sourceScreenY,
				moverImage.getWidth(), moverImage.getHeight(), false);
		// Result kinds 1, 3 and 4 play s2.wav, kind 2 plays s1.wav, and other kinds are silent.
		switch (Weapon.unpack(result, (byte) 1)) {
		case 1:
		case 3:
		case 4:
			MapView.playSound("s2.wav");
			break;
		case 2:
			MapView.playSound("s1.wav");
			break;
		default:
			break;
		}
		MapView.showFloatingText(result, targetScreenX, targetScreenY, false);
		mover.frame = SpriteKey.frameIndexOf(0, travelDir);
		MapView.redrawView(false);
	}

	/**
	 * Shows a combat result as text drifting up and to the right over a tile, in four frames of
	 * 100 ms, each drawn and then erased by redrawing its rectangle from the map. Result field 3
	 * sets the colour (1 gives 2, 2 gives 3, anything else 1), field 1 is the kind and field 2 the
	 * amount. needsConversion treats the coordinates as tiles.
	 */
	public static final void showFloatingText(int result, int baseScreenX,
			int baseScreenY, boolean needsConversion) throws IOException {
		if (needsConversion) {
			baseScreenX = MapView.toScreenX(baseScreenX);
			baseScreenY = MapView.toScreenY(baseScreenY);
		}
		int textColour;
		switch (Weapon.unpack(result, (byte) 3)) {
		case 1:
			textColour = 2;
			break;
		case 2:
			textColour = 3;
			break;
		default:
			textColour = 1;
			break;
		}
		String effectText;
		boolean isNumeric;
		// Kind 1 prints the amount as numeric text, kind 7 prints "AC " and the negated amount,
		// and kinds without a text show nothing.
		if (Weapon.unpack(result, (byte) 1) == 1) {
			effectText = "" + Weapon.unpack(result, (byte) 2);
			isNumeric = true;
		} else {
			switch (Weapon.unpack(result, (byte) 1)) {
			case 2:
				effectText = "Missed";
				break;
			case 3:
				effectText = "Blocked";
				break;
			case 4:
				effectText = "Armour";
				break;
			case 5:
				effectText = "Poison";
				break;
			case 6:
				effectText = "Restistance";
				break;
			case 7:
				textColour = 1;
				effectText = "AC " + (-Weapon.unpack(result, (byte) 2));
				break;
			default:
				effectText = null;
				break;
			}
			isNumeric = false;
		}
		for (int animationFrame = 0; animationFrame < 4 && effectText != null; animationFrame++) {
			int textW = TextRenderer.width(effectText, isNumeric,
					true);

			int textH = TextRenderer.height(isNumeric, true);

			int screenX = baseScreenX + (32 - textW >> 1);
			int screenY = baseScreenY + 8;

			TextRenderer.draw(effectText, isNumeric, true,
					(byte) textColour, MapView.canvas.getBufferGraphics(), screenX, screenY);
			MapView.canvas.repaint(screenX, screenY, textW, textH);
			MapView.canvas.serviceRepaints();

			GameThread.sleep(100L);

			MapView.redrawRegion(screenX, screenY, textW, textH, false);
			// Drift per frame is (+2,-4), then (+3,-3), then (+4,-2); base (100,200) is drawn at
			// (100,200), (102,196), (105,193) and (109,191).
			if (animationFrame == 0) {
				baseScreenX += 2;
				baseScreenY -= 4;
			} else if (animationFrame == 1) {
				baseScreenX += 3;
				baseScreenY -= 3;
			} else if (animationFrame > 1) {
				baseScreenX += 4;
				baseScreenY -= 2;
			}
		}
	}

	/**
	 * Plays one spell flash over screen-pixel coordinates. Effect 7 brightens the whole back
	 * buffer for 200 ms and then redraws the view. Any other type plays the sparkle sound and
	 * drops 14 random 7×7 sparkles in the box, each erased after the next one is drawn.
	 */
	public static final void animateSpell(int boxX, int boxY, int boxW,
			int boxH, byte effectType) throws IOException {
		if (effectType == 7) {
			int[] frameBuffer = MapView
					.newIntBuffer(MapView.canvas.getWidth()
							* MapView.canvas.getHeight());

			MapView.canvas.buffer.getRGB(frameBuffer, 0, MapView.canvas.getWidth(),
					0, 0, MapView.canvas.getWidth(), MapView.canvas.getHeight());
			// Brightens every channel sixteenfold; near-black becomes grey
			for (int i = frameBuffer.length - 1; i >= 0; i--) {
				int color = frameBuffer[i];
				// Example: red 0x08 becomes 128, 0x00 becomes 100, and 0x20 (512) is capped at
				// 255; alpha is dropped and drawRGB ignores it.
				int r = ((color & 16711680) >> 16) << 4;
				if (r > 255) {
					r = 255;
				} else if (r < 10) {
					r = 100;
				}
				int g = ((color & 65280) >> 8) << 4;
				if (g > 255) {
					g = 255;
				} else if (g < 10) {
					g = 100;
				}
				int b = (color & 255) << 4;
				if (b > 255) {
					b = 255;
				} else if (b < 10) {
					b = 100;
				}
				frameBuffer[i] = (b | (g << 8) | (r << 16));
			}
			MapView.canvas.getBufferGraphics().drawRGB(frameBuffer, 0,
					MapView.canvas.getWidth(), 0, 0,
					MapView.canvas.getWidth(), MapView.canvas.getHeight(), false);
			MapView.canvas.repaint();

			GameThread.sleep(200L);
			MapView.redrawView(false);
			return;
		}
		MapView.playSound("s4.mp3");
		// Shifting by 3 moves each 7-pixel sparkle so its middle falls on the rolled point.
		boxX -= 3;
		boxY -= 3;
		Image effectImage = MapView.getImage(GameThread.EFFECT_SPRITES);

		int lastX = -1;
		int lastY = -1;

		for (int animationFrame = 0; animationFrame < 14; animationFrame++) {
			int drawX = boxX + GameThread.rollDice(1, boxW);
			int drawY = boxY + GameThread.rollDice(1, boxH);
			MapView.canvas.getBufferGraphics().drawRegion(effectImage, 32, 20, 7,
					7, Sprite.TRANS_NONE, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			MapView.canvas.repaint();
			MapView.canvas.serviceRepaints();
			GameThread.sleep(30L);
			// The previous sparkle is erased only after the next is on screen; the last one is
			// erased after the loop.
			if ((lastX != -1) && (lastY != -1)) {
				MapView.redrawRegion(lastX, lastY, 7, 7, false);
			}
			lastX = drawX;
			lastY = drawY;
		}
		MapView.redrawRegion(lastX, lastY, 7, 7, false);
	}

	/**
	 * Animates a projectile sprite from one tile centre to another along a Bresenham line,
	 * stopping on every stepScale-th pixel of the major axis. Each stop saves the screen under the
	 * sprite, draws it, waits out a 20 ms frame and puts the saved pixels back. Types 0, 1, 9 and
	 * 10 pick a straight or diagonal sprite turned to the travel direction, 4 and 5 spin through
	 * four rotations, and 2 and 6 are not rotated; other types throw.
	 */
	public static final void drawBeam(byte beamType, int fromX, int fromY,
			int toX, int toY) {
		int sourceScreenX = MapView.toScreenX(fromX);
		int sourceScreenY = MapView.toScreenY(fromY);
		int targetScreenX = MapView.toScreenX(toX);
		int targetScreenY = MapView.toScreenY(toY);
		Graphics graphics = MapView.canvas.getBufferGraphics();
		Image effectImage = MapView.getImage(GameThread.EFFECT_SPRITES);
		int travelTransform = Sprite.TRANS_NONE;
		int shiftX = 0;
		int shiftY = 0;
		int dx = targetScreenX - sourceScreenX;
		// dy is positive when the target is higher on screen.
		int dy = sourceScreenY - targetScreenY;
		int[] spinTransforms = { Sprite.TRANS_NONE, Sprite.TRANS_ROT90,
				Sprite.TRANS_ROT180, Sprite.TRANS_ROT270 };
		int srcX;
		int srcY;
		int effectW;
		int effectH;
		boolean spinning;
		int stepScale;
		switch (beamType) {
		case 0:
		case 1:
		case 9:
		case 10: {
			int absDx = Math.abs(dx);
			int absDy = Math.abs(dy);
			// A direction counts as straight when one axis is more than twice the other. Example:
			// dx 96, dy 32 is rightward (TRANS_NONE); dx 64, dy 64 is oblique, and with both
			// positive no diagonal branch matches, so the diagonal sprite stays unrotated.
			if (absDx > (absDy << 1)) {
				if (dx < 0) {
					travelTransform = Sprite.TRANS_ROT180;
				} else {
					travelTransform = Sprite.TRANS_NONE;
				}
			} else if (absDy > (absDx << 1)) {
				if (dy < 0) {
					travelTransform = Sprite.TRANS_ROT90;
				} else {
					travelTransform = Sprite.TRANS_ROT270;
				}
			} else if ((dx < 0) && (dy > 0)) {
				travelTransform = Sprite.TRANS_ROT270;
			} else if ((dx < 0) && (dy < 0)) {
				travelTransform = Sprite.TRANS_ROT180;
			} else if ((dx > 0) && (dy < 0)) {
				travelTransform = Sprite.TRANS_ROT90;
			}
			spinning = false;
			stepScale = 32;
			// obliqueTravel is exactly the case where neither axis dominated above, and it chooses
			// the diagonal sprite region.
			boolean obliqueTravel = absDx <= (absDy << 1)
					&& absDy <= (absDx << 1);
			switch (beamType) {
			case 0:
			case 1:
				if (obliqueTravel) {
					srcX = 0;
					srcY = 0;
					effectW = 23;
					effectH = 23;
					break;
				}
				srcX = 0;
				srcY = 24;
				effectW = 32;
				effectH = 3;
				break;
			case 9:
				if (obliqueTravel) {
					srcX = 94;
					srcY = 7;
					effectW = 14;
					effectH = 15;
					break;
				}
				srcX = 94;
				srcY = 0;
				effectW = 20;
				effectH = 7;
				break;
			case 10:
				if (obliqueTravel) {
					srcX = 74;
					srcY = 11;
					effectW = 18;
					effectH = 16;
					break;
				}
				srcX = 74;
				srcY = 0;
				effectW = 20;
				effectH = 10;
				break;
			default:
				throw new RuntimeException("Error: " + beamType);
			}
			break;
		}
		case 2:
			srcX = 23;
			srcY = 0;
			effectW = 4;
			effectH = 5;
			spinning = false;
			stepScale = 32;
			break;
		case 4:
			srcX = 27;
			srcY = 0;
			effectW = 12;
			effectH = 12;
			spinning = true;
			stepScale = 24;
			break;
		case 5:
			srcX = 39;
			srcY = 0;
			effectW = 19;
			effectH = 19;
			spinning = true;
			stepScale = 24;
			break;
		case 6:
			srcX = 60;
			srcY = 0;
			effectW = 14;
			effectH = 14;
			spinning = false;
			stepScale = 24;
			break;
		default:
			throw new RuntimeException("Error: " + beamType);
		}
		// All positions are tile centres: the tile's screen corner plus 16.
		short startX = (short) (sourceScreenX + 16);
		byte steps = (byte) stepScale;
		short endY = (short) (targetScreenY + 16);
		short endX = (short) (targetScreenX + 16);
		short currentY = (short) (sourceScreenY + 16);
		short currentX = startX;
		int pixelDistance = Math.max(Math.abs(startX - endX),
				Math.abs(currentY - endY));
		// One stop per steps pixels, plus the start and slack, two shorts each. Example: 96 pixels
		// at step 32 gives (97*2)/32 + 2 = 8 shorts, filled by the start and the stops at 32, 64
		// and 96.
		short[] points = new short[((pixelDistance + 1) << 1) / steps + 2];
		short pointCount = 0;

		// Bresenham line, keeping every steps-th point that lies on screen
		int lineDy = endY - currentY;
		int lineDx = endX - currentX;
		int ystep;
		if (lineDy < 0) {
			lineDy = -lineDy;
			ystep = -1;
		} else {
			ystep = 1;
		}
		int xstep;
		if (lineDx < 0) {
			lineDx = -lineDx;
			xstep = -1;
		} else {
			xstep = 1;
		}
		int lineDy2 = lineDy << 1;
		int lineDx2 = lineDx << 1;
		// The start is kept only when strictly inside the screen; later stops also accept the
		// edges.
		if (currentX > 0 && currentX < MapView.canvas.getWidth() && currentY > 0
				&& currentY < MapView.canvas.getHeight()) {
			points[0] = currentX;
			points[1] = currentY;
			pointCount = 2;
		}
		short step = 1;
		// The line is x-major when the doubled x distance is larger, and the error term decides
		// when the minor axis steps.
		if (lineDx2 > lineDy2) {
			int err = lineDy2 - (lineDx2 >> 1);
			while (currentX != endX) {
				if (err >= 0) {
					currentY += ystep;
					err -= lineDx2;
				}
				currentX += xstep;
				err += lineDy2;
				if (step % steps == 0 && currentX >= 0
						&& currentX <= MapView.canvas.getWidth() && currentY >= 0
						&& currentY <= MapView.canvas.getHeight()) {
					points[pointCount] = currentX;
					points[pointCount + 1] = currentY;
					pointCount += 2;
				}
				step++;
			}
		} else {
			int err = lineDx2 - (lineDy2 >> 1);
			while (currentY != endY) {
				if (err >= 0) {
					currentX += xstep;
					err -= lineDy2;
				}
				currentY += ystep;
				err += lineDx2;
				if (step % steps == 0 && currentX >= 0
						&& currentX <= MapView.canvas.getWidth() && currentY >= 0
						&& currentY <= MapView.canvas.getHeight()) {
					points[pointCount] = currentX;
					points[pointCount + 1] = currentY;
					pointCount += 2;
				}
				step++;
			}
		}
		int drawnFrames = 0;
		// Stops are (x, y) pairs; drawnFrames counts only sprites actually drawn, and it drives
		// the spin.
		for (int p = 0; p < pointCount - 1; p += 2) {
			int transform = spinning ? spinTransforms[drawnFrames & 3] : travelTransform;
			int drawW = effectW;
			int drawH = effectH;
			// Quarter turns swap width and height and move the sprite half its size towards the
			// travel direction; shiftX and shiftY keep their last values for later stops.
			if ((transform == Sprite.TRANS_ROT90) || (transform == Sprite.TRANS_ROT270)) {
				drawW = effectH;
				drawH = effectW;
				if (dx > 0) {
					shiftX = drawW >> 1;
				} else {
					shiftX = -drawW >> 1;
				}
				if (dy > 0) {
					shiftY = drawH >> 1;
				} else {
					shiftY = -drawH >> 1;
				}
			}
			int xPos = points[p] + shiftX;
			int yPos = points[p + 1] + shiftY;
			if ((xPos > 0) && (yPos > 0)) {
				long frameStart = System.currentTimeMillis();
				drawnFrames++;
				// The saved rectangle is clipped to the screen, and nothing is saved when it would
				// be empty.
				int cropX = Math.min(xPos, MapView.canvas.getWidth());
				int cropY = Math.min(yPos, MapView.canvas.getHeight());
				int cropW = Math.min(drawW, MapView.canvas.getWidth() - cropX);
				int cropH = Math.min(drawH, MapView.canvas.getHeight() - cropY);
				Image background = null;
				if ((cropW > 0) && (cropH > 0)) {
					background = MapView.cropImage(MapView.canvas.buffer,
							cropX, cropY, cropW, cropH);
				}
				graphics.drawRegion(effectImage, srcX, srcY,
						effectW, effectH, transform, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				MapView.canvas.repaint(xPos, yPos, drawW, drawH);
				MapView.canvas.serviceRepaints();

				// Sleeps only when more than 10 ms of the 20 ms budget remain.
				long remaining = System.currentTimeMillis() - frameStart - 20L;
				if (remaining < -10L) {
					GameThread.sleep(-remaining);
				}
				if (background != null) {
					graphics.drawImage(background, xPos, yPos, Graphics.TOP | Graphics.LEFT);
				}
				MapView.canvas.repaint(xPos, yPos, drawW, drawH);
			}
		}
		graphics.setClip(0, 0, MapView.canvas.getWidth(),
				MapView.canvas.getHeight());
	}

	/**
	 * Plays the shot sound, flies the beam from shooter tile to target tile, then shows the result
	 * text over the target tile at the current view.
	 */
	public static final void animateRanged(int result, byte beamType,
			int fromX, int fromY, int toX, int toY) throws IOException {
		int screenX = MapView.toScreenX(toX);
		int screenY = MapView.toScreenY(toY);
		MapView.playSound("s3.wav");
		MapView.drawBeam(beamType, fromX, fromY, toX, toY);
		MapView.showFloatingText(result, screenX, screenY, false);
	}

	/**
	 * Aligns the loaded area and focus with the current party member without touching the buffer
	 * or repainting. Afterwards an area-change event for this area takes the same-area path in
	 * showEvents instead of loading the map.
	 */
	public static final void resetCamera() {
		MapView.loadedAreaX = Party.current().position.areaX;
		MapView.loadedAreaY = Party.current().position.areaY;
		MapView.focusX = Party.current().position.x;
		MapView.focusY = Party.current().position.y;
	}

	/**
	 * Shows a modal box with the title and a single message row, then redraws the map over it.
	 */
	public static final void showMessage(String message, String title)
			throws Exception {
		MessageBox.open(MapView.canvas, new Message(title, new String[][] { {
				"", message } }), -1, -1);
		MapView.redrawView(false);
	}

	/**
	 * Maps direction codes 0 to 7 onto a walk-frame row: 0 to row 2, 1 to 3 to row 0, 4 to row 3,
	 * and 5 to 7 to row 1; other codes throw.
	 */
	private static final byte frameRowOf(byte direction) {
		switch (direction) {
		case 0:
			return 2;
		case 1:
		case 2:
		case 3:
			return 0;
		case 4:
			return 3;
		case 5:
		case 6:
		case 7:
			return 1;
		default:
			throw new RuntimeException("Error " + direction);
		}
	}

	/**
	 * Scrolls the view one tile over five frames of about 60 ms, moving the buffer read offsets
	 * against screenDx and screenDy, then repaints the column and row that entered the buffer's
	 * border. Four frames move 6 pixels and the last jumps to the full 32 from the start:
	 * scrollOffX 32 with screenDx -1 reads 38, 44, 50, 56, then 64. updateHeroFrame also steps the
	 * current member through heroWalkFrames and draws it fixed at its tile.
	 */
	public static final void scrollView(int screenDx, int screenDy,
			boolean updateHeroFrame) throws IOException {
		short offsetX = 0;
		short offsetY = 0;
		int dx = -screenDx * 6;
		int dy = -screenDy * 6;
		short startX = MapView.scrollOffX;
		short startY = MapView.scrollOffY;

		// Visibility is computed once for the new focus before the scroll, so every frame shows
		// the destination's fog.
		MapView.computeVisibility();

		byte frameRow = MapView.frameRowOf(GameCanvas.offsetToDirection(-screenDx,
				-screenDy));
		if (updateHeroFrame) {
			Party.current().frame = MapView.heroWalkFrames[frameRow][0];
		}
		for (byte i = 0; i < MapView.heroWalkFrames[frameRow].length; i++) {
			long frameStart = System.currentTimeMillis();
			if (i == MapView.heroWalkFrames[frameRow].length - 1) {
				MapView.scrollOffX = (short) (startX + -(screenDx << 5));
				MapView.scrollOffY = (short) (startY + -(screenDy << 5));
				offsetX = 0;
				offsetY = 0;
			} else {
				MapView.scrollOffX = (short) (MapView.scrollOffX + dx);
				MapView.scrollOffY = (short) (MapView.scrollOffY + dy);

				offsetX = (short) (offsetX + dx);
				offsetY = (short) (offsetY + dy);
			}
			// Offsets wrap into the range from 0 to the buffer size; -6 in a 320-pixel buffer, for
			// example, becomes 314.
			if (MapView.scrollOffX < 0) {
				MapView.scrollOffX = (short) (MapView.scrollOffX + MapView.mapBuffer
						.getWidth());
			}
			if (MapView.scrollOffX > MapView.mapBuffer.getWidth()) {
				MapView.scrollOffX = (short) (MapView.scrollOffX - MapView.mapBuffer
						.getWidth());
			}
			if (MapView.scrollOffY < 0) {
				MapView.scrollOffY = (short) (MapView.scrollOffY + MapView.mapBuffer
						.getHeight());
			}
			if (MapView.scrollOffY > MapView.mapBuffer.getHeight()) {
				MapView.scrollOffY = (short) (MapView.scrollOffY - MapView.mapBuffer
						.getHeight());
			}
			MapView.drawScrolled(0, 0, MapView.canvas.getWidth(),
					MapView.canvas.getHeight(), offsetX, offsetY, updateHeroFrame);
			MapView.canvas.repaint();
			MapView.canvas.serviceRepaints();
			// The next frame is set after this one is shown, so frame 0 appears first.
			if ((updateHeroFrame) && (i + 1 < MapView.heroWalkFrames[frameRow].length)) {
				Party.current().frame = MapView.heroWalkFrames[frameRow][i + 1];
			}
			// Sleeps when more than 5 ms of the 60 ms budget remain, including after the last
			// frame.
			long remaining = System.currentTimeMillis() - frameStart - 60L;
			if (remaining < -5L) {
				GameThread.sleep(-remaining);
			}
		}
		// focusDx is -1 after a step right and 1 after a step left; a zero pair means the buffer
		// is already aligned and nothing is repainted.
		byte focusDx = (byte) (MapView.prevFocusX - MapView.focusX);
		byte focusDy = (byte) (MapView.prevFocusY - MapView.focusY);
		if ((focusDx != 0) || (focusDy != 0)) {
			// Redraw the column and row that scrolled into the wrapped buffer
			Graphics mapGraphics = MapView.mapBuffer.getGraphics();

			int column = 0;
			if (focusDx == -1) {
				column = MapView.focusX - MapView.viewHalfTilesW + MapView.viewTilesW;
			} else if (focusDx == 1) {
				column = MapView.focusX - MapView.viewHalfTilesW - 1;
			}
			if (focusDx != 0) {
				int destY;
				// The column starts one tile above screen row 0, at scrollOffY - 32 wrapped.
				if ((destY = MapView.scrollOffY - 32) < 0) {
					destY += MapView.mapBuffer.getHeight();
				}
				int destX = 0;
				// The tile just past the right screen edge lies at scrollOffX + viewTilesW*32,
				// which equals scrollOffX - 64 modulo the buffer width; with a 320-pixel buffer
				// and scrollOffX 64 it is x 0. A step left exposes the tile at scrollOffX - 32.
				if (focusDx == -1) {
					if ((destX = MapView.scrollOffX - 64) < 0) {
						destX += MapView.mapBuffer.getWidth();
					}
				} else if (focusDx == 1 && (destX = MapView.scrollOffX - 32) < 0) {
					destX += MapView.mapBuffer.getWidth();
				}
				int top = MapView.focusY - MapView.viewHalfTilesH - 1;
				// The column is drawn from its buffer row down to the bottom, and the rest wraps
				// to row 0. Example: with a buffer 8 tiles high and destY 64, 6 tiles go at y 64
				// and 2 at y 0.
				MapView.drawLayer(column, top, 1,
						MapView.mapBuffer.getHeight() - destY >> 5, (byte) 0,
						true, false, mapGraphics, destX, destY);
				if (destY != 0) {
					MapView.drawLayer(column,
							top + (MapView.mapBuffer.getHeight() - destY >> 5), 1,
							MapView.viewTilesH + 2
									- (MapView.mapBuffer.getHeight() - destY >> 5),
							(byte) 0, true, true, mapGraphics, destX, 0);
				}
			}
			int row = 0;
			if (focusDy == 1) {
				row = MapView.focusY - MapView.viewHalfTilesH - 1;
			} else if (focusDy == -1) {
				row = MapView.focusY - MapView.viewHalfTilesH + MapView.viewTilesH;
			}
			if (focusDy != 0) {
				int destX;
				// Rows start one tile left of screen column 0; as with columns, the top border row
				// sits at scrollOffY - 32 and the bottom one at scrollOffY - 64.
				if ((destX = MapView.scrollOffX - 32) < 0) {
					destX += MapView.mapBuffer.getWidth();
				}
				int destY = 0;
				if (focusDy == 1) {
					if ((destY = MapView.scrollOffY - 32) < 0) {
						destY += MapView.mapBuffer.getHeight();
					}
				} else if (focusDy == -1 && (destY = MapView.scrollOffY - 64) < 0) {
					destY += MapView.mapBuffer.getHeight();
				}
				int left = MapView.focusX - MapView.viewHalfTilesW - 1;
				// Rows are split the same way across the buffer's right edge.
				MapView.drawLayer(left, row,
						MapView.mapBuffer.getWidth() - destX >> 5, 1, (byte) 0,
						true, true, mapGraphics, destX, destY);
				if (destX != 0) {
					MapView.drawLayer(left
							+ (MapView.mapBuffer.getWidth() - destX >> 5), row,
							MapView.viewTilesW + 2
									- (MapView.mapBuffer.getWidth() - destX >> 5),
							1, (byte) 0, true, true, mapGraphics, 0, destY);
				}
			}
			// The buffer now matches the focus, so redrawTile addresses tiles relative to it
			// again.
			MapView.prevFocusX = MapView.focusX;
			MapView.prevFocusY = MapView.focusY;
		}
	}

	/**
	 * With border set, a tile strictly inside the view shrunk by margin tiles per side only
	 * redraws. Otherwise the view centres on the tile and the whole buffer is redrawn. Returns
	 * true only when the focus changed.
	 */
	public static final boolean centerOn(int tileX, int tileY, boolean border,
			int margin) throws IOException {
		if ((border)
				&& ((tileX > MapView.focusX - (MapView.viewTilesW >> 1)
						+ margin)
						&& ((tileX < MapView.focusX
								+ (MapView.viewTilesW >> 1) - margin)
								&& ((tileY > MapView.focusY
										- (MapView.viewTilesH >> 1) + margin) && (tileY < MapView.focusY
										+ (MapView.viewTilesH >> 1) - margin))))) {
			MapView.redrawView(false);
			return false;
		}
		// Without border, recentring on the current focus still only redraws and returns false.
		if ((MapView.focusX == tileX) && (MapView.focusY == tileY)) {
			MapView.redrawView(false);
			return false;
		}
		MapView.focusX = (short) tileX;
		MapView.focusY = (short) tileY;
		// recenterView repaints the buffer, and redrawView(true) recomputes visibility for the new
		// focus.
		MapView.recenterView();
		MapView.redrawView(true);
		return true;
	}

	/**
	 * Level 0 empties the whole cache; any other level keeps the first half of the entries, where
	 * findCacheSlot moves frequently hit ones, so 7 entries keep 3. Every call also closes and
	 * drops all five sound players, which playSound recreates on demand.
	 */
	public static final void clearCache(byte level) {
		if (level == 0) {
			for (int i = MapView.cacheKeys.length - 1; i >= 0; i--) {
				MapView.cacheKeys[i] = null;
				MapView.cacheImages[i] = null;
				MapView.cacheHits[i] = 0;
			}
			MapView.cacheCount = 0;
		} else {
			// Drops the less used half of the cache
			int half = MapView.cacheCount >> 1;
			for (int i = half; i < MapView.cacheCount; i++) {
				MapView.cacheKeys[i] = null;
				MapView.cacheImages[i] = null;
				MapView.cacheHits[i] = 0;
			}
			MapView.cacheCount = half;
		}
		if (MapView.sfxPlayerShot != null) {
			MapView.sfxPlayerShot.close();
			MapView.sfxPlayerShot = null;
		}
		if (MapView.sfxPlayerAlert != null) {
			MapView.sfxPlayerAlert.close();
			MapView.sfxPlayerAlert = null;
		}
		if (MapView.sfxPlayerStrike != null) {
			MapView.sfxPlayerStrike.close();
			MapView.sfxPlayerStrike = null;
		}
		if (MapView.sfxPlayerMiss != null) {
			MapView.sfxPlayerMiss.close();
			MapView.sfxPlayerMiss = null;
		}
		if (MapView.mp3PlayerSparkle != null) {
			MapView.mp3PlayerSparkle.close();
			MapView.mp3PlayerSparkle = null;
		}
	}

	/**
	 * Releases the view's images, level, event store, canvas and buffer, and empties the shared
	 * MapLoader tables; init must run again before further drawing.
	 */
	public static final void dispose() {
		MapView.clearCache((byte) 0);
		MapView.centerMarkerImage = null;
		MapView.useIcon = null;
		MapView.inspectIcon = null;
		MapView.menuIcon = null;
		MapView.revealedGrid = null;
		MapView.level = null;
		MapView.mapEvents = null;
		MapView.canvas = null;
		MapView.mapBuffer = null;
		MapLoader.items.clear();
		MapLoader.extraItems.clear();
		MapLoader.elementParts.clear();
		MapLoader.npcs.clear();
		MapLoader.elements.clear();
	}

	/**
	 * Fills revealedGrid for the view plus border. A tile is visible when some considered party
	 * member is at most one tile away in x and y, or is within vision range with no nearby wall
	 * segment crossing the line between the two tile centres. Party mode 0 tests only slot 0,
	 * using the party's best detection; otherwise each slot is tested with its own detection. Dark
	 * maps cap vision at the light radius, and tiles off the map count as visible.
	 */
	private static final void computeVisibility() {
		short mapW = MapView.level.width;
		short mapH = MapView.level.height;
		short heroX = Party.current().position.x;
		short heroY = Party.current().position.y;

		int maxPartySlot;
		if (GameThread.partyMode == 0) {
			maxPartySlot = 0;
		} else {
			maxPartySlot = Party.countSlots() - 1;
		}
		ObjectList nearWalls = new ObjectList();
		// Pixel box spanning the view and the current member; a segment is kept when its x range
		// and its y range both overlap the box.
		int minX = Math.min(MapView.focusX - MapView.viewHalfTilesW, heroX) << 5;
		int minY = Math.min(MapView.focusY - MapView.viewHalfTilesH, heroY) << 5;
		int maxX = Math.max(MapView.revealedGrid.length - 1 + MapView.focusX
				- MapView.viewHalfTilesW, heroX) << 5;
		int maxY = Math.max(MapView.revealedGrid[0].length - 1 + MapView.focusY
				- MapView.viewHalfTilesH, heroY) << 5;

		// Only wall edges near the view can block sight
		ObjectList edges = MapView.level.wallSegments;
		for (int e = edges.size - 1; e >= 0; e--) {
			short[] edge = (short[]) edges.get(e);
			if (((edge[0] >= minX) || (edge[2] >= minX))
					&& ((edge[0] <= maxX) || (edge[2] <= maxX))
					&& ((edge[1] >= minY) || (edge[3] >= minY))
					&& ((edge[1] <= maxY) || (edge[3] <= maxY))) {
				nearWalls.add(edge);
			}
		}
		// The scan runs backwards from the last cell; cell i is tile focusX - viewHalfTilesW - 1 +
		// i, and pixel positions are tile centres, tile * 32 + 16.
		int tileX = MapView.revealedGrid.length - 1 + MapView.focusX
				- MapView.viewHalfTilesW - 1;
		int tilePixelX = (tileX << 5) + 16;
		for (int i = MapView.revealedGrid.length - 1; i >= 0; i--) {
			int tileY = MapView.revealedGrid[i].length - 1 + MapView.focusY
					- MapView.viewHalfTilesH - 1;
			int tilePixelY = (tileY << 5) + 16;
			for (int n = MapView.revealedGrid[i].length - 1; n >= 0; n--) {
				if ((tileX >= 0) && (tileY >= 0) && (tileX < mapW) && (tileY < mapH)) {
					boolean visible = false;
					for (int c = 0; (c <= maxPartySlot) && (!visible); c++) {
						visible = true;
						Combatant member = Party.slot(c);
						short partyX = member.position.x;
						short partyY = member.position.y;
						// Adjacent tiles are always visible to that member; farther tiles need
						// both the range test and the wall test.
						if (Math.abs(partyX - tileX) > 1 || Math.abs(partyY - tileY) > 1) {
							int vision;
							if (GameThread.partyMode == 0) {
								vision = Party.maxDetection();
							} else {
								vision = member.detection;
							}
							if (MapView.level.mapFlags == 1) {
								vision = Math.min(vision, Party.maxLightRadius());
							}
							if (Unit.distance(partyX, partyY, tileX, tileY) <= vision) {
								int unitPixelX = (partyX << 5) + 16;
								int unitPixelY = (partyY << 5) + 16;
								// Both ends are nudged one pixel towards each other
								int unitNudgeX = 0;
								int unitNudgeY = 0;
								int tileNudgeX = 0;
								int tileNudgeY = 0;
								if (unitPixelX < tilePixelX) {
									unitNudgeX = 1;
									tileNudgeX = -1;
								} else if (unitPixelX > tilePixelX) {
									unitNudgeX = -1;
									tileNudgeX = 1;
								}
								if (unitPixelY < tilePixelY) {
									unitNudgeY = 1;
									tileNudgeY = -1;
								} else if (unitPixelY > tilePixelY) {
									unitNudgeY = -1;
									tileNudgeY = 1;
								}
								for (int w = nearWalls.size - 1; w >= 0; w--) {
									short[] wall = (short[]) nearWalls.get(w);
									if (Unit.segmentsCross(unitPixelX + unitNudgeX,
											unitPixelY + unitNudgeY, tilePixelX + tileNudgeX,
											tilePixelY + tileNudgeY, wall[0], wall[1],
											wall[2], wall[3])) {
										// A crossing wall hides the tile from this member only;
										// the next member may still see it.
										visible = false;
									}
								}
							} else {
								visible = false;
							}
						}
					}
					MapView.revealedGrid[i][n] = visible;
				} else {
					MapView.revealedGrid[i][n] = true;
				}
				tileY--;
				tilePixelY -= 32;
			}
			tileX--;
			tilePixelX -= 32;
		}
	}

	/**
	 * Shared canvas; all drawing here goes to its back buffer.
	 */
	public static GameCanvas canvas;

	private static Image centerMarkerImage;

	private static Image useIcon;

	private static Image inspectIcon;

	private static Image menuIcon;

	/**
	 * True where a tile is seen or off the map; false cells are painted black by drawScrolled and
	 * by the walk animation.
	 */
	private static boolean[][] revealedGrid;

	private static int viewHalfTilesW;

	private static int viewHalfTilesH;

	/**
	 * Index into the mode 8 spell bar, counting recent spells first; -1 highlights nothing.
	 */
	public static byte selectedSlot = -1;

	/**
	 * Levels for clearCache: 0 empties the cache, and any non-zero level, such as clearHalf which
	 * the retry loops pass, keeps half.
	 */
	public static byte clearAll = 0;

	public static byte clearHalf = 1;

	/**
	 * Number of used slots in the three cache arrays below, which share indexes and grow together.
	 */
	private static int cacheCount = 0;

	private static SpriteKey[] cacheKeys = new SpriteKey[50];

	private static Image[] cacheImages = new Image[50];

	private static int[] cacheHits = new int[50];

	/**
	 * Sheet col of the sheet held in cachedImageRef; -1 until a sheet has been loaded.
	 */
	private static short lastImageId = -1;

	private static WeakReference cachedImageRef = new WeakReference(null);

	/**
	 * Five walk frames per direction row from frameRowOf, used for units moving in showEvents.
	 */
	private static final byte[][] unitWalkFrames = {
			{ 40, 40, 44, 44, 44 }, { 43, 43, 47, 47, 47 },
			{ 41, 41, 45, 45, 45 }, { 42, 42, 46, 46, 46 } };

	/**
	 * Five frames per direction row for the current member's own scroll; unlike unitWalkFrames,
	 * all five frames in a row differ.
	 */
	private static final byte[][] heroWalkFrames = {
			{ 40, 44, 61, 65, 69 }, { 43, 47, 64, 68, 72 },
			{ 41, 45, 62, 66, 70 }, { 42, 46, 63, 67, 71 } };

	/**
	 * Screen size in tiles, rounded up to include a partial tile.
	 */
	private static short viewTilesW;

	private static short viewTilesH;

	/**
	 * Buffer size in tiles, two more than the view in each axis; mapBuffer is 32 times this in
	 * pixels.
	 */
	private static short bufferTilesW;

	private static short bufferTilesH;

	/**
	 * The loaded map; the drawing methods that check it return early while it is null.
	 */
	public static TileMap level = null;

	/**
	 * Area coordinates of level; showEvents loads a new map when the party's area differs from
	 * them.
	 */
	private static short loadedAreaX = 0;

	private static short loadedAreaY = 0;

	/**
	 * Tile drawn at screen column viewHalfTilesW and row viewHalfTilesH.
	 */
	public static short focusX = 0;

	public static short focusY = 0;

	/**
	 * Saved event lists looked up by area key; showEvents prunes the list of the area being left
	 * and replays the list of the area entered.
	 */
	public static Cache mapEvents;

	/**
	 * Focus the buffer was last laid out for; it differs from focusX only between a focus change
	 * and the following scroll or recentre.
	 */
	private static int prevFocusX;

	private static int prevFocusY;

	/**
	 * Wrapping off-screen image of the lower pass: the screen's top-left pixel reads from
	 * (scrollOffX, scrollOffY), and reads past an edge continue at the opposite edge.
	 */
	private static Image mapBuffer;

	/**
	 * Pixel in mapBuffer shown at screen x 0; it is 32 after recenterView, and scrollView wraps it
	 * back into the range from 0 to the buffer width.
	 */
	private static short scrollOffX;

	private static short scrollOffY;

	/**
	 * Precomputed x positions of the centred mode 2 help lines; helpTextY is the y of the bottom
	 * one.
	 */
	private static short lookTextX;

	private static short waitTextX;

	private static short helpTextY;
}
