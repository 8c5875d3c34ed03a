/*
 * Loads one level's tile grid and settings, keeps a shared camera, and draws the visible map plus
 * per-level placed objects. loadLevel resets state, builds the off-screen buffer, parses the
 * key-value level settings, reads the binary map resource, then picks a hardcoded object table by
 * level id. Camera position, screen size and tile size are static, so every instance and caller
 * share them. scrollCamera eases the camera toward a target and fires a one-shot script callback
 * when it arrives. paint draws tiles through a wrapping buffer that redraws only newly exposed
 * rows and columns, then draws the objects.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
   public static final byte TYPE_EMPTY = 0;
   public static final byte TYPE_SOLID = 1;
   public static final byte TYPE_SPRITE_A = 2;
   public static final byte TYPE_SPRITE_B = 3;
   public static final byte TYPE_SPRITE_C = 4;
   public static final byte TYPE_SPRITE_D = 5;
   public static final byte MODE_ZERO = 0;
   public static final byte MODE_ONE = 1;
   public static final byte MODE_TWO = 2;
   public static final byte MODE_THREE = 3;
   public static final byte MODE_FOUR = 4;
   public static final byte MODE_FIVE = 5;
   public static final byte ITEM_ZERO = 0;
   public static final byte ITEM_ONE = 1;
   public static final byte ITEM_TWO = 2;
   public static final byte ITEM_THREE = 3;
   public static final byte ITEM_FOUR = 4;
   public static final byte ITEM_FIVE = 5;
   public static final byte ITEM_SIX = 6;
   public static final byte ITEM_SEVEN = 7;
   public static final byte ITEM_EIGHT = 8;
   public static final byte ITEM_NINE = 9;
   public static final byte ITEM_TEN = 10;
   public static final byte ITEM_ELEVEN = 11;
   public static final byte ITEM_TWELVE = 12;
   public static final byte ITEM_THIRTEEN = 13;
   public static final byte ITEM_FOURTEEN = 14;
   public static final byte ITEM_FIFTEEN = 15;
   public static final byte ITEM_SIXTEEN = 16;
   public static final byte ITEM_SEVENTEEN = 17;
   public static final byte ITEM_EIGHTEEN = 18;
   public static final byte ITEM_NINETEEN = 19;
   public static final byte ITEM_TWENTY = 20;
   public static final byte ITEM_TWENTYONE = 21;
   public static final byte ITEM_TWENTYTWO = 22;
   public static final byte ITEM_TWENTYTHREE = 23;
   public static final byte ITEM_TWENTYFOUR = 24;
   public static final byte ITEM_TWENTYFIVE = 25;
   public static final byte ITEM_TWENTYSIX = 26;
   public static final byte ITEM_TWENTYSEVEN = 27;
   public static final byte ITEM_TWENTYEIGHT = 28;
   public static final byte SIDE_ZERO = 0;
   public static final byte SIDE_ONE = 1;
   static int screenWidth;
   static int screenHeight;
   static BattleScene game;
   /**
    * Each row is {x, y, kind, sub-index, ...}, and only the first four shorts are read here. Kind
    * picks the drawing in drawObjects, and kind 5 alone is hit-tested in findObjectAt. Null means
    * the level has no objects.
    */
   public static short[][] objects;
   /**
    * [0] is the column count and [1] the row count, each read as an unsigned byte, so at most 255.
    */
   int[] mapSize = new int[2];
   /**
    * World pixel position of the screen's top-left corner, shared by every instance and by the
    * static strip drawer.
    */
   static int cameraX;
   static int cameraY;
   /**
    * One byte per cell in column-major order. Bits 0-5 are the tile index and bits 6-7 the
    * rotation, and bit 6 alone is also read as a flag. While this is null, isWalkable reports
    * every point as walkable.
    */
   byte[] tiles;
   /**
    * Parallel to tileNames: one value per tile read from the map file, indexed by a tile's six-bit
    * index and tested for flag 15 in isWalkable.
    */
   short[] tileIds;
   String[] tileNames;
   byte levelId;
   String name;
   String mapFile;
   String musicName;
   byte[] enemies;
   int enemyLevel;
   short battleBg;
   int openEffect;
   int closeEffect;
   /**
    * Source rectangles {x, y, width, height} of 32 by 32 cells laid four to a row. Object kind 0
    * picks one by its sub-index.
    */
   byte[][] spriteRects = new byte[][] {{(byte)0, (byte)0, (byte)32, (byte)32}, {(byte)32, (byte)0, (byte)32, (byte)32}, {(byte)64, (byte)0, (byte)32, (byte)32}, {(byte)96, (byte)0, (byte)32, (byte)32}, {(byte)0, (byte)32, (byte)32, (byte)32}, {(byte)32, (byte)32, (byte)32, (byte)32}, {(byte)64, (byte)32, (byte)32, (byte)32}};
   /**
    * Entries 0, 1 and 2 serve object kinds 2, 1 and 3 respectively.
    */
   byte[][] objectRects = new byte[][] {{(byte)0, (byte)0, (byte)64, (byte)16}, {(byte)0, (byte)16, (byte)64, (byte)16}, {(byte)64, (byte)0, (byte)32, (byte)16}};
   /**
    * Most pixels the camera moves per axis in one scrollCamera call, and also the distance within
    * which it snaps straight to the target.
    */
   public static byte scrollSpeed = 10;
   /**
    * Set to 16 by createBuffer, then overwritten with the map file's own values in loadMap.
    */
   static byte tileWidth;
   static byte tileHeight;
   /**
    * Screen position where the camera keeps its target: the horizontal centre, and 20 pixels below
    * the vertical centre, as set in loadLevel.
    */
   int offsetX;
   int offsetY;
   /**
    * Static and set outside this class. scrollCamera clears it and fires the callback once the
    * camera is near its target.
    */
   static boolean callbackPending;
   Script callback;
   String callbackPath;
   /**
    * Wrapping off-screen copy of the tiles around the view. bufferDirty forces a full redraw, and
    * the cached bounds record which columns and rows the buffer currently holds.
    */
   Image buffer;
   int bufferWidth;
   int bufferHeight;
   boolean bufferDirty;
   int cachedColStart;
   int cachedRowStart;
   int cachedColEnd;
   int cachedRowEnd;

   /**
    * Drops the tile grid so it can be collected.
    */
   public void releaseTiles() {
      this.tiles = null;
      System.gc();
   }

   /**
    * Each entry is a key and a value separated by a space. Unknown keys are ignored, and a later
    * entry with the same key overwrites an earlier one. The enemy value is a comma-separated
    * number list, such as 3,5,7 giving bytes {3, 5, 7}, and the word null leaves the list null.
    */
   private void parseParams(String[] params) {
      for(int i = 0; i < params.length; ++i) {
         String[] tokens = Script.splitTokens(params[i], " ");
         if(tokens[0].equals("id")) {
            this.levelId = (byte)Script.parseInt(tokens[1]);
         } else if(tokens[0].equals("name")) {
            this.name = tokens[1];
         } else if(tokens[0].equals("dat")) {
            this.mapFile = tokens[1];
         } else if(tokens[0].equals("music")) {
            this.musicName = tokens[1];
         } else if(tokens[0].equals("enemys")) {
            if(!tokens[1].equals("null")) {
               tokens = Script.splitTokens(tokens[1], ",");
               this.enemies = new byte[tokens.length];

               for(int j = 0; j < this.enemies.length; ++j) {
                  this.enemies[j] = (byte)Script.parseInt(tokens[j]);
               }
            } else {
               this.enemies = null;
            }
         } else if(tokens[0].equals("battleBg")) {
            this.battleBg = (short)Script.parseInt(tokens[1]);
         } else if(tokens[0].equals("openEffect")) {
            this.openEffect = Script.parseInt(tokens[1]);
         } else if(tokens[0].equals("closeEffect")) {
            this.closeEffect = Script.parseInt(tokens[1]);
         } else if(tokens[0].equals("enemyLevel")) {
            this.enemyLevel = Script.parseInt(tokens[1]);
         }
      }

   }

   /**
    * Screen size, camera and scene are stored statically, so constructing another instance changes
    * them for all instances.
    */
   public TileMap(BattleScene scene, int width, int height) {
      screenWidth = width;
      screenHeight = height;
      setCameraOrigin(0, 0);
      game = scene;
   }

   public static void setCameraOrigin(int x, int y) {
      cameraX = x;
      cameraY = y;
   }

   /**
    * Kind 0 passes a fixed 30 as the last argument. Kinds 1 to 4 pass 30 plus y plus 32, and kind
    * 5 passes 30 plus y, so that value grows with the object's y. Kinds outside 0 to 5 draw
    * nothing. Kind 5 draws image 38 twice, 11 pixels left of x and 48 pixels right of it, the
    * second copy with the other transform value.
    */
   public void drawObjects() {
      if(objects == null) {
         return;
      }

      for(int i = 0; i < objects.length; ++i) {
         switch(objects[i][2]) {
         case 0:
            Painter.drawRegion(52, objects[i][0], objects[i][1], this.spriteRects[objects[i][3]], 36, 0, 30);
            break;
         case 1:
            Painter.drawRegion(131, objects[i][0], objects[i][1], this.objectRects[1], 36, 0, 30 + objects[i][1] + 32);
            break;
         case 2:
            Painter.drawRegion(131, objects[i][0], objects[i][1], this.objectRects[0], 36, 0, 30 + objects[i][1] + 32);
            break;
         case 3:
            Painter.drawRegion(131, objects[i][0], objects[i][1], this.objectRects[2], 36, 0, 30 + objects[i][1] + 32);
            break;
         case 4:
            Painter.drawImage(130, objects[i][0] + 6, objects[i][1], 36, 0, 30 + objects[i][1] + 32);
            break;
         case 5:
            Painter.drawImage(38, objects[i][0] - 11, objects[i][1], 36, 0, 30 + objects[i][1]);
            Painter.drawImage(38, objects[i][0] + 48, objects[i][1], 36, 1, 30 + objects[i][1]);
         }
      }

   }

   /**
    * The order matters. createBuffer sets the tile size to 16 and marks the buffer dirty before
    * loadMap reads the real size. parseParams must run before loadMap because it supplies mapFile.
    * Level ids without a case keep objects null. With a 176 by 208 screen, the offsets become 88
    * and 124.
    */
   public void loadLevel() {
      this.releaseTiles();
      this.createBuffer();
      objects = null;
      this.offsetX = screenWidth / 2;
      this.offsetY = screenHeight / 2 + 20;
      this.enemies = null;
      this.parseParams(Cheats.levelParams);
      this.loadMap("/map/" + this.mapFile);
      Painter.loadImages(this.tileNames, 1);
      switch(this.levelId) {
      case 0:
         objects = new short[][]{{208, 160, 5, 0, 0, 0, 0}, {448, 192, 2, 0, 0, 0, 0}, {192, 352, 2, 0, 0, 0, 0}, {272, 480, 2, 0, 0, 0, 0}, {512, 112, 1, 0, 0, 0, 0}, {64, 320, 1, 0, 0, 0, 0}, {160, 544, 1, 0, 0, 0, 0}, {464, 544, 1, 0, 0, 0, 0}, {560, 512, 1, 0, 0, 0, 0}, {608, 176, 3, 0, 0, 0, 0}, {64, 400, 3, 0, 0, 0, 0}, {160, 464, 3, 0, 0, 0, 0}, {304, 560, 3, 0, 0, 0, 0}, {464, 464, 3, 0, 0, 0, 0}, {592, 400, 3, 0, 0, 0, 0}};
         break;
      case 2:
         objects = new short[][]{{368, 256, 2, 0, 0, 0, 0}, {144, 400, 2, 0, 0, 0, 0}};
         break;
      case 13:
         objects = new short[][]{{0, 272, 0, 2, 0, 0, 0}, {48, 544, 0, 2, 0, 0, 0}, {560, 64, 0, 3, 0, 0, 0}, {336, 416, 0, 0, 0, 0, 0}};
         break;
      case 14:
         objects = new short[][]{{96, 160, 5, 0, 0, 0, 0}, {192, 352, 2, 0, 0, 0, 0}, {64, 464, 2, 0, 0, 0, 0}, {448, 304, 2, 0, 0, 0, 0}, {368, 128, 1, 0, 0, 0, 0}, {288, 352, 1, 0, 0, 0, 0}, {192, 464, 1, 0, 0, 0, 0}, {368, 464, 1, 0, 0, 0, 0}};
         break;
      case 17:
         objects = new short[][]{{432, 48, 2, 0, 0, 0, 0}, {224, 368, 2, 0, 0, 0, 0}, {144, 48, 1, 0, 0, 0, 0}, {432, 272, 1, 0, 0, 0, 0}, {304, 112, 3, 0, 0, 0, 0}, {80, 304, 3, 0, 0, 0, 0}, {464, 384, 3, 0, 0, 0, 0}};
         break;
      case 18:
         objects = new short[][]{{272, 128, 0, 0, 0, 0, 0}, {576, 832, 0, 0, 0, 0, 0}, {688, 80, 0, 2, 0, 0, 0}, {608, 240, 0, 1, 0, 0, 0}, {96, 560, 0, 5, 0, 0, 0}, {64, 544, 0, 6, 0, 0, 0}, {64, 576, 0, 6, 0, 0, 0}, {416, 624, 0, 4, 0, 0, 0}, {192, 704, 0, 4, 0, 0, 0}};
         break;
      case 20:
         objects = new short[][]{{416, 160, 2, 0, 0, 0, 0}, {416, 272, 1, 0, 0, 0, 0}, {464, 352, 1, 0, 0, 0, 0}, {144, 384, 1, 0, 0, 0, 0}, {80, 128, 5, 0, 0, 0, 0}, {464, 64, 3, 0, 0, 0, 0}, {48, 368, 3, 0, 0, 0, 0}};
         break;
      case 21:
      case 22:
      case 23:
         objects = new short[][]{{80, 176, 4, 0, 0, 0, 0}, {224, 64, 4, 0, 0, 0, 0}, {384, 192, 4, 0, 0, 0, 0}};
         break;
      case 25:
         objects = new short[][]{{16, 144, 0, 5, 0, 0, 0}, {656, 384, 0, 0, 0, 0, 0}, {16, 624, 0, 5, 0, 0, 0}, {224, 144, 0, 0, 0, 0, 0}, {672, 720, 0, 5, 0, 0, 0}, {528, 64, 0, 4, 0, 0, 0}};
         break;
      case 26:
         objects = new short[][]{{64, 128, 4, 0, 0, 0, 0}, {64, 208, 4, 0, 0, 0, 0}, {64, 288, 4, 0, 0, 0, 0}, {64, 384, 4, 0, 0, 0, 0}, {208, 128, 4, 0, 0, 0, 0}, {208, 208, 4, 0, 0, 0, 0}, {208, 288, 4, 0, 0, 0, 0}, {208, 384, 4, 0, 0, 0, 0}, {352, 208, 4, 0, 0, 0, 0}, {352, 288, 4, 0, 0, 0, 0}, {352, 384, 4, 0, 0, 0, 0}, {528, 352, 4, 0, 0, 0, 0}, {528, 464, 4, 0, 0, 0, 0}};
         break;
      case 37:
         objects = new short[][]{{256, 112, 5, 0, 0, 0, 0}, {144, 384, 2, 0, 0, 0, 0}, {336, 384, 2, 0, 0, 0, 0}, {448, 384, 2, 0, 0, 0, 0}, {416, 160, 2, 0, 0, 0, 0}, {80, 144, 1, 0, 0, 0, 0}, {32, 384, 1, 0, 0, 0, 0}, {416, 80, 1, 0, 0, 0, 0}, {416, 272, 1, 0, 0, 0, 0}};
      }

   }

   /**
    * Fills a screen-sized black rectangle starting at the camera position rather than at 0, 0.
    */
   public void clearScreen(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
   }

   /**
    * Tiles go first so the objects are drawn over them.
    */
   public void paint(Graphics graphics) {
      this.drawTileMap(graphics, cameraX, cameraY);
      this.drawSprites();
   }

   public void drawSprites() {
      this.drawObjects();
   }

   /**
    * Returns the camera x that puts x at offsetX, kept between 0 and map width minus screen width.
    * With a 640-pixel-wide map, a 176-pixel screen and offset 88, x 600 gives 512, which is capped
    * to 464. The minimum is applied last, so a map narrower than the screen yields a negative
    * value.
    */
   public int clampCameraX(int x) {
      return (short)Math.min((short)Math.max((short)(x - this.offsetX), 0), this.mapSize[0] * tileWidth - screenWidth);
   }

   /**
    * Same rule as clampCameraX on the vertical axis, using offsetY and the map height.
    */
   public int clampCameraY(int y) {
      return (short)Math.min((short)Math.max((short)(y - this.offsetY), 0), this.mapSize[1] * tileHeight - screenHeight);
   }

   /**
    * Each axis steps by scrollSpeed toward the target minus the offset, or snaps to it when within
    * scrollSpeed, and is then clamped to the map. For target x 300, camera 100 and offset 88, the
    * gap is 112, so the camera moves to 110. At camera 210 the gap is 2, and it snaps to 212.
    */
   public void scrollCamera(int targetX, int targetY) {
      if(Math.abs(targetX - cameraX - this.offsetX) > scrollSpeed) {
         if(targetX - cameraX - this.offsetX >= scrollSpeed) {
            cameraX += scrollSpeed;
         } else {
            cameraX -= scrollSpeed;
         }
      } else {
         cameraX = (short)(targetX - this.offsetX);
      }

      cameraX = (short)Math.max(cameraX, 0);
      cameraX = (short)Math.min(cameraX, this.mapSize[0] * tileWidth - screenWidth);
      if(Math.abs(targetY - cameraY - this.offsetY) > scrollSpeed) {
         if(targetY - cameraY - this.offsetY >= scrollSpeed) {
            cameraY += scrollSpeed;
         } else {
            cameraY -= scrollSpeed;
         }
      } else {
         cameraY = (short)(targetY - this.offsetY);
      }

      cameraY = (short)Math.max(cameraY, 0);
      cameraY = (short)Math.min(cameraY, this.mapSize[1] * tileHeight - screenHeight);
      // Checking after clamping lets the callback fire even when the target sits near a map edge
      // the camera cannot centre on.
      if(callbackPending && this.isNearTarget(targetX, targetY)) {
         callbackPending = false;
         this.fireCallback();
      }

   }

   /**
    * Applies the same clamp as clampCameraX and clampCameraY, so a target the camera can never
    * centre on still counts as reached. Both axes must be under 6 pixels away.
    */
   public boolean isNearTarget(int targetX, int targetY) {
      int tolerance = 6;
      short clampedX = (short)Math.min((short)Math.max((short)(targetX - this.offsetX), 0), this.mapSize[0] * tileWidth - screenWidth);
      short clampedY = (short)Math.min((short)Math.max((short)(targetY - this.offsetY), 0), this.mapSize[1] * tileHeight - screenHeight);
      return Math.abs(cameraX - clampedX) < tolerance && Math.abs(cameraY - clampedY) < tolerance;
   }

   public void setCallback(Script script, String path) {
      this.callback = script;
      this.callbackPath = path;
   }

   /**
    * Clears the script and path after jumping, so a second call does nothing until setCallback is
    * used again.
    */
   public void fireCallback() {
      if(this.callback != null) {
         this.callback.jumpTo(this.callbackPath);
         this.callback = null;
         this.callbackPath = null;
      }

   }

   /**
    * A point outside the map is never walkable. Inside, the answer is flag 15 of the tileIds entry
    * picked by the tile's six-bit index, checked through Painter.hasFlag.
    */
   public boolean isWalkable(int x, int y) {
      if(this.tiles == null) {
         return true;
      } else if(this.getTileAt(x, y) == -1) {
         return false;
      } else if(Painter.hasFlag(this.tileIds[getTileIndex(this.getTileAt(x, y))], 15)) {
         return true;
      } else {
         return false;
      }
   }

   // Tiles are stored column by column; returns -1 outside the map.
   private byte getTileAt(int x, int y) {
      // For a map with 20 rows and 16-pixel tiles, point (40, 70) is column 2, row 4, index 44.
      // The separate x and y checks are needed because division rounds toward zero, so x -5 still
      // gives column 0. Without them, a y past the last row would also land in the next column.
      int index = x / tileWidth * this.mapSize[1] + y / tileHeight;
      if(index >= 0 && index < this.tiles.length && y < this.mapSize[1] * tileHeight && x < this.mapSize[0] * tileWidth && x >= 0 && y >= 0) {
         return this.tiles[index];
      }

      return -1;
   }

   /**
    * Bits 6 and 7 of the tile byte. A byte such as -59 (bits 11000101) sign-extends, and the mask
    * still yields rotation 3, while getTileIndex yields 5.
    */
   public static int getTileRotation(int tile) {
      return tile >> 6 & 3;
   }

   /**
    * Shifting left one and right seven leaves bit 6, which is also the low bit of the rotation, as
    * a 0 or 1.
    */
   public static int getTileFlag(int tile) {
      return tile << 1 >> 7 & 1;
   }

   /**
    * Low six bits, so indices run 0 to 63, and an off-map -1 becomes 63.
    */
   public static int getTileIndex(int tile) {
      return tile & 63;
   }

   /**
    * Map sizes are stored as bytes, so -1 becomes 255 and 100 stays 100.
    */
   static int toUnsigned(byte value) {
      int result = value;
      if(value < 0) {
         result = value + 256;
      }

      return result;
   }

   /**
    * Maps the level's battleBg through BattleScene.iconIds and, for values 6 to 9, requests the
    * image with that id, the same ids showEffect draws. Other values request nothing.
    */
   public void preloadEffect() {
      switch(BattleScene.iconIds[this.battleBg]) {
      case 6:
         Painter.getImage(6);
         break;
      case 7:
         Painter.getImage(7);
         break;
      case 8:
         Painter.getImage(8);
         break;
      case 9:
         Painter.getImage(9);
      }

   }

   void showEffectSix() {
      Painter.drawImage(6, 0, 36, 20, 0, 2);
   }

   void showEffectSeven() {
      Painter.drawImage(7, 0, 36, 20, 0, 2);
   }

   void showEffectEight() {
      Painter.drawImage(8, 0, 36, 20, 0, 2);
   }

   void showEffectNine() {
      // When SplashCanvas.isValidB() is true, image 9 is skipped, but showEffect still draws its
      // two rectangles.
      if(SplashCanvas.isValidB()) {
         return;
      }

      Painter.drawImage(9, 0, 36, 20, 0, 2);
   }

   /**
    * Draws the image matching the effect id at y 36, then two filled rectangles: a 36-pixel strip
    * across the top and a full-screen one, passed depth values 450 and 1. Ids other than 6 to 9
    * still get both rectangles.
    */
   public void showEffect(short effect) {
      switch(effect) {
      case 6:
         this.showEffectSix();
         break;
      case 7:
         this.showEffectSeven();
         break;
      case 8:
         this.showEffectEight();
         break;
      case 9:
         this.showEffectNine();
      }

      Painter.drawRect(1, 0, 0, screenWidth, 36, true, 20, 0, 450);
      Painter.drawRect(1, 0, 0, screenWidth, screenHeight, true, 20, 0, 1);
   }

   // Draws a horizontally repeated image scrolled at a fraction of the camera speed.
   public static void drawBackgroundStrip(int imageId, int y, int speed, int depth) {
      int width = Painter.getImage(imageId).getWidth();
      int height = Painter.getImage(imageId).getHeight();
      int count = screenWidth / width + 2;
      // speed is a percentage, so cameraX 500 with speed 50 gives 250. The loop then steps by
      // whole image widths: with width 100 the start becomes 450, the last position at or left of
      // the camera, and the 3 copies for a 176-pixel screen cover 450 to 750.
      int startX = cameraX * speed * 10 / 1000;

      while(cameraX - startX >= width) {
         startX += width;
      }

      for(int i = 0; i < count; ++i) {
         Painter.drawRegion(imageId, startX + i * width, y, 0, 0, width, height, 20, 0, depth);
      }

   }

   /**
    * Only kind 5 objects can be hit. Their box reaches 96 pixels right of x and 48 pixels above y,
    * with every edge excluded, so an object at (208, 160) matches x 209 to 303 and y 113 to 159.
    * Returns the first matching index or -1.
    */
   public int findObjectAt(int x, int y) {
      if(objects == null) {
         return -1;
      } else {
         for(int i = 0; i < objects.length; ++i) {
            switch(objects[i][2]) {
            case 5:
               this.hitWidth = 96;
               this.hitHeight = 48;
            default:
               switch(objects[i][2]) {
               case 5:
                  if(x > objects[i][0] && x < objects[i][0] + this.hitWidth && y < objects[i][1] && y > objects[i][1] - this.hitHeight) {
                     return i;
                  }
               default:
               }
            }
         }

         return -1;
      }
   }

   /**
    * Written by findObjectAt when it meets a kind 5 row, and kept between calls.
    */
   int hitWidth;
   int hitHeight;

   /**
    * Each row is {x, y} or {x, y, count}, decided for all rows by the length of the first, and
    * places count copies side by side from x. Rows must be sorted by x, since the first row
    * starting right of the screen ends the whole call. A row is skipped when its last copy ends
    * left of the camera.
    */
   public void drawImageRow(int imageId, short[][] rows, boolean unused, int depth) {
      short width = (short)Painter.getImage(imageId).getWidth();
      short height = (short)Painter.getImage(imageId).getHeight();

      for(int i = 0; i < rows.length; ++i) {
         byte count;
         if(rows[0].length == 2) {
            count = 1;
         } else {
            count = (byte)rows[i][2];
         }

         if(rows[i][0] > cameraX + screenWidth) {
            return;
         }

         if(rows[i][0] + width * count >= cameraX) {
            for(int j = 0; j < count; ++j) {
               Painter.drawRegion(imageId, rows[i][0] + j * width, rows[i][1], 0, 0, width, height, 36, 0, depth);
            }
         }
      }

   }

   public static int getTileNumber(int tile) {
      return tile & 63;
   }

   /**
    * Off-map points come back as 63 because -1 keeps only its low six bits.
    */
   public int getTileNumberAt(int x, int y) {
      return getTileNumber(this.getTileAt(x, y));
   }

   /**
    * Reads, in order: unsigned byte columns, unsigned byte rows, tile width and height as signed
    * bytes, columns times rows tile bytes, and a short count. It then reads count entries, each a
    * length byte, that many name bytes and a short id. On an IOException the trace is printed and
    * any fields already assigned keep their values. The stream is closed either way.
    */
   public void loadMap(String path) {
      this.tiles = null;
      this.tileIds = null;
      DataInputStream stream = new DataInputStream(GameCanvas.getResourceAsStream2(this.getClass(), path));

      try {
         this.mapSize[0] = toUnsigned(stream.readByte());
         this.mapSize[1] = toUnsigned(stream.readByte());
         tileWidth = stream.readByte();
         tileHeight = stream.readByte();
         this.tiles = new byte[this.mapSize[0] * this.mapSize[1]];
         stream.readFully(this.tiles);
         short count = stream.readShort();
         this.tileNames = new String[count];
         this.tileIds = new short[count];

         for(int i = 0; i < count; ++i) {
            byte[] nameBytes = new byte[stream.readByte()];
            stream.readFully(nameBytes);
            // Uses the platform's default character encoding.
            this.tileNames[i] = new String(nameBytes);
            this.tileIds[i] = stream.readShort();
         }
      } catch (IOException e) {
         e.printStackTrace();
      } finally {
         try {
            stream.close();
         } catch (IOException e) {
         }
      }

   }

   /**
    * Sizes the buffer to the screen rounded down to whole tiles plus two tiles each way. That
    * holds the screen/tile + 2 columns and rows that drawTileMap keeps, so a 176 by 208 screen
    * gives 208 by 240. Marking it dirty makes the next drawTileMap fill it completely.
    */
   void createBuffer() {
      this.buffer = null;
      this.bufferDirty = true;
      tileWidth = 16;
      tileHeight = 16;
      this.bufferWidth = screenWidth - screenWidth % tileWidth + tileWidth * 2;
      this.bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
      this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
   }

   /**
    * Clips to the destination and draws the whole buffer shifted so buffer point (srcX, srcY)
    * lands on (destX, destY), using the TOP|LEFT anchor 20. The clip is then reset to the full
    * screen. Nothing is drawn while SplashCanvas.isValidB() is true.
    */
   void drawBufferRegion(Graphics graphics, int srcX, int srcY, int width, int height, int destX, int destY) {
      if(SplashCanvas.isValidB()) {
         return;
      }

      graphics.setClip(destX, destY, width, height);
      graphics.drawImage(this.buffer, destX - srcX, destY - srcY, 20);
      graphics.setClip(0, 0, screenWidth, screenHeight);
   }

   // The off-screen buffer wraps around; only newly visible rows and columns are redrawn.
   void drawTileMap(Graphics graphics, int viewX, int viewY) {
      Graphics bufferGraphics = this.buffer.getGraphics();
      // colEnd and rowEnd are inclusive and one past the last fully fitting tile, so a partly
      // shown tile at each edge is covered.
      int colStart = viewX / tileWidth;
      int colEnd = colStart + screenWidth / tileWidth + 1;
      int rowStart = viewY / tileHeight;
      int rowEnd = rowStart + screenHeight / tileHeight + 1;
      if(this.bufferDirty) {
         this.bufferDirty = false;
         this.drawTileRegion(bufferGraphics, colStart, rowStart, colEnd, rowEnd);
         this.cachedColStart = colStart;
         this.cachedRowStart = rowStart;
         this.cachedColEnd = colEnd;
         this.cachedRowEnd = rowEnd;
      }

      // Only the columns that entered the view are drawn. Moving right draws from the old end plus
      // one to the new end, and moving left from the new start to the old start minus one. Moving
      // from x 100 to 120 with 16-pixel tiles and a 176 screen shifts columns 6-18 to 7-19, so
      // only column 19 is drawn.
      if(this.cachedColStart != colStart) {
         int fromCol;
         int toCol;
         if(this.cachedColStart < colStart) {
            fromCol = this.cachedColEnd + 1;
            toCol = colEnd;
         } else {
            fromCol = colStart;
            toCol = this.cachedColStart - 1;
         }

         this.drawTileRegion(bufferGraphics, fromCol, rowStart, toCol, rowEnd);
         this.cachedColStart = colStart;
         this.cachedColEnd = colEnd;
      }

      // Rows are filled across the already updated column range, so this step must run after the
      // column step.
      if(this.cachedRowStart != rowStart) {
         int fromRow;
         int toRow;
         if(this.cachedRowStart < rowStart) {
            fromRow = this.cachedRowEnd + 1;
            toRow = rowEnd;
         } else {
            fromRow = rowStart;
            toRow = this.cachedRowStart - 1;
         }

         this.drawTileRegion(bufferGraphics, colStart, fromRow, colEnd, toRow);
         this.cachedRowStart = rowStart;
         this.cachedRowEnd = rowEnd;
      }

      // These are the screen edges mapped into the buffer. When right is not greater than left,
      // the view wraps past the buffer's right edge and is split. With buffer width 208 and viewX
      // 100, left is 100 and right 68, so buffer x 100 to 208 goes to screen x 0 and buffer x 0 to
      // 68 goes to screen x 108.
      int left = viewX % this.bufferWidth;
      int top = viewY % this.bufferHeight;
      int right = (viewX + screenWidth) % this.bufferWidth;
      int bottom = (viewY + screenHeight) % this.bufferHeight;
      if(right > left) {
         if(bottom > top) {
            this.drawBufferRegion(graphics, left, top, screenWidth, screenHeight, 0, 0);
         } else {
            this.drawBufferRegion(graphics, left, top, screenWidth, screenHeight - bottom, 0, 0);
            this.drawBufferRegion(graphics, left, 0, screenWidth, bottom, 0, screenHeight - bottom);
         }
      } else if(bottom > top) {
         this.drawBufferRegion(graphics, left, top, screenWidth - right, screenHeight, 0, 0);
         this.drawBufferRegion(graphics, 0, top, right, screenHeight, screenWidth - right, 0);
      } else {
         // Both axes wrap, so the view is assembled from the four corners of the buffer.
         this.drawBufferRegion(graphics, left, top, screenWidth - right, screenHeight - bottom, 0, 0);
         this.drawBufferRegion(graphics, left, 0, screenWidth - right, bottom, 0, screenHeight - bottom);
         this.drawBufferRegion(graphics, 0, top, right, screenHeight - bottom, screenWidth - right, 0);
         this.drawBufferRegion(graphics, 0, 0, right, bottom, screenWidth - right, screenHeight - bottom);
      }

   }

   void drawTileRegion(Graphics graphics, int colStart, int rowStart, int colEnd, int rowEnd) {
      // Positions are wrapped into the buffer, so each cell lands where drawTileMap later reads it
      // back. The bounds are inclusive.
      int drawY = rowStart * tileHeight % this.bufferHeight;

      for(int row = rowStart; row <= rowEnd; ++row) {
         int drawX = colStart * tileWidth % this.bufferWidth;

         for(int col = colStart; col <= colEnd; ++col) {
            byte tile = this.getTileAt(col * tileWidth, row * tileHeight);
            int tileNumber = getTileNumber(tile);
            int rotation = getTileRotation(tile);
            if(tile != -1) {
               graphics.setClip(drawX, drawY, tileWidth, tileHeight);
               // Tile graphics are looked up as id 300 plus the six-bit index and drawn with the
               // rotation bits as the transform.
               Painter.drawRegion(graphics, 300 + tileNumber, drawX, drawY, 0, 0, tileWidth, tileHeight, 20, rotation);
               graphics.setClip(cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            } else {
               // Cells outside the map are filled black.
               graphics.setClip(drawX, drawY, tileWidth, tileHeight);
               graphics.setColor(0);
               graphics.fillRect(drawX, drawY, tileWidth, tileHeight);
               graphics.setClip(cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
            }

            // Advancing wraps at the buffer edge instead of running past it.
            drawX += tileWidth;
            if(drawX >= this.bufferWidth) {
               drawX -= this.bufferWidth;
            }
         }

         drawY += tileHeight;
         if(drawY >= this.bufferHeight) {
            drawY -= this.bufferHeight;
         }
      }

   }

}
