/*
 * Static drawing and geometry helpers shared by level objects. It provides strict rectangle
 * overlap, point and box visibility tests against the GameWorld camera, and drawing of a composite
 * sprite frame from the GameWorld.animData and LevelData part tables. It also keeps a lazily
 * filled cache of fixed UI images and draws text wrapped by character width and split into pages.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RenderUtil {
   /**
    * Sized on first loadImage call. An entry stays null until its image loads.
    */
   public static Image[] images;

   /**
    * Edges are strict, so touching rectangles do not overlap. Example: (0,0,10,10) against
    * (10,0,10,10) fails because 0 + 10 > 10 is false.
    */
   public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 + w1 > x2 && x1 < x2 + w2 && y1 < y2 + h2 && y1 + h1 > y2;
   }

   /**
    * Open window reaching 128 before the camera origin and 256 after it on each axis. Example:
    * with cameraX 100, x must lie strictly between -28 and 356.
    */
   public static final boolean isOnScreen(int x, int y) {
      return x > GameWorld.cameraX - 128
            && x < GameWorld.cameraX + 256
            && y > GameWorld.cameraY - 128
            && y < GameWorld.cameraY + 256;
   }

   /**
    * Enemy boxes are centred on x and end at y. The test is inclusive against the square
    * cameraX..cameraX + 128 by cameraY..cameraY + 128, and dead enemies never pass.
    */
   public static final boolean isVisible(Enemy enemy) {
      return !enemy.dead
            && enemy.x + (enemy.width >> 1) >= GameWorld.cameraX
            && enemy.x - (enemy.width >> 1) <= GameWorld.cameraX + 128
            && enemy.y >= GameWorld.cameraY
            && enemy.y - enemy.height <= GameWorld.cameraY + 128;
   }

  public static final void drawBuild(Graphics g, int sheet, int animIndex, int frameIndex, int x, int y, boolean flip) {
      // Each frame is a flat list of (partId, dx, dy) triples. Each part is drawn centred on (x +
      // dx, y + dy) minus the camera offset.
      int partCount = GameWorld.animData[sheet][animIndex][frameIndex].length / 3;

      DirectGraphics dg = DirectUtils.getDirectGraphics(g);

      for (int i = 0; i < partCount; ++i) {
         short partId = GameWorld.animData[sheet][animIndex][frameIndex][i * 3 + 0];
         int dx = GameWorld.animData[sheet][animIndex][frameIndex][i * 3 + 1];
         int dy = GameWorld.animData[sheet][animIndex][frameIndex][i * 3 + 2];

         int drawX;
         int drawY;
         short w;
         short h;

         // With the flag true, offsets are used as stored.
         if (flip) {
            int isSub = 0;
            int transform;
            // A partInfo entry of length two or less references another part: [0] is the base
            // part, whose width and height are at [3] and [4], and [1] is a transform code.
            if (LevelData.partInfo[partId].length <= 2) {
               isSub = 1;
               int spriteIndex = LevelData.partInfo[partId][0];

               w = LevelData.partInfo[spriteIndex][3];
               h = LevelData.partInfo[spriteIndex][4];
            } else {
               w = LevelData.partInfo[partId][3];
               h = LevelData.partInfo[partId][4];
            }
            drawX = x + dx - (w >> 1);
            drawY = y + dy - (h >> 1);
            if (isSub != 0) {
               transform = 0;
               // Codes 1..5 map to DirectGraphics transforms. An unknown code is logged and the
               // part is drawn with transform 0.
               switch (LevelData.partInfo[partId][1]) {
                  case 1:
                     transform = 90;
                     break;
                  case 2:
                     transform = 180;
                     break;
                  case 3:
                     transform = 270;
                     break;
                  case 4:
                     transform = 8192;
                     break;
                  case 5:
                     transform = 16384;
                     break;
                  default:
                     System.out.println("erro in drawBuild");
               }
               dg.drawImage(LevelData.partImages[LevelData.partInfo[partId][0]], drawX - GameWorld.cameraX,
                     drawY - GameWorld.cameraY + 0, 0, transform);
            } else {
               g.drawImage(LevelData.partImages[partId], drawX - GameWorld.cameraX,
                     drawY - GameWorld.cameraY + 0, 0);
            }
         } else {
            // With the flag false, dx is mirrored to x - dx and each part image gets a transform.
            int isSub = 0;
            if (LevelData.partInfo[partId].length <= 2) {
               isSub = 1;
               int spriteIndex = LevelData.partInfo[partId][0];

               // Codes 1 and 3 swap width and height and shift the centre. Example: a 20x10 base
               // with dx 0 and dy 0 gives dx -5, dy 5 and a 10x20 box.
               if (LevelData.partInfo[partId][1] != 1 && LevelData.partInfo[partId][1] != 3) {
                  w = LevelData.partInfo[spriteIndex][3];
                  h = LevelData.partInfo[spriteIndex][4];
               } else {
                  w = LevelData.partInfo[spriteIndex][4];
                  h = LevelData.partInfo[spriteIndex][3];
                  dx = dx - (LevelData.partInfo[spriteIndex][3] >> 1) + (LevelData.partInfo[spriteIndex][4] >> 1);
                  dy = dy - (LevelData.partInfo[spriteIndex][4] >> 1) + (LevelData.partInfo[spriteIndex][3] >> 1);
               }
            } else if (LevelData.partInfo[partId].length == 6 && (LevelData.partInfo[partId][5] == 1 || LevelData.partInfo[partId][5] == 3)) {
               w = LevelData.partInfo[partId][4];
               h = LevelData.partInfo[partId][3];
               dx = dx - (LevelData.partInfo[partId][3] >> 1) + (LevelData.partInfo[partId][4] >> 1);
               dy = dy - (LevelData.partInfo[partId][4] >> 1) + (LevelData.partInfo[partId][3] >> 1);
            } else {
               w = LevelData.partInfo[partId][3];
               h = LevelData.partInfo[partId][4];
            }
            drawX = x - dx - (w >> 1);
            drawY = y + dy - (h >> 1);
            if (isSub != 0) {
               int transform = -1;
               switch (LevelData.partInfo[partId][1]) {
                  case 1:
                     transform = 8282;
                     break;
                  case 2:
                     transform = 16384;
                     break;
                  case 3:
                     transform = 8462;
                     break;
                  case 4:
                     transform = 0;
                     break;
                  case 5:
                     transform = 180;
                     break;
                  default:
                     System.out.println("erro in drawBuild");
               }
               // An unknown code leaves transform at -1, and the base image is drawn without one.
               if (transform == -1) {
                  g.drawImage(LevelData.partImages[LevelData.partInfo[partId][0]], drawX - GameWorld.cameraX,
                        drawY - GameWorld.cameraY + 0, 0);
               } else {
                  dg.drawImage(LevelData.partImages[LevelData.partInfo[partId][0]], drawX - GameWorld.cameraX,
                        drawY - GameWorld.cameraY + 0, 0, transform);
               }
            } else {
               // Plain parts in this branch are always drawn with transform 8192.
               dg.drawImage(LevelData.partImages[partId], drawX - GameWorld.cameraX,
                     drawY - GameWorld.cameraY + 0, 0, 8192);
            }
         }
      }
   }


   /**
    * Loads each named image at most once, from a root path of the name plus ".png". A failed load
    * only logs, so the entry stays null and a later call retries.
    */
   public static final void loadImage(byte index) {
      String[] imageNames = {
         "logo", // 0: LOGO
         "back", // 1: BACK
         "xyj",  // 2: XYJ
         "hd",   // 3: HD
         "kuang",// 4: KUANG
         "cancel",// 5: CANCEL
         "ok"    // 6: OK
      };

      if (images == null) {
         images = new Image[imageNames.length];
      }

      if (images[index] == null) {
         try {
            images[index] = Image.createImage("/" + imageNames[index] + ".png");
         } catch (Exception e) {
            System.out.println("loadImage erro ---" + index);
         }
      }
   }

    /**
     * Draws text one character at a time, 15 pixels per line. Wraps when the next character would
     * pass maxWidth and starts a new page when the next line would pass maxHeight. Only characters
     * on the page numbered lineNum are drawn.
     */
    public static final void drawWrappedText(Graphics g, String text, int x, int y, int maxWidth, int maxHeight, int lineNum) {
        if (GameLevel.levelIndex == 12) {
            g.setColor(0);
        } else {
            g.setColor(16777215);
         }

        int curWidth = 0;
        int curLine = 0;
        int curPage = 0;
        Font font = Font.getFont(0, 0, 8);
        g.setFont(font);

        for (int i = 0; i < text.length(); ++i) {
            int chWidth = font.stringWidth(text.substring(i, i + 1));

        if (curWidth + chWidth > maxWidth) {
            ++curLine;
            curWidth = 0;
            }

        if ((curLine + 1) * 15 > maxHeight) {
            ++curPage;
            curLine = 0;
            curWidth = 0;
            }

        if (curPage == lineNum) {
            g.drawSubstring(text, i, 1, x + curWidth, y + curLine * 15, 0);
            }

         curWidth += chWidth;
        }
    }
}
