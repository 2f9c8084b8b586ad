/*
 * Draws sprite layouts from the frame tables in GameMap and the sprite rectangles in SpriteData
 * onto a Graphics, offset by the shared GameMap.cameraX and cameraY. Each layout point draws one
 * sprite: the clip is set to the sprite's rectangle centred on the point, and the whole source
 * image is placed so that only its sub-rectangle shows through. Sprites with a transform code, and
 * mirrored layouts, go through Nokia DirectGraphics. The other methods load images from one packed
 * resource and test rectangles and points against the same 128-pixel camera view.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All members are static, so the camera position and sprite tables read here are global state
 * shared with GameMap and SpriteData.
 */
public final class SceneRenderer {

	/**
	 * Cache filled by loadImage; a null slot means the image is not loaded yet or its load failed.
	 */
	public static Image[] images;

	// Each layout point is (sprite index, x, y). A sprite entry holds image index,
	// source x, source y, width, height and an optional transform code.
	// When unmirrored is false the layout is drawn mirrored horizontally.
	public static final void drawLayout(Graphics g, int sheet, int anim,
			int frame, int x, int y, boolean unmirrored) {

		DirectGraphics g2;
		int bx = 0;
		int by = 0;
		int clipWidth = 0;
		int clipHeight = 0;
		int transform = 0;
		// Points are stored flat as triples, so a length that is not a multiple of three leaves
		// its last one or two values unused.
		int pointCount = GameMap.frames[sheet][anim][frame].length;
		for (int k = 0; k < pointCount / 3; k++) {
			short imagefile = GameMap.frames[sheet][anim][frame][k * 3];
			int pointX = GameMap.frames[sheet][anim][frame][k * 3 + 1];
			short pointY = GameMap.frames[sheet][anim][frame][k * 3 + 2];
			transform = 0;
			// The DirectGraphics wraps g, so the clip set through g also limits what is drawn
			// through g2.
			g2 = DirectUtils.getDirectGraphics(g);
			if (unmirrored) {
				// Only entries with six values reach the transform switch; shorter ones are drawn
				// with plain Graphics and no rotation.
				if (SpriteData.sprites[imagefile].length != 6) {
					// The clip is the sprite's own size, centred on the point. The image is then
					// shifted back by the source offset so the sub-rectangle lands in the clip.
					// For example, with point x 40, width 20, source x 64, and cameraX and x
					// both 0, the clip starts at 30 and the image at -34.
					g.setClip(x
							+ pointX
							- (SpriteData.sprites[imagefile][3] >> 1)
							- GameMap.cameraX, y + pointY
							- (SpriteData.sprites[imagefile][4] >> 1)
							- GameMap.cameraY,
							SpriteData.sprites[imagefile][3],
							SpriteData.sprites[imagefile][4]);
					g.drawImage(
							SpriteData.images[SpriteData.sprites[imagefile][0]],
							x + pointX
									- (SpriteData.sprites[imagefile][3] >> 1)
									- SpriteData.sprites[imagefile][1]
									- GameMap.cameraX, y + pointY
									- (SpriteData.sprites[imagefile][4] >> 1)
									- SpriteData.sprites[imagefile][2]
									- GameMap.cameraY, 0);

					// Skipping ahead here avoids reading index 5, which this entry does not have.
					continue;
				}

				// bx and by become the position of the sub-rectangle's top-left corner inside the
				// transformed image, so subtracting them from the clip origin puts that corner on
				// it.
				bx = SpriteData.sprites[imagefile][1];
				by = SpriteData.sprites[imagefile][2];
				clipWidth = SpriteData.sprites[imagefile][3];
				clipHeight = SpriteData.sprites[imagefile][4];
				switch (SpriteData.sprites[imagefile][5]) {
				case 1:
					// After a quarter turn the image is H wide and W tall, and the source corner
					// moves to (sy, W - sx - w). With image width 100, sx 10, width 20, sy 5 and
					// height 30, this gives bx 5, by 70 and a 30 by 20 clip.
					bx = SpriteData.sprites[imagefile][2];
					by = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getWidth()
							- SpriteData.sprites[imagefile][1]
							- SpriteData.sprites[imagefile][3];
					clipWidth = SpriteData.sprites[imagefile][4];
					clipHeight = SpriteData.sprites[imagefile][3];
					transform = DirectGraphics.ROTATE_90;
					break;
				case 2:
					// A half turn mirrors both axes, so each offset is measured from the far edge:
					// W - sx - w and H - sy - h.
					bx = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getWidth()
							- SpriteData.sprites[imagefile][1]
							- SpriteData.sprites[imagefile][3];
					by = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getHeight()
							- SpriteData.sprites[imagefile][2]
							- SpriteData.sprites[imagefile][4];
					clipWidth = SpriteData.sprites[imagefile][3];
					clipHeight = SpriteData.sprites[imagefile][4];
					transform = DirectGraphics.ROTATE_180;
					break;
				case 3:
					// The opposite quarter turn swaps the axes the other way: bx comes from the
					// bottom margin H - sy - h and by from sx.
					bx = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getHeight()
							- SpriteData.sprites[imagefile][2]
							- SpriteData.sprites[imagefile][4];
					by = SpriteData.sprites[imagefile][1];
					clipWidth = SpriteData.sprites[imagefile][4];
					clipHeight = SpriteData.sprites[imagefile][3];
					transform = DirectGraphics.ROTATE_270;
					break;
				case 4:
					// Only x is mirrored, so by stays at the source y.
					bx = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getWidth()
							- SpriteData.sprites[imagefile][1]
							- SpriteData.sprites[imagefile][3];
					by = SpriteData.sprites[imagefile][2];
					clipWidth = SpriteData.sprites[imagefile][3];
					clipHeight = SpriteData.sprites[imagefile][4];
					transform = DirectGraphics.FLIP_HORIZONTAL;
					break;
				case 5:
					// Only y is mirrored, so bx stays at the source x.
					bx = SpriteData.sprites[imagefile][1];
					by = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getHeight()
							- SpriteData.sprites[imagefile][2]
							- SpriteData.sprites[imagefile][4];
					clipWidth = SpriteData.sprites[imagefile][3];
					clipHeight = SpriteData.sprites[imagefile][4];
					transform = DirectGraphics.FLIP_VERTICAL;
					break;
				// An unknown code keeps the untransformed offsets and transform 0, so the sprite draws
				// unrotated.
				default:
					System.out.println("erro in drawBuild");
					break;
				}
				// Centring still uses half the untransformed width and height, while the clip size
				// is swapped for the quarter-turn codes.
				g.setClip(x
						+ pointX
						- (SpriteData.sprites[imagefile][3] >> 1)
						- GameMap.cameraX, y + pointY
						- (SpriteData.sprites[imagefile][4] >> 1)
						- GameMap.cameraY, clipWidth, clipHeight);
				g2.drawImage(
						SpriteData.images[SpriteData.sprites[imagefile][0]],
						x
								+ pointX
								- (SpriteData.sprites[imagefile][3] >> 1) - bx
								- GameMap.cameraX, y
								+ pointY
								- (SpriteData.sprites[imagefile][4] >> 1) - by
								- GameMap.cameraY, 0, transform);
				continue;
			}
			// Mirrored drawing subtracts pointX from x and adds a horizontal flip to each
			// code. This turns 180 into a vertical flip, a horizontal flip into no transform, and
			// a vertical flip into both flips.
			if (SpriteData.sprites[imagefile].length == 6) {
				clipWidth = SpriteData.sprites[imagefile][3];
				clipHeight = SpriteData.sprites[imagefile][4];
				bx = SpriteData.sprites[imagefile][1];
				by = SpriteData.sprites[imagefile][2];

				switch (SpriteData.sprites[imagefile][5]) {
				case 1:
					// For the quarter-turn codes pointX is shifted by half the width minus half
					// the height, because the clip below is centred on clipWidth, which here holds
					// the height. With width 20 and height 30, pointX grows by 5.
					pointX = pointX - (SpriteData.sprites[imagefile][3] >> 1)
							+ (SpriteData.sprites[imagefile][4] >> 1);
					bx = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getHeight()
							- SpriteData.sprites[imagefile][2]
							- SpriteData.sprites[imagefile][4];
					by = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getWidth()
							- SpriteData.sprites[imagefile][1]
							- SpriteData.sprites[imagefile][3];
					clipWidth = SpriteData.sprites[imagefile][4];
					clipHeight = SpriteData.sprites[imagefile][3];
					transform = DirectGraphics.FLIP_HORIZONTAL
							| DirectGraphics.ROTATE_90;
					break;
				case 2:
					bx = SpriteData.sprites[imagefile][1];
					by = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getHeight()
							- SpriteData.sprites[imagefile][2]
							- SpriteData.sprites[imagefile][4];
					clipWidth = SpriteData.sprites[imagefile][3];
					clipHeight = SpriteData.sprites[imagefile][4];
					transform = DirectGraphics.FLIP_VERTICAL;
					break;
				case 3:
					pointX = pointX - (SpriteData.sprites[imagefile][3] >> 1)
							+ (SpriteData.sprites[imagefile][4] >> 1);
					bx = SpriteData.sprites[imagefile][2];
					by = SpriteData.sprites[imagefile][1];
					clipWidth = SpriteData.sprites[imagefile][4];
					clipHeight = SpriteData.sprites[imagefile][3];
					transform = DirectGraphics.FLIP_HORIZONTAL
							| DirectGraphics.ROTATE_270;
					break;
				case 4:
					// A horizontal flip applied to a horizontal flip cancels out, so this code
					// keeps the source offsets and takes the plain draw below.
					bx = SpriteData.sprites[imagefile][1];
					by = SpriteData.sprites[imagefile][2];
					clipWidth = SpriteData.sprites[imagefile][3];
					clipHeight = SpriteData.sprites[imagefile][4];
					transform = 0;
					break;
				case 5:
					bx = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getWidth()
							- SpriteData.sprites[imagefile][1]
							- SpriteData.sprites[imagefile][3];
					by = SpriteData.images[SpriteData.sprites[imagefile][0]]
							.getHeight()
							- SpriteData.sprites[imagefile][2]
							- SpriteData.sprites[imagefile][4];

					clipWidth = SpriteData.sprites[imagefile][3];
					clipHeight = SpriteData.sprites[imagefile][4];
					transform = DirectGraphics.FLIP_HORIZONTAL
							| DirectGraphics.FLIP_VERTICAL;
					break;
				default:
					System.out.println("erro in drawBuild");
					break;
				}

				// With transform 0 no DirectGraphics is needed, so this code is drawn through
				// Graphics.
				if (SpriteData.sprites[imagefile][5] == 4) {
					g.setClip(x - pointX
							- (SpriteData.sprites[imagefile][3] >> 1)
							- GameMap.cameraX, y + pointY
							- (SpriteData.sprites[imagefile][4] >> 1)
							- GameMap.cameraY, clipWidth, clipHeight);

					g.drawImage(
							SpriteData.images[SpriteData.sprites[imagefile][0]],
							x - pointX
									- (SpriteData.sprites[imagefile][3] >> 1)
									- bx - GameMap.cameraX, y
									+ pointY
									- (SpriteData.sprites[imagefile][4] >> 1)
									- by - GameMap.cameraY, 0);
					continue;
				}

				// Unlike the other paths, centring here halves clipWidth, which differs from the
				// sprite width only for the quarter-turn codes.
				g.setClip(x - pointX
				- (clipWidth >> 1)
				- GameMap.cameraX, y + pointY
				- (SpriteData.sprites[imagefile][4] >> 1)
				- GameMap.cameraY, clipWidth, clipHeight);
				g2.drawImage(
						SpriteData.images[SpriteData.sprites[imagefile][0]],
						x - pointX
								- (clipWidth >> 1)
								- bx - GameMap.cameraX, y
								+ pointY
								- (SpriteData.sprites[imagefile][4] >> 1)
								- by - GameMap.cameraY, 0, transform);

				continue;
			}

			// Entries without a transform code are mirrored with a horizontal flip alone: x is
			// measured from the image's right edge and y uses the source y unchanged.
			bx = SpriteData.images[SpriteData.sprites[imagefile][0]]
					.getWidth()
					- SpriteData.sprites[imagefile][1]
					- SpriteData.sprites[imagefile][3];
			clipWidth = SpriteData.sprites[imagefile][3];
			clipHeight = SpriteData.sprites[imagefile][4];
			g.setClip(x - pointX
					- (SpriteData.sprites[imagefile][3] >> 1)
					- GameMap.cameraX, y + pointY
					- (SpriteData.sprites[imagefile][4] >> 1)
					- GameMap.cameraY, clipWidth, clipHeight);
			g2.drawImage(SpriteData.images[SpriteData.sprites[imagefile][0]],
					x - pointX - (SpriteData.sprites[imagefile][3] >> 1)
					- bx - GameMap.cameraX, y + pointY
					- (SpriteData.sprites[imagefile][4] >> 1)
					- SpriteData.sprites[imagefile][2] - GameMap.cameraY, 0,
					DirectGraphics.FLIP_HORIZONTAL);
		}
		// Each point narrowed the clip, so after the loop it is reset to the 128 by 128 area at
		// the origin.
		g.setClip(0, 0, 128, 128);
	}

