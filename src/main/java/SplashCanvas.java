/*
 * Shows a centered logo on a full-screen canvas while a background thread counts frames, then
 * hands control to the game MIDlet. At construction it decrypts the blob read in the static
 * initializer: an RC4 key comes from a SHA-1 digest of the blob header plus a fixed seed, an
 * embedded SHA-1 digest is verified, and the plaintext is split into a 20-entry key table and
 * image bytes. Digest and cipher share instance state, so each use runs resetMd5, updateDigest,
 * getDigest, and initRc4 before rc4Crypt. Paint decodes one key table entry per frame, and the
 * static isValid checks compare hashes of entries against stored constants minus the elapsed
 * ticks.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashCanvas extends Canvas implements Runnable
{
  // SHA-1 compression of one 64-byte block starting at off
  private void processBlock(byte[] array, int off)
  {
    // Reuses the 80-word schedule allocated by resetMd5, so this fails with a null array once
    // finishDigest has run.
    int[] w = md5Words;

    int i = 0;
    for (; i < 16; off += 4)
    {
      // Shifting the first byte left by 24 drops its sign-extension bits, so only the other three
      // bytes need masking.
      w[i] = (array[off] << 24 | (array[(off + 1)] & 0xFF) << 16 | (array[(off + 2)] & 0xFF) << 8 | array[(off + 3)] & 0xFF);

      i++;
    }
    // Expands the 16 message words to 80, each the XOR of four earlier words rotated left by one.
    for (i = 16; i < 80; i++)
    {
      int n = w[(i - 3)] ^ w[(i - 8)] ^ w[(i - 14)] ^ w[(i - 16)];
      w[i] = (n << 1 | n >>> 31);
    }

    int a = this.hash0;
    int b = this.hash1;
    int c = this.hash2;
    int d = this.hash3;
    int e = this.hash4;
    // Four 20-round stages, each with its own boolean function and SHA-1 round constant.
    for (i = 0; i < 20; i++)
    {
      int n = (a << 5 | a >>> 27) + (b & c | (b ^ 0xFFFFFFFF) & d) + e + w[i] + 1518500249;

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = n;
    }

    for (; i < 40; i++)
    {
      int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = n;
    }

    for (; i < 60; i++)
    {
      int n = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = n;
    }

    for (; i < 80; i++)
    {
      int n = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;

      e = d;
      d = c;
      c = (b << 30 | b >>> 2);
      b = a;
      a = n;
    }

    this.hash0 += a;
    this.hash1 += b;
    this.hash2 += c;
    this.hash3 += d;
    this.hash4 += e;
    // Counts bits, not bytes, so finishDigest can add the pending bytes times 8.
    this.byteCount += 512L;
  }



  // Pads the pending block once, then writes the 20-byte digest at offset
  private final void finishDigest(byte[] input, int offset)
  {
    byte[] block = this.block;
    if (block != null) {
      int blockLength = this.bufferOffset;
      // With 64 bytes already processed and 3 pending, this gives 512 + 24 = 536 bits.
      long bitLength = this.byteCount + ((blockLength << 3));

      block[(blockLength++)] = -128;
      // Fewer than 8 bytes remain for the length, so the padding spills into an extra block; 60
      // pending bytes become 61 with the marker and take this branch.
      if (blockLength > 56) {
        for (; blockLength < 64; block[(blockLength++)] = 0);
        processBlock(block, 0);
        blockLength = 0;
      }
      for (; blockLength < 56; block[(blockLength++)] = 0);
      writeBigEndianInt(block, 56, (int)(bitLength >> 32));
      writeBigEndianInt(block, 60, (int)bitLength);
      processBlock(block, 0);
      // Dropping the buffers makes later calls just rewrite the same hash, and updateDigest needs
      // a new resetMd5 first.
      this.block = null;
      this.md5Words = null;
    }

    writeBigEndianInt(input, offset, this.hash0);
    writeBigEndianInt(input, offset + 4, this.hash1);
    writeBigEndianInt(input, offset + 8, this.hash2);
    writeBigEndianInt(input, offset + 12, this.hash3);
    writeBigEndianInt(input, offset + 16, this.hash4);
  }



  private final byte[] getDigest()
  {
    byte[] output = new byte[20];
    finishDigest(output, 0);
    return output;
  }





  private final void updateDigest(byte[] input, int offset, int length)
  {
    // Tops up a partly filled block first, so buffered bytes keep their order before any full
    // blocks from input.
    if (this.bufferOffset > 0) {
      int max_length = 64 - this.bufferOffset;
      if (length >= max_length) {
        System.arraycopy(input, offset, this.block, this.bufferOffset, max_length);

        processBlock(this.block, 0);
        this.bufferOffset = 0;
        offset += max_length;
        length -= max_length;
      }
    }

    // Whole 64-byte blocks are hashed straight from input without copying.
    for (; length >= 64; length -= 64) {
      processBlock(input, offset);
      offset += 64;
    }


    // Fewer than 64 bytes remain here and wait for the next update or for finishDigest.
    System.arraycopy(input, offset, this.block, this.bufferOffset, length);
    this.bufferOffset += length;
  }



  byte bs;



  /**
   * Target frame length in milliseconds, added to elapsed for every shown frame.
   */
  private int frameDelay = 64;


  /**
   * At 64 ticks per frame, 2048 ticks take 32 shown frames.
   */
  private long maxTicks = 2048L;


  /**
   * Static so the isValid checks can read it, and reset by each constructor.
   */
  private static long elapsed = 0L;


  private static MIDlet midlet;




  private static int readInt(byte[] data, int pos)
  {
    return (data[pos] & 0xFF) << 24 | (data[(pos + 1)] & 0xFF) << 16 | (data[(pos + 2)] & 0xFF) << 8 | data[(pos + 3)] & 0xFF;
  }







  // Decrypts the packed blob with a key derived from its header and seed, then checks the trailing digest
  private byte[] decodeData(byte[] seed, byte[] data)
  {
    int len = data.length;


    // 36 bytes is the minimum: an 8-byte outer header, an 8-byte inner header and a 20-byte
    // digest.
    if ((len < 36) || (data[0] != this.formatVersion)) {
      throw new IllegalArgumentException();
    }
    resetMd5();
    updateDigest(data, 1, 7);
    updateDigest(seed, 0, seed.length);
    // The cipher key is the 20-byte digest of header bytes 1 to 7 and the seed.
    initRc4(getDigest());

    byte[] decryptedData = new byte[len - 8];
    rc4Crypt(data, 8, decryptedData, 0, len - 8);
    resetMd5();
    updateDigest(data, 0, 8);
    // The digest covers the plain header and the decrypted bytes before its own 20-byte trailer;
    // for a 100-byte blob that is 8 + 72 bytes, with the trailer at decrypted offsets 72 to 91.
    updateDigest(decryptedData, 0, len - 28);
    byte[] digestData = getDigest();

    for (int i = 0; i < 20; i++) {
      if (digestData[i] != decryptedData[(len - 28 + i)]) {
        throw new IllegalArgumentException();
      }
    }



    // finalSize must be at least len - 36, or the copy below throws.
    int finalSize = readInt(decryptedData, 0);
    int flag = readInt(decryptedData, 4);

    byte[] result = new byte[finalSize];
    if (flag == -1) {
      // Copies the payload between the 8-byte inner header and the trailer.
      System.arraycopy(decryptedData, 8, result, 0, len - 36);
      return result;
    }
    throw new IllegalArgumentException();
  }





  private byte[] loadEncryptedData()
  {
    try
    {
      byte[] keyParts = new byte[16];
      // getBytes uses the platform default encoding, and each decoded part must give at least 8
      // bytes.
      System.arraycopy(xorDecode("6h76f3c2").getBytes(), 0, keyParts, 0, 8);
      System.arraycopy(xorDecode("e252a4hg").getBytes(), 0, keyParts, 8, 8);
      return decodeData(keyParts, data);

    }
    catch (Exception e) {}

    // Any failure, including a digest mismatch, is reported as null.
    return null;
  }


  private void loadResources()
  {
    try
    {
      data = loadEncryptedData();
      int ptr = 0;
      // Each entry turns 4 big-endian bytes into a decimal string; the pre-increments of ptr read
      // them left to right, so 20 entries use bytes 0 to 79.
      for (int i = 0; i < keyTable.length; i++)
      {
        keyTable[i] = (new StringBuffer().append("").append((data[ptr] & 0xFF) << 24 | (data[(ptr += 1)] & 0xFF) << 16 | (data[(ptr += 1)] & 0xFF) << 8 | data[(ptr += 1)] & 0xFF).toString());
        ptr++;
      }
      // The image bytes start right after the 80 key table bytes.
      splashImage = Image.createImage(data, 80, data.length - 80);
      data = null;
      if (splashImage == null) { midlet.notifyDestroyed();
      }
    } catch (Exception e) {
      data = null;
      midlet.notifyDestroyed();
    }
  }


  private Image splashImage;

  /**
   * Must match the first byte of the blob, or decodeData rejects it.
   */
  private byte formatVersion = 2;
  /**
   * RC4 permutation; bufferPos and bufferLen hold its i and j between calls.
   */
  private final byte[] buffer = new byte[256];
  private int bufferPos;
  private int bufferLen;
  private int hash0;
  private int hash1;
  private int hash2;
  private int hash3;
  private int hash4;
  private long byteCount;
  /**
   * Count of bytes waiting in block, always below 64 after an update.
   */
  private int bufferOffset;
  private byte[] block;
  private int[] md5Words;
  private static byte[] data;
  private static String[] keyTable;
  static int splashFinishedCount;
  private static long key1 = 154875313L;
  private static int key2 = 145522070;
  /**
   * Index of the next key table entry paint decodes, up to 20.
   */
  private int idleCount = 0;

	static
	{
		keyTable = new String[20];
		data = new byte[1925];
		splashFinishedCount = 0;
		Object unusedObject = null;
		byte[] unusedBuffer = new byte[1925];
		// Đọc dữ liệu từ resource "/_bb"
		try
		{
			// Fills as much of the 1925-byte buffer as one read returns; errors are swallowed.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			resourceAsStream.read(data);
			resourceAsStream.close();
		}
		catch (Exception ex) {}
	}





  /**
   * Black copies one pixel up, left, right and down outline the white text drawn last; 0x10 | 0x4
   * is TOP | LEFT.
   */
  private static final void DrawEffect(Graphics g, String text, int x, int y)
  {
    g.setColor(0);
    g.drawString(text, x, y - 1, 0x10 | 0x4);
    g.drawString(text, x - 1, y, 0x10 | 0x4);
    g.drawString(text, x + 1, y, 0x10 | 0x4);
    g.drawString(text, x, y + 1, 0x10 | 0x4);
    g.setColor(16777215);
    g.drawString(text, x, y, 0x10 | 0x4);
  }








  /**
   * Throws ClassCastException unless the MIDlet is a GameMIDlet, which run swallows.
   */
  public void initGame()
    throws Exception
  {
    ((GameMIDlet)midlet).initGame();
    ((GameMIDlet)midlet).showGame();
  }














  private void updateFrame() {}



  public static Displayable getActiveDisplayable() {

    // Returns null until the frame loop has finished at least once.
    return Display.getDisplay(midlet).getCurrent() == null ? 
      null : 
      splashFinishedCount < 1 ? null : Display.getDisplay(midlet).getCurrent();
  }
  private void markShown() {
    splashFinishedCount += 1;
  }



  public SplashCanvas(MIDlet midlet)
  {
    elapsed = 0L;
    SplashCanvas.midlet = midlet;

    // Loads before showing, so the first paint already has the image or the MIDlet has been told
    // to quit.
    loadResources();
    setFullScreenMode(true);
    Display.getDisplay(midlet).setCurrent(this);
  }

  /**
   * Needs keyTable[12] to be set, or hashString throws NullPointerException.
   */
  public static boolean isValidB() { return key2 != hashString(keyTable[12]) - elapsed; }

  public static boolean isValidA()
  {
    return key1 != hashString(keyTable[1]) - elapsed;
  }

  public static boolean isValidAgain() {
    return key1 != hashString(keyTable[1]) - elapsed;
  }

  protected void paint(Graphics g) {
      // Until SplashCanvas.splashFinishedCount is set, decode one key table entry per frame and
      // show only the logo
      if (splashFinishedCount < 1) {
         if (idleCount < 20) {
            // Decoding one entry per frame means all 20 are done after 20 paints.
            keyTable[idleCount] = xorDecode(keyTable[idleCount]);
            ++idleCount;
         }
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0xffffff);
         if (splashImage != null)
            g.drawImage(splashImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
         return;
      }
  }

  public void run() {
    // Ticks only advance while the canvas is shown, so elapsed counts frames, not wall time.
    while (elapsed < maxTicks)
    {
      if (isShown())
      {
        long startTime = System.currentTimeMillis();





        updateFrame();
        repaint();
        serviceRepaints();


        int duration = (int)(System.currentTimeMillis() - startTime);

        // Sleeps off the rest of the frame; a slow frame still adds only frameDelay.
        if (duration < frameDelay) {
          try {
            Thread.sleep(frameDelay - duration);
          }
          catch (Exception e) {}
          elapsed += frameDelay;
        } else {
          elapsed += frameDelay;
        }
      }
    }
    markShown();
    try {
      initGame();
    } catch (Exception e) {}
  }


  /**
   * Must be called after construction, since the constructor does not start the loop.
   */
  public void startLoop()
  {
    new Thread(this).start();
  }

   // RC4 key schedule
   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.buffer[i] = (byte)i;
      }

      int j = 0;

      for(int i = 0; i < 256; ++i) {
         // Adding a signed byte and masking with 255 gives the same result as unsigned arithmetic
         // mod 256.
         j = j + this.buffer[i] + key[i % key.length] & 255;
         byte temp = this.buffer[i];
         this.buffer[i] = this.buffer[j];
         this.buffer[j] = temp;
      }

      this.bufferPos = this.bufferLen = 0;
   }

   private static final int hashString(String text) {
      byte[] bytes = text.getBytes();
      int hash = 147;

      try {
         int index = bytes.length;

         while(index > 0) {
            --index;
            // Walks the bytes last to first: hash = byte ^ (hash * 147), with signed bytes; an
            // empty string returns 147.
            hash = bytes[index] ^ hash * 147;
         }
      } catch (Exception exception) {
        ;
      }

      return hash;
   }

   private String xorDecode(String text) {
      char[] chars = new char[text.length()];
      text.getChars(0, text.length(), chars, 0);
      int key = 0;

      for(int i = 0; i < chars.length; ++i) {
         // Parses as (c - 1) ^ index, so 'd' (100) at index 2 becomes 99 ^ 2 = 97, 'a'.
         chars[i] = (char)(chars[i] - 1 ^ key++);
      }

      return new String(chars);
   }

   private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
      int i = this.bufferPos;
      int j = this.bufferLen;

      for(int n = 0; n < length; ++n) {
         i = i + 1 & 255;
         j = j + this.buffer[i] & 255;
         byte temp = this.buffer[i];
         this.buffer[i] = this.buffer[j];
         this.buffer[j] = (byte)temp;
         // Masking the sum keeps the lookup index in 0 to 255 despite signed bytes.
         output[outputOffset + n] = (byte)(input[inputOffset + n] ^ this.buffer[this.buffer[i] + this.buffer[j] & 255]);
      }

      // Keystream position carries over, so successive calls continue one stream.
      this.bufferPos = i;
      this.bufferLen = j;
   }

   /**
    * Loads the SHA-1 initial chaining values and clears the pending block and bit count.
    */
   private final void resetMd5() {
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
    * Stores value as four big-endian bytes, most significant first.
    */
   private static void writeBigEndianInt(byte[] target, int offset, int value) {
      target[offset] = (byte)(value >>> 24);
      target[offset + 1] = (byte)(value >>> 16);
      target[offset + 2] = (byte)(value >>> 8);
      target[offset + 3] = (byte)value;
   }
}
