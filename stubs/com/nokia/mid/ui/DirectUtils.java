// Stand-in for the Nokia UI API, which a phone provides: DirectGraphics on MIDP 2's own
// Graphics.drawRegion.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Only getDirectGraphics is given here; Nokia's DirectUtils also has createImage methods.
 */
public final class DirectUtils {

    // MIDP transforms for the mirror bit and 0 to 3 counter-clockwise quarter turns
    private static final int[] PLAIN = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270,
        Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] MIRRORED = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // The image is turned first, then flipped. A vertical flip is a horizontal one
                // after half a turn, so both flips together are half a turn.
                boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
                boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
                int turns = (manipulation & 0x1ff) / 90 + (flipV ? 2 : 0);
                int transform = (flipH != flipV ? MIRRORED : PLAIN)[turns % 4];
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