	/**
	 * Loads the image at index once and caches it. names only sets the cache size, so index must
	 * be 0 to 2; a larger index throws before the try is reached. A failed load is printed and
	 * leaves the slot null, so the next call tries again.
	 */
	public static final void loadImage(byte index) {
		String[] names = new String[] { "logo", "back", "xyj" };

		if (images == null) {
			images = new Image[names.length];
		}
		if (images[index] == null) {
			try {
				images[index] = createResourceImage(index);
			} catch (Exception x) {
				System.out.println("loadImage erro ---" + index);
			}

		}

	}

	/**
	 * Reads ranges[num][1] - ranges[num][0] + 1 bytes, starting at ranges[num][0], and decodes
	 * them as an image; for num 1 it skips 90 bytes and reads 117. A read failure is only printed,
	 * and decoding still runs on the partly filled array, so any exception from decoding reaches
	 * the caller.
	 */
	public static final Image createResourceImage(int num) {
		InputStream is = null;
		byte[] bytes = null;
		// Byte ranges of each image inside the packed resource "/1"
		int ranges[][] = { { 0, 90 }, { 90, 206 }, { 206, 943 }, { 943, 2428 },
				{ 2428, 3295 }, { 3295, 3452 }, { 3452, 4891 }, { 4891, 5013 },
				{ 5013, 7182 }, { 7182, 7486 }, { 7486, 8463 }, { 8463, 10205 } };
		is = "/1".getClass().getResourceAsStream("/1");

		bytes = new byte[ranges[num][1] - ranges[num][0] + 1];
		try {
			// The stream is reopened on every call, so each offset in ranges counts from the start
			// of "/1".
			is.skip(ranges[num][0]);
			new DataInputStream(is).readFully(bytes);
			is.close();
		} catch (Exception ioe) {
			System.out.println("this is the error:" + ioe.getMessage());
		}

		return Image.createImage(bytes, 0, bytes.length);
	}

