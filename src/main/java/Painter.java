import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every draw call is queued in world coordinates with its depth (the last argument) and drawn
 * once a frame by GameCanvas.renderSprites, lowest depth first. Images are loaded by id from
 * "/img/" + id + ".png" and cached; a missing image is a blank placeholder.
 */
public final class Painter {
   static int queueCount;
   static int[] queueOrder = new int[1024];
   // Sort key of each entry: its depth, not its y coordinate.
   static int[] depths = new int[1024];
   /**
    * Per entry: kind (1 rect, 2 arc, 3 image region, 4 text), screen x, y, width, height, anchor,
    * colour, then image id / start angle / outline colour, srcX / arc angle, srcY, and transform /
    * filled / outlined.
    */
   private static int[][] entries = new int[1024][11];
   private static String[] texts = new String[1024];
   private static Hashtable images = new Hashtable();
   private static Hashtable imageNames = new Hashtable();
   // Transforms 0..3: bit 0 mirrors left to right, bit 1 flips top to bottom.
   private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

   // A full queue drops the entry, so a frame that is never drawn cannot make the queue throw.
   private static void queue(int kind, int x, int top, int width, int height, int anchor, int color, int a, int b, int c, int d, String text, int depth) {
      int n = queueCount;
      if(n >= entries.length) {
         return;
      }

      if(kind != 4) {
         // Shapes and regions keep their top-left corner; the anchor applies to their own box.
         x -= offset(anchor, width, Graphics.HCENTER, Graphics.RIGHT);
         top -= offset(anchor, height, Graphics.VCENTER, Graphics.BOTTOM);
      }

      int[] e = entries[n];
      e[0] = kind;
      e[1] = x - TileMap.cameraX;
      e[2] = top - TileMap.cameraY;
      e[3] = width;
      e[4] = height;
      e[5] = anchor;
      e[6] = color;
      e[7] = a;
      e[8] = b;
      e[9] = c;
      e[10] = d;
      texts[n] = text;
      queueOrder[n] = n;
      depths[n] = depth;
      queueCount = n + 1;
   }

   private static int offset(int anchor, int size, int centre, int far) {
      return (anchor & centre) != 0 ? size / 2 : (anchor & far) != 0 ? size : 0;
   }

   static void drawText(int kind, String text, int x, int y, int anchor, int color, int depth) {
      queue(4, x, y, 0, 0, anchor, color, 0, 0, 0, 0, text, depth);
   }

   static void drawText(int kind, String text, int x, int y, int anchor, int outlineColor, int textColor, int depth) {
      queue(4, x, y, 0, 0, anchor, textColor, outlineColor, 0, 0, 1, text, depth);
   }

   static void drawRect(int kind, int x, int y, int w, int h, boolean filled, int anchor, int color, int depth) {
      queue(1, x, y, w, h, anchor, color, 0, 0, 0, filled ? 1 : 0, null, depth);
   }

   static void drawArc(int kind, int x, int y, int w, int h, int startAngle, int arcAngle, boolean filled, int anchor, int color, int depth) {
      queue(2, x, y, w, h, anchor, color, startAngle, arcAngle, 0, filled ? 1 : 0, null, depth);
   }

   static void drawImage(int id, int x, int y, int anchor, int transform, int depth) {
      Image image = getImage(id);
      drawRegion(id, x, y, 0, 0, image.getWidth(), image.getHeight(), anchor, transform, depth);
   }

   static void drawRegion(int id, int x, int y, byte[] rect, int anchor, int transform, int depth) {
      drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
   }

   static void drawRegion(int id, int x, int y, short[] rect, int anchor, int transform, int depth) {
      drawRegion(id, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, depth);
   }

   static void drawRegion(int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform, int depth) {
      queue(3, x, y, w, h, anchor, 0, id, srcX, srcY, transform, null, depth);
   }

   // Draws at once on g, with no camera offset: TileMap uses it for the tiles of its buffer.
   static void drawRegion(Graphics g, int id, int x, int y, int srcX, int srcY, int w, int h, int anchor, int transform) {
      drawClipped(g, getImage(id), x - offset(anchor, w, Graphics.HCENTER, Graphics.RIGHT), y - offset(anchor, h, Graphics.VCENTER, Graphics.BOTTOM), srcX, srcY, w, h, transform);
   }

