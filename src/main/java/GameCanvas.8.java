import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {

   public static final int SCREEN_WIDTH = 320;
   protected static final Font font;
   public static int lineGap;
   public static final int ACTION_MENU = -5;

   public static final byte KEY_2 = 50;
   protected static final byte CODE_4 = 4;
   protected static final byte CODE_5 = 5;
   protected static final byte CODE_7 = 7;
   protected static final byte CODE_19 = 19;
   protected static final byte CODE_21 = 21;
   protected static final byte CODE_53 = 53;
   protected static final byte CODE_31 = 31;
   protected static final byte CODE_35 = 35;
   protected static final byte CODE_43 = 43;
   protected static final byte CODE_60 = 60;
   protected static final byte CODE_61 = 61;
   static byte currentScene;
   static int animFrame;
   public static int blinkCounter;
   BattleScene player;
   GameManager screen;
   byte cropSubMax;
   public static final byte DEFAULT_ITEM = 8;
   byte buyCount;
   byte cursorState;
   String descText;
   static byte helpPage;
   byte exitCode;
   short cooldown;
   private static final String[] menuLabels;
   private static final String[] helpLabels;
   private int charIndex;
   static boolean autoSave;
   boolean downHeld;
   boolean dirty;
   public static boolean fireKeyPressed;
   public static boolean gameOver;
   public static byte graphicsQuality;
   public static String bannerText;
   byte equipSlot;
   public static byte languageCode;
   byte savedState;
   int frameCounter;
   RecordStore recordStore;
   boolean dataLoaded;
   private final byte[] buffer = new byte[256];
   private int bufferPos;
   private int bufferLen;
   private int hash0;
   private int hash1;
   private int hash2;
   private int hash3;
   private int hash4;
   private long byteCount;
   private int bufferOffset;
   private byte[] block;
   private int[] md5Words;
   private static int checksum;
   
   public void keyReleased(int keyCode) {
      autoSave = false;
      this.downHeld = false;
      this.dirty = false;
      fireKeyPressed = false;
      switch(currentScene) {
      case 7:
         this.player.updateNpc(keyCode);
      default:
      }
   }
   
   private void drawReturnMenu(int x, int y) {
      this.drawStatusBar();
      this.drawFrame(x + 50, y + 148, 140, 24, true, 7955016, 1);
      Painter.drawOutlinedText((byte)4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", x + 50 + 70, y + 148 + 12, 33, 0, 16777215, 2);
      // The caches are cleared only when animFrame is 1, so this happens once per return.
      if(animFrame == 1) {
         Painter.clearImageCache(new int[0]);
         Painter.clearSpriteCache(new int[0]);
      }

      ++animFrame;
      // Switches to scene 2 after the counter passes 10.
      if(animFrame > 10) {
         setSceneState((byte)2);
      }

   }

   public void drawPanel(int x, int y, int height) {
      Painter.drawRect((byte)1, x, y, 240, height, true, 36, 11091, 9999);
      Painter.drawRect((byte)1, x, y, 240, height, false, 36, 0, 5000);
      Painter.drawRect((byte)1, x + 1, y - 1, 238, height - 2, false, 36, 850412, 9999);
   }

   public static void showMessage(String text, int position) {
      // Restarts the banner frame count. Position 0 places the banner at the top, and any other
      // value places it near the bottom.
      graphicsQuality = 0;
      gameOver = true;
      bannerText = text;
      languageCode = (byte)position;
   }

   public void drawMessage(Graphics g) {
      this.drawPanel(TileMap.cameraX, TileMap.cameraY + (languageCode == 0?24:172), 24);
      Painter.drawOutlinedText((byte)4, bannerText, TileMap.cameraX + 120, TileMap.cameraY + (languageCode == 0?12:160), 33, 0, 16777215, 9999);
      ++graphicsQuality;
      // The banner stays for equipSlot frames. Afterwards equipSlot is reset to 12, which sets the
      // length of later banners.
      if(graphicsQuality >= this.equipSlot) {
         gameOver = false;
         graphicsQuality = 0;
         this.equipSlot = 12;
      }

   }

   private void renderSprites(Graphics g) {
      this.sortSprites();

      for(int i = 0; i < Painter.queueCount; ++i) {
         Painter.drawQueued(g, Painter.queueOrder[i]);
      }

      // The queue is emptied after drawing, so sprites must be queued again every frame.
      Painter.queueCount = 0;
   }

   // Insertion sort of the draw queue by y so lower items are drawn on top
   private void sortSprites() {
      for(int i = 1; i < Painter.queueCount; ++i) {
         // The strict comparison keeps items with equal y in queue order.
         if(Painter.y[Painter.queueOrder[i]] < Painter.y[Painter.queueOrder[i - 1]]) {
            int current = Painter.queueOrder[i];

            int j = i - 1;
            do {
               Painter.queueOrder[j + 1] = Painter.queueOrder[j];
            } while(--j >= 0 && Painter.y[current] < Painter.y[Painter.queueOrder[j]]);

            Painter.queueOrder[j + 1] = current;
         }
      }

   }

   public void showNotify() {
      GameManager.pause();
      // Only positive scenes other than 9 are saved, so a second notify never overwrites
      // savedState with 9.
      if(currentScene != 9 && currentScene > 0) {
         this.savedState = currentScene;
         currentScene = 9;
      }

      this.repaint();
   }

   public void hideNotify() {
      // When checksum is 1, the first hide only moves it to 2 and skips the pause.
      if(checksum == 1) {
         ++checksum;
      } else {
         GameManager.pause();
         if(currentScene != 9 && currentScene > 0) {
            this.savedState = currentScene;
            currentScene = 9;
         }

         this.repaint();
      }
   }

   void scrollText(int x, int y, int visibleCount, int speed, String text) {
      // frameCounter keeps the scroll offset between frames.
      this.frameCounter = scrollTextStep(x, y, visibleCount, speed, text, this.frameCounter);
   }

   /**
    * Draws a sliding window of visibleCount characters, 18 px apart. offset runs from 0 to length
    * + visibleCount - 1, so the text enters and fully leaves. For example, with length 5,
    * visibleCount 3 and offset 1, only char 0 is drawn, at x + 36.
    */
   static int scrollTextStep(int x, int y, int visibleCount, int speed, String text, int offset) {
      int start = 0;
      int length = text.length();
      if(offset >= length + visibleCount) {
         offset = start;
      }

      char[] chars = new char[length];
      chars = text.toCharArray();

      for(int i = offset - visibleCount; i < offset; ++i) {
         if(i >= 0 && i < length) {
            Painter.drawText((byte)4, new String(new char[]{chars[i]}), x + (i - offset + visibleCount) * 18, y + lineGap / 2, 36, 16777215, 9550);
         }
      }

      // Advances once every speed ticks of blinkCounter, so speed must be nonzero.
      if(blinkCounter % speed == 0) {
         offset = offset + 1;
         if(offset >= length + visibleCount) {
            offset = start;
         }
      }
      return offset;
   }

   public void drawFrameBox(short imageId, byte[][] frames, int x, int y, int width, int height, int fillColor, int layer) {
      Painter.drawRect((byte)1, x + 10, y + 10, width - 20, height - 20, true, 20, fillColor, layer);
      // The edge tile count is the size in corner-tile units minus the two corners. A width of 176
      // with 16 px corners gives 9. Edge tiles are assumed to be the same size as the corner.
      byte columns = (byte)(width / frames[0][2] - 2);
      byte rows = (byte)(height / frames[0][3] - 2);
      // The same corner piece is drawn with transforms 0 to 3 for the four corners.
      Painter.drawImageRegion(imageId, x, y, frames[0], 20, (byte)0, layer);
      Painter.drawImageRegion(imageId, x + width - frames[0][2], y, frames[0], 20, (byte)1, layer);
      Painter.drawImageRegion(imageId, x, y + height - frames[0][3], frames[0], 20, (byte)2, layer);
      Painter.drawImageRegion(imageId, x + width - frames[0][2], y + height - frames[0][3], frames[0], 20, (byte)3, layer);

      int i;
      for(i = 0; i < columns; ++i) {
         Painter.drawImageRegion(imageId, x + frames[0][2] + i * frames[0][2], y, frames[2], 20, (byte)0, layer);
         Painter.drawImageRegion(imageId, x + frames[0][2] + i * frames[0][2], y + height - frames[0][3], frames[2], 20, (byte)2, layer);
      }

      for(i = 0; i < rows; ++i) {
         Painter.drawImageRegion(imageId, x, y + frames[0][3] + i * frames[0][3], frames[1], 20, (byte)0, layer);
         Painter.drawImageRegion(imageId, x + width - frames[0][2], y + frames[0][3] + i * frames[0][3], frames[1], 20, (byte)1, layer);
      }

   }

   void drawTransition() {
      // Frames 0 to 18 sweep the arc from 0 to 360 degrees, at 20 degrees per frame.
      if(animFrame >= 0 && animFrame <= 18) {
         Painter.drawArc((byte)2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, 0, animFrame * 20, true, 20, 0, 4000);
      }

      // Frames 18 to 29 keep the screen covered, and frame 18 draws both the arc and the
      // rectangle.
      if(animFrame >= 18 && animFrame < 30) {
         Painter.drawRect((byte)1, TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, 20, 0, 4000);
         if(animFrame >= 20) {
            // Roles are saved once, on the first frame the box appears.
            if(animFrame == 20) {
               this.player.saveRolesToData();
            }

            this.drawFrameBox((short)59, this.player.slotRects, TileMap.cameraX + 32, TileMap.cameraY + 144, 176, 32, 6238470, 4000);
            Painter.drawText((byte)4, "\u66f4\u53d8\u961f\u884c\u4e2d...", TileMap.cameraX + 120, TileMap.cameraY + 160, 33, 16775337, 5000);
         }
      }

      // Frames 30 to 48 shrink the arc back from 360 degrees to 0.
      if(animFrame >= 30 && animFrame <= 48) {
         Painter.drawArc((byte)2, TileMap.cameraX - 200 + TileMap.screenWidth / 2, TileMap.cameraY - 200 + TileMap.screenHeight / 2, 400, 400, 0, (48 - animFrame) * 20, true, 20, 0, 4000);
      }

      // The counter advances after drawing, so the scene switches once it reaches 48.
      if(++animFrame >= 48) {
         setSceneState((byte)7);
      }

   }
   
   public void deleteSave() {
      try {
         RecordStore.deleteRecordStore("HongYiPin");
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   private void openRecordStore() {
      try {
         this.recordStore = RecordStore.openRecordStore("HongYiPin", true);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }
   
   public void saveGame() throws Exception {
      this.dataLoaded = true;
      this.player.saveRolesToData();
      int npcX = BattleScene.npcs[BattleScene.currentNpc].x;
      int npcY = BattleScene.npcs[BattleScene.currentNpc].y;
      int npcDirection = BattleScene.npcs[BattleScene.currentNpc].direction;
      int npcState = BattleScene.npcs[BattleScene.currentNpc].state;
      BattleScene.setEnemySlots(npcX, npcY, npcDirection, npcState);
      // Deleting the store first leaves the fresh store with a single record whose id is 1, the id
      // loadGame reads.
      this.deleteSave();
      this.openRecordStore();
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // Field order and loop counts here must match loadGame exactly. The record has no tags or
      // lengths, so any change needs the same change on both sides.
      out.writeBoolean(this.dataLoaded);
      out.writeByte(BattleScene.stage);
      out.writeShort(BattleScene.startX);
      out.writeShort(BattleScene.startY);
      out.writeShort(BattleScene.startDir);
      out.writeBoolean(BattleScene.startFlag);
      out.writeInt(BattleScene.gold);
      out.writeByte(BattleScene.currentNpc);
      out.writeByte(BattleScene.startMode);

      int i;
      for(i = 0; i < this.player.partyIndices.length; ++i) {
         out.writeInt(BattleScene.partyIndices[i]);
      }

      for(i = 0; i < BattleScene.roleData.length; ++i) {
         for(int j = 0; j < BattleScene.roleData[i].length; ++j) {
            out.writeShort(BattleScene.roleData[i][j]);
         }
      }

      for(i = 0; i < 200; ++i) {
         out.writeInt(Cheats.counters[i]);
      }
      for(i = 0; i < 10; ++i) 
    	  for (int j = 0; j < 3; ++j) 
    		  out.writeInt(Cheats.records[i][j]);
         
      
      for(i = 0; i < 40; ++i) {
         for(int j = 0; j < DataTable.primaryFlags[i].length; ++j) {
            out.writeByte(DataTable.primaryFlags[i][j]);
         }
      }

      for(i = 0; i < 30; ++i) {
         for(int j = 0; j < DataTable.secondaryFlags[i].length; ++j) {
            out.writeByte(DataTable.secondaryFlags[i][j]);
         }
      }

      for(i = 0; i < 3; ++i) {
         for(int j = 0; j < 6; ++j) {
            for(int k = 0; k < 7; ++k) {
               out.writeByte(this.player.savedGrids[i][j][k]);
            }
         }
      }

      for(i = 0; i < 3; ++i) {
         for(int j = 0; j < 10; ++j) {
            for(int k = 0; k < 3; ++k) {
               out.writeByte(this.player.savedLists[i][j][k]);
            }
         }
      }

      byte[] data = bytes.toByteArray();
      bytes.close();
      out.close();
      this.recordStore.addRecord(data, 0, data.length);
      this.recordStore.closeRecordStore();
   }

   public boolean loadGame() {
      this.openRecordStore();

      try {
         ByteArrayInputStream bytes = new ByteArrayInputStream(this.recordStore.getRecord(1));
         DataInputStream in = new DataInputStream(bytes);
         // Closing a ByteArrayInputStream has no effect, so the reads below still see the whole
         // record.
         bytes.close();
         in.close();
         this.dataLoaded = in.readBoolean();
         BattleScene.stage = in.readByte();
         BattleScene.startX = in.readShort();
         BattleScene.startY = in.readShort();
         BattleScene.startDir = in.readShort();
         BattleScene.startFlag = in.readBoolean();
         BattleScene.gold = in.readInt();
         BattleScene.currentNpc = in.readByte();
         BattleScene.startMode = in.readByte();
         BattleScene.partyIndices = new int[BattleScene.startMode];

         for(int i = 0; i < this.player.partyIndices.length; ++i) {
            BattleScene.partyIndices[i] = in.readInt();
         }

         // The stored currentNpc byte is read only to keep the stream aligned. The active NPC
         // comes from the first party index, so startMode must be at least 1 or the load fails.
         BattleScene.currentNpc = (byte)BattleScene.partyIndices[0];

         for(int i = 0; i < BattleScene.roleData.length; ++i) {
            for(int j = 0; j < BattleScene.roleData[i].length; ++j) {
               BattleScene.roleData[i][j] = in.readShort();
            }
         }

         Cheats.counters = new int[200];

         for(int i = 0; i < 200; ++i) {
            Cheats.counters[i] = in.readInt();
         }
         Cheats.records = new int[10][3];
         for(int i = 0; i < 10; ++i) {
        	 for (int j = 0; j < 3; ++j) {
	            Cheats.records[i][j] = in.readInt();
	         }
         }
         
         for(int i = 0; i < 40; ++i) {
            for(int j = 0; j < DataTable.primaryFlags[i].length; ++j) {
               DataTable.primaryFlags[i][j] = in.readByte();
            }
         }

         for(int i = 0; i < 30; ++i) {
            for(int j = 0; j < DataTable.secondaryFlags[i].length; ++j) {
               DataTable.secondaryFlags[i][j] = in.readByte();
            }
         }

         this.player.savedGrids = new byte[3][6][7];

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 6; ++j) {
               for(int k = 0; k < 7; ++k) {
                  this.player.savedGrids[i][j][k] = in.readByte();
               }
            }
         }

         this.player.savedLists = new byte[3][10][3];

         for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 10; ++j) {
               for(int k = 0; k < 3; ++k) {
                  this.player.savedLists[i][j][k] = in.readByte();
               }
            }
         }

         this.recordStore.closeRecordStore();
         return true;
      } catch (Exception exception) {
         try {
            this.recordStore.closeRecordStore();
         } catch (RecordStoreException ignored) {
            ;
         }

         exception.printStackTrace();
         System.out.println("READ ERROR!");
         return false;
      }
   }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.buffer[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // Key bytes are signed, and the mask keeps j in 0..255. An empty key throws
         // ArithmeticException from the modulo.
         j = j + this.buffer[i] + key[i % key.length] & 255;
         byte temp = this.buffer[i];
         this.buffer[i] = this.buffer[j];
         this.buffer[j] = temp;
      }

      // bufferPos and bufferLen hold the RC4 i and j, so the keystream starts fresh after each key
      // setup.
      this.bufferPos = this.bufferLen = 0;
   }

   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int index = bytes.length;

         while(index > 0) {
            --index;
            // Walks the bytes from last to first, and the multiply wraps on overflow. An empty
            // string returns 147, and the result depends on the platform default encoding.
            hash = bytes[index] ^ hash * 147;
         }
      } catch (Exception exception) {
        ;
      }

      return hash;
   }

   public static long getTimeMillis() {
      // Returns 0 until checksum reaches 1.
      return checksum >= 1?System.currentTimeMillis():0L;
   }

   public static InputStream getResourceAsStream2(Class owner, String name) {
      // Returns null until checksum reaches 1. A name without a leading slash is made absolute so
      // it resolves from the root.
      if(checksum >= 1) {
         if(owner != null) {
            return owner.getResourceAsStream(name);
         }

         if(!name.startsWith("/")) {
            name = '/' + name;
         }

         return ("").getClass().getResourceAsStream(name);
      } else {
         return null;
      }
   }
   
   private String xorDecode(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for(int i = 0; i < chars.length; ++i) {
         // Each char becomes (c - 1) XOR its index. For example, 'b' at index 0 gives 'a'.
         // Applying it twice does not restore the text.
         chars[i] = (char)(chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }
   
   /**
    * Stream state carries over between calls, so consecutive calls continue one keystream. Input
    * and output may be the same array at the same offset, because each byte is read before it is
    * written.
    */
   private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
      int i = this.bufferPos;
      int j = this.bufferLen;

      for(int n = 0; n < length; ++n) {
         i = i + 1 & 255;
         j = j + this.buffer[i] & 255;
         byte temp = this.buffer[i];
         this.buffer[i] = this.buffer[j];
         this.buffer[j] = (byte)temp;
         // Adding two signed bytes and masking gives the same index as the unsigned sum modulo
         // 256.
         output[outputOffset + n] = (byte)(input[inputOffset + n] ^ this.buffer[this.buffer[i] + this.buffer[j] & 255]);
      }

      this.bufferPos = i;
      this.bufferLen = j;
   }

   private final void resetMd5() {
	   // These five starting words, with the 64-byte block and 80-word schedule below, are the
	   // SHA-1 initial state and layout.
	   this.hash0 = 1732584193;
	   this.hash1 = -271733879;
	   this.hash2 = -1732584194;
	   this.hash3 = 271733878;
	   this.hash4 = 0;
	   this.byteCount = 0L;
	   this.bufferOffset = 0;
	   this.hash4 = -1009589776; // 0xC3D2E1F0
	   this.block = new byte[64];
	   this.md5Words = new int[80];
   }

   /**
    * For example, 0x01020304 is written as 01 02 03 04. offset + 3 must lie within target.
    */
   private static void writeBigEndianInt(byte[] target, int offset, int value) {
      target[offset] = (byte)(value >>> 24);
      target[offset + 1] = (byte)(value >>> 16);
      target[offset + 2] = (byte)(value >>> 8);
      target[offset + 3] = (byte)value;
   }
}
