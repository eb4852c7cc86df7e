import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class f {

  public boolean caseSensitive = false;
  public String charset = "";
  /**
   * Advance in pixels of each glyph, at the same index as its character in charset; a width is a
   * signed byte, so values above 127 read as negative.
   */
  public byte[] charWidths;
  /**
   * Running sums of charWidths giving each glyph's left edge in the strip, with one extra entry
   * for the total width. For example, widths 3, 5, 4 give offsets 0, 3, 8, 12.
   */
  public int[] charOffsets;
  private int charHeight;
  public byte[] imageData;
  public Image image;
  /**
   * Color currently baked into image. It starts at 0, so setVariant(0) does nothing and the
   * constructor then loads the untinted PNG.
   */
  private int variant = 0;
  private final int[] reserved = {0};
  /**
   * Clip rectangle that drawText restores when it finishes, taken from the constructor's width and
   * height.
   */
  private int clipWidth;
  private int clipHeight;
  /**
   * Position of the palette chunk's type bytes found by the first scan. Later calls reuse it after
   * checking that the four bytes there still match.
   */
  private int paletteOffset;
  private int cacheSize = 20;
  /**
   * Small color-to-CRC table. A key of 0 marks an empty slot, which is why a color of 0 is never
   * stored.
   */
  private int cacheKeys[] = new int[cacheSize];
  private int cacheValues[] = new int[cacheSize];
  private static final int crcTable[];
  private static boolean crcTableReady;
  /**
   * Each of these values is compared with the entry of the same index in SplashCanvas.constants.
   * When they differ, the guarded method returns 0, false or nothing at once.
   */
  public static int integrityKey8 = 28968;
  public static int integrityKey9 = 54041;
  public static int integrityKey10 = 41659;
  public static int integrityKey11 = 28065;
  public static int integrityKey12 = 56242;
  public static int integrityKey13 = 45892;

  static {
    crcTable = new int[256];
    crcTableReady = false;
  }

  public f(String resource, int color, int width, int height) {
    try {
      this.clipWidth = width;
      clipHeight = height;
      // The resource starts with a case flag, a UTF charset string and one width byte per
      // character, and the glyph PNG follows directly.
      DataInputStream stream = new DataInputStream(Class.forName("f").getResourceAsStream(resource));
      caseSensitive = stream.readBoolean();
      charset = stream.readUTF();
      charWidths = new byte[charset.length()];
      charOffsets = new int[charWidths.length + 1];
      charOffsets[0] = 0;
      int offset = 0;
      for (int index = 0; index < charset.length(); index++) {
        charWidths[index] = stream.readByte();
        offset += charWidths[index];
        charOffsets[index + 1] = offset;
      }
      // The rest of the resource is the PNG image holding all glyphs side by side
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      byte[] chunk = new byte[3072];
      int read;
      while ((read = stream.read(chunk, 0, chunk.length)) != -1) {
        buffer.write(chunk, 0, read);
      }
      stream.close();
      byte[] png = buffer.toByteArray();
      imageData = new byte[png.length];
      // imageData keeps the untouched PNG, so every later recolor starts from the original black
      // palette entry rather than from the previous color.
      System.arraycopy(png, 0, imageData, 0, png.length);
      // setVariant builds image when the color differs from the current variant. Otherwise the PNG
      // is decoded as is.
      if (!setVariant(color)) {
        image = Image.createImage(png, 0, png.length);
      }
      charHeight = image.getHeight();
    } catch (IOException e) {
      System.out.println(e.getMessage());
    } catch (Exception e) {}
  }

  public f(String resource, int width, int height) {
    this(resource, 0, width, height);
  }

  public int measureWidth(String text) {
    if (integrityKey11 != SplashCanvas.constants[11]) {
      return 0;
    }
    int width = 0;
    if (!caseSensitive) {
      text = text.toLowerCase();
    }
    // Characters not in charset add nothing to the width.
    for (int i = 0; i <= text.length() - 1; i++) {
      for (int j = 0; j <= charset.length() - 1; j++) {
        if (charset.charAt(j) == text.charAt(i)) {
          width += charWidths[j];
        }
      }
    }
    return width;
  }

  public synchronized void drawText(Graphics graphics, String text, int x, int y) {
    if (integrityKey12 != SplashCanvas.constants[12]) {
      return;
    }
    if (!caseSensitive) {
      text = text.toLowerCase();
    }
    // The width of the last matched glyph is what advances x after each character.
    byte width = 0;
    for (int i = 0; i <= text.length() - 1; i++) {
      for (int j = 0; j <= charset.length() - 1; j++) {
        if (charset.charAt(j) == text.charAt(i)) {
          width = charWidths[j];
          graphics.setClip(x, y, width, charHeight);
          // Shifts the whole strip left so only glyph j falls inside the clip.
          graphics.drawImage(image, x - charOffsets[j], y, Graphics.LEFT | Graphics.TOP);
        }
      }
      x += width;
    }
    graphics.setClip(0, 0, clipWidth, clipHeight);
  }

  public boolean setVariant(int color) {
    if (integrityKey8 != SplashCanvas.constants[8]) {
      return false;
    }
    if (color == this.variant) {
      return false;
    }
    // Recoloring works on a fresh copy so that imageData stays pristine for the next call.
    byte[] copy = new byte[imageData.length];
    System.arraycopy(imageData, 0, copy, 0, imageData.length);
    applyPaletteColor(copy, copy.length, color);
    this.variant = color;
    image = Image.createImage(copy, 0, copy.length);
    return true;
  }

  // Replaces the first black entry of the PNG "PLTE" chunk with the given color and rewrites the chunk CRC
  private final void applyPaletteColor(byte[] data, int length, int color) {
    if (integrityKey12 != SplashCanvas.constants[12]) {
      return;
    }
    if (color == 0) {
      return;
    }
    try {
      int pos = 0;
      if (this.paletteOffset == 0) {
        // Scans for the palette chunk's type bytes. The 4-byte big-endian length that precedes
        // them is read next at pos - 4.
        for (; data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69; pos++) {}
        this.paletteOffset = pos;
      } else {
        pos = this.paletteOffset;
      }
      if (data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69) {
        for (pos = 0; data[pos] != 80 || data[pos + 1] != 76 || data[pos + 2] != 84 || data[pos + 3] != 69; pos++) {}
      }
      int chunkLength = readInt32(data, pos - 4);
      int chunkStart = pos;
      pos += 4;
      int entry;
      // Palette entries are RGB triples. Only the first all-zero triple is replaced, with the
      // color's red, green and blue bytes.
      for (entry = 0; entry < chunkLength; entry += 3) {
        if (data[pos + entry] == 0 && data[pos + entry + 1] == 0 && data[pos + entry + 2] == 0) {
          data[pos + entry] = (byte) (color >> 16);
          data[pos + entry + 1] = (byte) (color >> 8);
          data[pos + entry + 2] = (byte) color;
          break;
        }
      }
      // The CRC sits right after the chunk data and covers the 4 type bytes plus chunkLength data
      // bytes. Hence the span crcPos - chunkStart equals 4 + chunkLength.
      int crcPos = pos + chunkLength;
      int crc;
      // The per-color cache is consulted only when entry is 0, meaning the first triple was the
      // one replaced or the chunk is empty. Otherwise the CRC is always recomputed.
      if (entry > 0) {
        crc = computeCrc32(data, chunkStart, crcPos - chunkStart);
      } else {
        try {
          crc = lookupCached(color);
        } catch (Exception e) {
          crc = computeCrc32(data, chunkStart, crcPos - chunkStart);
          cacheStore(color, crc);
        }
      }
      writeInt32(data, crcPos, crc);
      return;
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  private final int readInt32(byte[] data, int offset) {
    if (integrityKey10 != SplashCanvas.constants[10]) {
      return 0;
    }
    return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
  }

  private int lookupCached(int key) throws Exception {
    if (integrityKey8 != SplashCanvas.constants[8]) {
      return 0;
    }
    for (int i = 0; i < cacheSize; i++) {
      if (cacheKeys[i] == key) {
        return cacheValues[i];
      }
    }
    // A miss is signaled by throwing, which the caller catches to compute and store the CRC.
    throw new Exception();
  }

  private static final int updateCrc32(int crc, byte[] data, int offset, int length) {
    if (integrityKey13 != SplashCanvas.constants[13]) {
      return 0;
    }
    int value = crc;
    if (!crcTableReady) {
      initCrcTable();
    }
    for (int i = 0; i < length; i++) {
      // Table-driven CRC-32 step. Masking the >> 8 with 0xFFFFFF makes the signed shift act as an
      // unsigned one.
      value = crcTable[(value ^ data[offset + i]) & 0xFF] ^ value >> 8 & 0xFFFFFF;
    }
    return value;
  }

  private static final int computeCrc32(byte[] data, int offset, int length) {
    if (integrityKey8 != SplashCanvas.constants[8]) {
      return 0;
    }
    // Standard CRC-32 as PNG uses it: start from all ones and invert the result.
    return updateCrc32(-1, data, offset, length) ^ -1;
  }

  private static final void initCrcTable() {
    if (integrityKey10 != SplashCanvas.constants[10]) {
      return;
    }
    for (int i = 0; i < 256; i++) {
      int value = i;
      for (int bit = 0; bit < 8; bit++) {
        if ((value & 1) != 0) {
          // Builds the reflected CRC-32 table from the polynomial 0xedb88320, again masking so
          // that >> 1 acts as an unsigned shift.
          value = 0xedb88320 ^ value >> 1 & 0x7FFFFFFF;
        } else {
          value = value >> 1 & 0x7FFFFFFF;
        }
      }
      crcTable[i] = value;
    }
    crcTableReady = true;
  }

  private void cacheStore(int key, int value) {
    if (integrityKey11 != SplashCanvas.constants[11]) {
      return;
    }
    for (int i = 0; i < cacheSize; i++) {
      if (cacheKeys[i] == 0) {
        cacheKeys[i] = key;
        cacheValues[i] = value;
        return;
      }
    }
    // When every slot is taken, slot 0 is overwritten.
    cacheKeys[0] = key;
    cacheValues[0] = value;
  }

  private final void writeInt32(byte[] data, int offset, int value) {
    if (integrityKey11 != SplashCanvas.constants[11]) {
      return;
    }
    // The value is written big-endian, mirroring readInt32.
    data[offset] = (byte) (value >> 24 & 0xFF);
    data[offset + 1] = (byte) (value >> 16 & 0xFF);
    data[offset + 2] = (byte) (value >> 8 & 0xFF);
    data[offset + 3] = (byte) (value & 0xFF);
  }

}
