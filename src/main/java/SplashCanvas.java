/*
 * Shows a splash image for a set amount of shown time, then hands control to the game in Egg. The
 * constructor fills constants with encoded entries, loads the image resource and makes itself
 * current; startThread then runs a frame loop that decodes one constant and repaints each frame.
 * The image resource is read whole, RC4-decrypted with a key made by SHA-1 from header bytes and a
 * built-in key, and checked against a trailing SHA-1 digest. Cipher and digest state live in
 * shared instance fields, so their calls must run in the order verifyAndDecrypt uses.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class SplashCanvas extends Canvas implements Runnable {
	private int frameDelay;
	private long totalDuration;
	private long elapsedTime;
	public static MIDlet midlet;
	private Image splashImage;
	/**
	 * The first byte of the resource must equal this, or decryption is refused.
	 */
	private byte expectedVersion = 0x02;
	private final byte[] rc4State;
	private int rc4I;
	private int rc4J;
	private int stateA;
	private int stateB;
	private int stateC;
	private int stateD;
	private int stateE;
	/**
	 * Counts only bits of full 64-byte blocks already processed; finishDigest adds the buffered
	 * remainder.
	 */
	private long totalBits;
	private int blockLength;
	private byte[] block;
	private int[] schedule;

	/**
	 * RC4 key scheduling; the key must be non-empty because of i % key.length. Signed bytes still
	 * index correctly after & 0xFF: j 10, state byte 0xC8 (-56), key 5 gives -41 & 0xFF = 215, the
	 * same as (10 + 200 + 5) mod 256.
	 */
	private final void initRc4(byte[] key) {
		for (int i = 0; i < 256; ++i) {
			this.rc4State[i] = (byte) i;
		}

		int j = 0;
		for (int i = 0; i < 256; ++i) {
			j = (j + this.rc4State[i] + key[i % key.length]) & 0xFF;
			byte tmp = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = tmp;
		}

		this.rc4I = 0;
		this.rc4J = 0;
	}

	private final void rc4Process(byte[] data, int offset, int length) {
		this.rc4Transform(data, offset, data, offset, length);
	}

	/**
	 * Resumes from the saved rc4I and rc4J, so successive calls continue one keystream; input and
	 * output may be the same array.
	 */
	private final void rc4Transform(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
		int i = this.rc4I;
		int j = this.rc4J;

		for (int k = 0; k < length; ++k) {
			i = (i + 1) & 0xFF;
			j = (j + this.rc4State[i]) & 0xFF;
			byte tmp = this.rc4State[i];
			this.rc4State[i] = this.rc4State[j];
			this.rc4State[j] = tmp;
			output[outputOffset + k] = (byte) (input[inputOffset + k] ^ this.rc4State[(this.rc4State[i] + this.rc4State[j]) & 0xFF]);
		}

		this.rc4I = i;
		this.rc4J = j;
	}

	/**
	 * Allocates block and schedule, which finishDigest sets to null, so initDigest must come
	 * before each new digest.
	 */
	private final void initDigest() {
		this.stateA = 0x67452301;
		this.stateB = 0xEFCDAB89;
		this.stateC = 0x98BADCFE;
		this.stateD = 0x10325476;
		this.stateE = 0;
		this.totalBits = 0L;
		this.blockLength = 0;
		this.stateE = 0xC3D2E1F0;
		this.block = new byte[64];
		this.schedule = new int[80];
	}

	/**
	 * A partial block is topped up first only when the new data can complete it. Example:
	 * blockLength 7 and 16 new bytes is less than the 57 needed, so nothing is processed and
	 * blockLength becomes 23.
	 */
	private final void updateDigest(byte[] data, int offset, int length) {
		if (this.blockLength > 0) {
			int fillLength = 64 - this.blockLength;
			if (length >= fillLength) {
				System.arraycopy(data, offset, this.block, this.blockLength, fillLength);
				this.processBlock(this.block, 0);
				this.blockLength = 0;
				offset += fillLength;
				length -= fillLength;
			}
		}

		while (length >= 64) {
			this.processBlock(data, offset);
			offset += 64;
			length -= 64;
		}

		System.arraycopy(data, offset, this.block, this.blockLength, length);
		this.blockLength += length;
	}

	private final byte[] finalDigest() {
		byte[] result = new byte[20];
		this.finishDigest(result, 0);
		return result;
	}

	private final void finishDigest(byte[] output, int outputOffset) {
		if (this.block != null) {
			// Buffered bytes become bits: 23 bytes add 184.
			long bitCount = this.totalBits + (this.blockLength << 3);
			int i = this.blockLength;
			this.block[i++] = -128;
			// No room for the 8-byte length after the padding byte, so a zero-filled block is
			// processed first; blockLength 56 already gives i = 57 and needs this extra block.
			if (i > 56) {
				while (i < 64) {
					this.block[i++] = 0;
				}

				this.processBlock(this.block, 0);
				i = 0;
			}

			while (i < 56) {
				this.block[i++] = 0;
			}

			i = 56;
			writeInt(this.block, i, (int) (bitCount >> 32));
			writeInt(this.block, i + 4, (int) bitCount);
			this.processBlock(this.block, 0);
			// With block cleared, a second call just writes out the same state again.
			this.block = null;
			this.schedule = null;
		}

		writeInt(output, outputOffset, this.stateA);
		writeInt(output, outputOffset + 4, this.stateB);
		writeInt(output, outputOffset + 8, this.stateC);
		writeInt(output, outputOffset + 12, this.stateD);
		writeInt(output, outputOffset + 16, this.stateE);
	}

	/**
	 * SHA-1 compression of one 64-byte block: 16 big-endian words expand to 80, then four stages
	 * of 20 rounds each use their own mixing function and constant.
	 */
	private final void processBlock(byte[] data, int offset) {
		int[] w = this.schedule;
		int i;
		for (i = 0; i < 16; ++i) {
			// The top byte needs no mask, since its sign bits are shifted out.
			w[i] = data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
			offset += 4;
		}

		int t;
		for (t = 16; t < 80; ++t) {
			int tmp = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = tmp << 1 | tmp >>> 31;
		}

		int a = this.stateA;
		int b = this.stateB;
		int c = this.stateC;
		int d = this.stateD;
		int e = this.stateE;
		for (t = 0; t < 20; ++t) {
			i = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = i;
		}

		for (t = 20; t < 40; ++t) {
			i = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = i;
		}

		for (t = 40; t < 60; ++t) {
			i = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] + -1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = i;
		}

		for (t = 60; t < 80; ++t) {
			i = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + -899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = i;
		}

		this.stateA += a;
		this.stateB += b;
		this.stateC += c;
		this.stateD += d;
		this.stateE += e;
		this.totalBits += 512L;
	}

	private static void writeInt(byte[] data, int offset, int value) {
		data[offset] = (byte) (value >>> 24);
		data[offset + 1] = (byte) (value >>> 16);
		data[offset + 2] = (byte) (value >>> 8);
		data[offset + 3] = (byte) value;
	}

	/**
	 * Only allocates the cipher state; constants and midlet stay unset.
	 */
	public SplashCanvas() {
		this.rc4State = new byte[256];
	}

	public SplashCanvas(MIDlet midlet) {
		super();
		constants[0] = (int) 323278832;
		constants[1] = (int) 49328373;
		constants[2] = (int) -632518109;
		constants[3] = (int) -1326066669;
		constants[4] = (int) -672093985;
		constants[5] = (int) -1326066669;
		constants[6] = (int) 1207156354;
		constants[7] = (int) -2026923667;
		constants[8] = (int) -1844743895;
		constants[9] = (int) -1977363686;
		constants[10] = (int) -1720868164;
		constants[11] = (int) 798584226;
		constants[12] = (int) 1611979699;
		constants[13] = (int) 349942597;
		constants[14] = (int) -609008168;
		constants[15] = (int) 1839381569;
		constants[16] = (int) -1523871030;

		constants[17] = (int) 1014709504;
		constants[18] = (int) -892824645;
		constants[19] = (int) -1800206421;
		this.expectedVersion = 0x02;
		this.rc4State = new byte[256];
		this.frameDelay = 50;
		this.totalDuration = 2000L;
		this.elapsedTime = 0L;
		SplashCanvas.midlet = midlet;
		// A load failure calls notifyDestroyed before the splash is even shown.
		this.loadSplash();

		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public static Displayable getForeignDisplayable() {
		// Returns the current displayable unless there is none or it is a SplashCanvas.
		return Display.getDisplay(midlet).getCurrent() ==  null ? null : (Display.getDisplay(midlet).getCurrent() instanceof SplashCanvas ? null : Display.getDisplay(midlet).getCurrent());
	}

	public final void startThread() {
		Thread t = new Thread(this);
		t.start();
	}

	public final void run() {
		// Time advances only for frames drawn while shown, by at most frameDelay each. So at least
		// 41 frames run and all 20 constants are rewritten before startGame.
		while (this.elapsedTime <= this.totalDuration) {
			if (this.isShown()) {
				long startTime = System.currentTimeMillis();
				this.decodeNextConstant();
				this.repaint();
				this.serviceRepaints();
				// Example: a frame's work takes 12 ms, so the thread sleeps 38 ms and elapsedTime
				// grows by 38; 52 such frames reach 1976, still within 2000, so a 53rd runs.
				int delay = (int) (System.currentTimeMillis() - startTime);
				if (delay < this.frameDelay) {
					try {
						Thread.sleep(this.frameDelay - delay);
					} catch (Exception e) {
					}

					this.elapsedTime += this.frameDelay - delay;
				} else {
					// A frame that took 50 ms or more still counts only frameDelay.
					this.elapsedTime += this.frameDelay;
				}
			} else {
				// Until the queued setCurrent shows the splash, the thread waits without advancing time.
				Thread.yield();
			}
		}

		this.cleanup();

		try {
			// Exceptions from the hand-off are ignored, including a ClassCastException if midlet
			// is not an Egg.
			this.startGame();
		} catch (Exception e) {
		}
	}

	private final void cleanup() {
	}

	private final void loadSplash() {
		try {
			// Both strings are decoded at run time, and the lookup goes through the class of a
			// String. Any failure, such as a missing resource, ends in the catch below.
			InputStream in = decodeString("").getClass().getResourceAsStream(decodeString("0mlnnwj\u007fh({kh"));
			byte[] imageData = this.readAndDecrypt(in);
			in.close();
			this.splashImage = Image.createImage(imageData, 0, imageData.length);
		} catch (Exception e) {
			e.printStackTrace();
			midlet.notifyDestroyed();
		}
	}

	public final byte[] readAndDecrypt(InputStream in) {
		byte[] buffer = new byte[1024];
		int bytesRead = -1;

		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			// Reads in 1024-byte chunks until read returns 0 or -1.
			while ((bytesRead = in.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}

			byte[] rc4Key = new byte[16];
			// Each decoded part must give at least 8 bytes, or arraycopy throws and null is
			// returned.
			System.arraycopy(decodeString("nimkxk\u0080i").getBytes(), 0, rc4Key, 0, 8);
			System.arraycopy(decodeString("iaqh7bpc").getBytes(), 0, rc4Key, 8, 8);
			byte[] data = out.toByteArray();
			// Bad data throws IllegalArgumentException there, which the catch turns into null.
			return this.verifyAndDecrypt(rc4Key, data);
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * Entries 14 to 19 are read by the guards in Egg and TextWrapper, so they only match once the
	 * splash has decoded them.
	 */
	public static int[] constants = new int[20];

	private int constantIndex = 0;

	// Decodes one entry of constants per frame while the splash is shown.
	private void decodeNextConstant() {
		if (constantIndex < 20)
			constants[constantIndex] = (decodeString( "" +  (char)constants[constantIndex])).charAt(0);
		constantIndex++;
	}

	public final void startGame() throws Exception {
		((Egg) midlet).pauseGame();
		((Egg) midlet).resumeGame();
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		g.setColor(16777215);
		if (this.splashImage != null) {
			g.drawImage(this.splashImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	// Layout: version byte, 7 header bytes, RC4-encrypted body ending in a SHA-1 digest.
	private final byte[] verifyAndDecrypt(byte[] rc4Key, byte[] data) {
		int dataLength = data.length;
		// 36 is the smallest valid size: 8 header bytes, 8 bytes of length and marker, and a
		// 20-byte digest.
		if (dataLength < 36 || data[0] != this.expectedVersion) {
			throw new IllegalArgumentException();
		} else {
			this.initDigest();
			this.updateDigest(data, 1, 7);
			this.updateDigest(rc4Key, 0, rc4Key.length);
			// The RC4 key is the SHA-1 of header bytes 1 to 7 followed by the 16-byte key.
			this.initRc4(this.finalDigest());
			byte[] result = new byte[dataLength - 8];
			this.rc4Transform(data, 8, result, 0, dataLength - 8);
			this.initDigest();
			this.updateDigest(data, 0, 8);
			// The check covers all 8 header bytes plus the plaintext except its last 20 bytes.
			// Example: dataLength 100 gives 92 plaintext bytes, digest over the first 72, compared
			// with bytes 72 to 91.
			this.updateDigest(result, 0, dataLength - 28);
			byte[] digest = this.finalDigest();

			for (int i = 0; i < 20; ++i) {
				if (digest[i] != result[dataLength - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}

			int decryptedLength = readInt(result, 0);
			int checksum = readInt(result, 4);
			// The array is sized by the stored length, but dataLength - 36 bytes are copied into
			// it, so the stored length must be at least that; any extra stays zero.
			byte[] decryptedData = new byte[decryptedLength];
			// The second word must be -1, all bits set.
			if (checksum != -1) {
				throw new IllegalArgumentException();
			} else {
				System.arraycopy(result, 8, decryptedData, 0, dataLength - 36);
				return decryptedData;
			}
		}
	}

	private static int readInt(byte[] data, int offset) {
		// Big-endian, each byte masked to unsigned first.
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | data[offset + 3] & 0xFF;
	}

	public static String decodeString(String s) {
		char[] c, t;
		c = new char[s.length()];
		s.getChars(0, s.length(), c, 0);
		int i;
		for (i = 0; i < c.length; i++) {
			// Each char has 1 subtracted, then is XORed with its index: code 0x50 at index 2 gives
			// 0x4F ^ 2 = 0x4D.
			c[i] = (char) ((c[i] - 1) ^ i);
		}

		t = new char[s.length()];
		for (i = 0; i < t.length; i++) {
			t[i] = c[i];
		}
		return new String(t);
	}
}