	/**
	 * Rectangles are given as corner and size, and the comparisons are strict, so rectangles that
	 * only share an edge do not intersect: x 0 with w 10 against x2 10 fails on 10 > 10.
	 */
	public static boolean intersects(int x, int y, int w, int h, int x2,
			int y2, int w2, int h2) {
		if (x + w > x2 && x < x2 + w2 && y < y2 + h2 && y + h > y2) {
			return true;
		}
		return false;
	}

	/**
	 * Accepts points up to 128 pixels left of or above the camera and up to 256 to the right of or
	 * below it, a 128 margin around a 128-wide view; all bounds are exclusive.
	 */
	public static final boolean isNearCamera(int x, int y) {

		if (x > GameMap.cameraX - 128 &&
				x < GameMap.cameraX + 256 &&
				y > GameMap.cameraY - 128 &&
				y < GameMap.cameraY + 256) {
			return true;
		}
		return false;
	}

	/**
	 * posX is treated as the enemy's horizontal centre and posY as its bottom edge, and the box is
	 * tested against the 128 by 128 view with inclusive bounds; a dead enemy is never on screen.
	 */
	public static final boolean isOnScreen(Enemy e) {
		if (!e.dead) {
			if (e.posX + (e.width >> 1) >= GameMap.cameraX
					&& e.posX - (e.width >> 1) <= GameMap.cameraX + 128
					&& e.posY >= GameMap.cameraY
					&& e.posY - e.height <= GameMap.cameraY + 128)
				return true;
		}
		return false;

	}
}