   /**
    * Like TileMap.drawBufferRegion, the whole image is drawn offset so that the region lands on
    * (x, y) and the clip cuts it out, so a region reaching past a smaller image cannot throw.
    */
   private static void drawClipped(Graphics g, Image image, int x, int y, int srcX, int srcY, int w, int h, int transform) {
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipWidth = g.getClipWidth();
      int clipHeight = g.getClipHeight();
      int width = image.getWidth();
      int height = image.getHeight();
      g.clipRect(x, y, w, h);
      g.drawRegion(image, 0, 0, width, height, TRANSFORMS[transform], x - ((transform & 1) != 0 ? width - srcX - w : srcX), y - ((transform & 2) != 0 ? height - srcY - h : srcY), Graphics.TOP | Graphics.LEFT);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /**
    * Digits are drawn right to left from x, the right edge, with y at their bottom; digit d is
    * the region digitRects[d] of image imageId, and gap pixels separate the digits.
    */
   static void drawNumber(int value, int x, int y, byte[][] digitRects, int imageId, int gap, int depth) {
      // There is no rect for a minus sign, so negative values show as 0.
      int rest = Math.max(value, 0);

      do {
         byte[] rect = digitRects[rest % 10];
         drawRegion(imageId, x, y, rect, Graphics.BOTTOM | Graphics.RIGHT, 0, depth);
         x -= rect[2] + gap;
         rest /= 10;
      } while(rest > 0);

   }

   static void drawQueued(Graphics g, int index) {
      int[] e = entries[index];
      switch(e[0]) {
      case 1:
         g.setColor(e[6]);
         if(e[10] != 0) {
            g.fillRect(e[1], e[2], e[3], e[4]);
         } else {
            g.drawRect(e[1], e[2], e[3], e[4]);
         }
         break;
      case 2:
         g.setColor(e[6]);
         if(e[10] != 0) {
            g.fillArc(e[1], e[2], e[3], e[4], e[7], e[8]);
         } else {
            g.drawArc(e[1], e[2], e[3], e[4], e[7], e[8]);
         }
         break;
      case 3:
         drawClipped(g, getImage(e[7]), e[1], e[2], e[8], e[9], e[3], e[4], e[10]);
         break;
      case 4:
         int anchor = e[5];
         int top = e[2];
         // Text anchored BOTTOM | HCENTER (33) is centred on its point: the callers put that
         // point at the middle of the box or row the text belongs to.
         if(anchor == (Graphics.BOTTOM | Graphics.HCENTER)) {
            top -= g.getFont().getHeight() / 2;
            anchor = Graphics.TOP | Graphics.HCENTER;
         }

         if(e[10] != 0) {
            g.setColor(e[7]);
            g.drawString(texts[index], e[1] - 1, top, anchor);
            g.drawString(texts[index], e[1] + 1, top, anchor);
            g.drawString(texts[index], e[1], top - 1, anchor);
            g.drawString(texts[index], e[1], top + 1, anchor);
         }

         g.setColor(e[6]);
         g.drawString(texts[index], e[1], top, anchor);
      }

   }

   // Never null: an image that cannot be loaded is a blank 16x16 placeholder, cached like the rest.
   static Image getImage(int id) {
      Integer key = new Integer(id);
      Image image = (Image)images.get(key);
      if(image == null) {
         String name = (String)imageNames.get(key);
         if(name == null) {
            name = id + ".png";
         } else if(name.indexOf('.') < 0) {
            name = name + ".png";
         }

         try {
            image = Image.createImage(GameCanvas.getResourceAsStream2(Painter.class, "/img/" + name));
         } catch (Exception e) {
            image = Image.createRGBImage(new int[256], 16, 16, true);
         }

         images.put(key, image);
      }

      return image;
   }

   static void releaseImage(int id) {
      images.remove(new Integer(id));
   }

   // Empties the image cache except the ids in keep.
   static void clearImages(int[] keep) {
      Hashtable kept = new Hashtable();
      for(int i = 0; i < keep.length; ++i) {
         Integer key = new Integer(keep[i]);
         if(images.get(key) != null) {
            kept.put(key, images.get(key));
         }
      }

      images = kept;
   }

   // Sprite sheets share the one image cache.
   static void clearSprites(int[] keep) {
      clearImages(keep);
   }

   // Registers and loads names[i] as image id 300 + i, the ids TileMap draws its tiles with.
   static void loadImages(String[] names, int group) {
      for(int i = 0; i < names.length; ++i) {
         Integer key = new Integer(300 + i);
         imageNames.put(key, names[i]);
         images.remove(key);
         getImage(300 + i);
      }

   }

   static boolean hasFlag(int value, int bit) {
      return (value >> bit & 1) != 0;
   }

   // Measured like BattleScene's own percentages: randomUpTo(100) < percent.
   static boolean chance(int percent) {
      return BattleScene.randomUpTo(100) < percent;
   }

   // A zero-size rectangle is a point; it hits when x2 <= x1 < x2 + w2, and the same for y.
   static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
      return x1 < x2 + w2 && x1 + w1 >= x2 && y1 < y2 + h2 && y1 + h1 >= y2;
   }
}
