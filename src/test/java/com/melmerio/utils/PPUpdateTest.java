/*
 * Drives PPUpdate through the file store and a scripted serial line: setUp gives each test an
 * empty store folder, captures output in sent and installs the callbacks and asset reader. Each
 * test writes assets, queues replies with pad and runs an update, then checks the stored files,
 * the bytes in sent and the recorded messages and bauds. The challenge and authAnswer helpers let
 * one reply depend on what was sent before it.
 */
package com.melmerio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.melmerio.trans.api.ExComm;

/**
 * Runs the library as the calling app does. ExComm.in holds the pad's replies in the order that
 * the code asks for them; ExComm.out collects what is sent to the pad.
 */
public class PPUpdateTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File assets, store;
	private final List<String> shown = new ArrayList<>();
	private final List<Integer> bauds = new ArrayList<>();
	private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
	/**
	 * The lambda reads assets when open is called, not when the field is built, so it sees the
	 * folder that setUp creates afterwards.
	 */
	private final UpdateFileReader.AssetsFileReader.AssetsReader reader = name -> new FileInputStream(new File(assets, name));
	private final PPUpdate.UpdateSerialPortAndShowOper ui = new PPUpdate.UpdateSerialPortAndShowOper() {
		public void setPortBauds(int baud, byte data, byte stop, byte parity, byte flow) {
			bauds.add(baud);
		}
		public int displayContentCallback(String contentStr) {
			shown.add(contentStr);
			return 0;
		}
		public int downloadProgressCallback(String progress_count, int count, int progress) {
			return 0;
		}
		public int getTheOriginalBaud() {
			return 9600;
		}
	};

	@Before
	public void setUp() throws IOException {
		assets = tmp.newFolder("assets");
		store = tmp.newFolder("store");
		// The file store looks this property up on every call, so each test's stored files land in
		// its own empty folder.
		System.setProperty("fileex.dir", store.getPath());
		ExComm.out = sent;
		PPUpdate.setiUpdateShowOper(ui);
		// The reader lives in a static field; reinstalling it here undoes the failing reader that
		// one test sets.
		UpdateFileReader.AssetsFileReader.setAssetsReader(reader);
	}

	// AUTH in the replies stands for the pad's answer to the challenge it was sent last
	private void pad(byte[]... replies) {
		// A reply is taken from the queue only once the previous one is drained and the code reads
		// again, so AUTH is turned into an answer after the challenge it answers has been sent.
		final Deque<byte[]> queue = new ArrayDeque<>(Arrays.asList(replies));
		ExComm.in = new InputStream() {
			private ByteArrayInputStream now = new ByteArrayInputStream(new byte[0]);
			@Override
			public int available() {
				if (now.available() == 0 && !queue.isEmpty()) {
					byte[] next = queue.poll();
					// The check is by identity, so only the AUTH constant is replaced; any other
					// empty array would be delivered as an empty reply.
					now = new ByteArrayInputStream(next == AUTH ? packet(0xB101, authAnswer()) : next);
				}
				return now.available();
			}
			@Override
			public int read() {
				return available() > 0 ? now.read() : -1;
			}
		};
	}

	// RS232 frame: 0x02, cmd, length high, length low, data, 0x03
	private static byte[] frame(int cmd, byte[] data) {
		byte[] f = new byte[data.length + 5];
		f[0] = 0x02;
		f[1] = (byte) cmd;
		f[2] = (byte) (data.length >> 8);
		f[3] = (byte) data.length;
		System.arraycopy(data, 0, f, 4, data.length);
		f[data.length + 4] = 0x03;
		return f;
	}

	// V10 packet: 0x02, cmd, length, data, then CRC-16 (0x1021, start 0) over all but the 0x02
	private static byte[] packet(int cmd, byte[] data) {
		byte[] p = new byte[data.length + 7];
		p[0] = 0x02;
		p[1] = (byte) (cmd >> 8);
		p[2] = (byte) cmd;
		p[3] = (byte) (data.length >> 8);
		p[4] = (byte) data.length;
		System.arraycopy(data, 0, p, 5, data.length);
		int crc = 0;
		// The loop starts at index 1, so the CRC covers the command, length and data bytes but not
		// the leading 0x02; for OK those are B0 00 00 01 00.
		for (int i = 1; i < data.length + 5; i++) {
			crc ^= (p[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++) {
				// Bits shifted past bit 15 stay in crc but never feed back into the test or the
				// XOR, so the two bytes written below hold the 16-bit CRC.
				crc = (crc & 0x8000) != 0 ? crc << 1 ^ 0x1021 : crc << 1;
			}
		}
		p[data.length + 5] = (byte) (crc >> 8);
		p[data.length + 6] = (byte) crc;
		return p;
	}

	// The reply to cmd 46: one record of a 20-byte name, a length byte and the value
	private static byte[] version(String name, String value) {
		// Byte 0 is a record count of 1; the new array zero-pads the name to 20 bytes, so a name
		// must fit in 20, and length() equals the byte count only for ASCII text.
		byte[] d = new byte[22 + value.length()];
		d[0] = 1;
		System.arraycopy(name.getBytes(), 0, d, 1, name.length());
		d[21] = (byte) value.length();
		System.arraycopy(value.getBytes(), 0, d, 22, value.length());
		return frame(46, d);
	}

	// The reply to cmd 45: a status byte and 30 bytes of terminal info
	private static byte[] termInfo(String info) {
		byte[] d = new byte[31];
		System.arraycopy(info.getBytes(), 0, d, 1, info.length());
		return frame(45, d);
	}

	private static final byte[] OK = packet(0xB000, new byte[] {0});
	private static final byte[] ACK = {'A'};
	private static final byte[] AUTH = new byte[0];

	// The 8 bytes of the last challenge (0xB100) sent to the pad
	private byte[] challenge() {
		byte[] out = sent.toByteArray();
		// Scanning backwards finds the latest challenge: 0x02, 0xB1, 0x00, the length 0x0008 and
		// eight data bytes make 13, so the first start worth trying is length - 13.
		for (int i = out.length - 13; i >= 0; i--) {
			if (out[i] == 0x02 && out[i + 1] == (byte) 0xB1 && out[i + 2] == 0 && out[i + 3] == 0 && out[i + 4] == 8) {
				return Arrays.copyOfRange(out, i + 5, i + 13);
			}
		}
		return null;
	}

	// The pad's answer to the authentication: the DES of the code's random, its own random, its type
	private byte[] authAnswer() {
		try {
			Cipher des = Cipher.getInstance("DES/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(new byte[8], "DES"));
			// The 8-byte challenge is exactly one DES block, and copyOf zero-fills the answer out
			// to the 32 bytes of the reply.
			return Arrays.copyOf(des.doFinal(challenge()), 32);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private void ini(String version, String appname) throws IOException {
		// The spaces in "appnum = 1" make the lookup depend on IniReader trimming both sides of
		// the key and value.
		String text = "[APPNUM]\nappnum = 1\n[APP01]\nversion=" + version + "\nappname=" + appname + "\n";
		Files.write(new File(assets, "pp_update.ini").toPath(), text.getBytes());
	}

	private byte[] image(String name, int len) throws IOException {
		byte[] data = new byte[len];
		for (int i = 0; i < len; i++) {
			data[i] = (byte) (i * 7 % 251);
		}
		Files.write(new File(assets, name).toPath(), data);
		return data;
	}

	private byte[] stored(String name) throws IOException {
		return Files.readAllBytes(new File(store, name).toPath());
	}

	private static int le(byte[] b, int off) {
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt(off);
	}

	@Test
	public void autoUpdateCopiesAndRegistersTheImageOnV10pa() throws IOException {
		byte[] img = image("pad.bin", 5000);
		ini("V10PAA015121500", "pad.bin");
		pad(version("PINPAD_APPVER", "V10PAA015120100"), termInfo("V10PA0"), version("PINPAD_APPVER", "V10PAA015120100"));
		assertEquals(0, PPUpdate.PPAutoUpdate(ui, reader));
		assertArrayEquals(img, stored("app.bin"));
		byte[] head = stored("TmsHead");
		assertEquals(TMSHEAD.StructSize, head.length);
		assertEquals(1, le(head, 0));
		assertEquals("app.bin\0", new String(head, 4, 8));
		assertEquals(1, le(head, 28));
		assertEquals(1 ^ 0 ^ 1, le(head, TMSHEAD.StructSize - 4));
		byte[] table = stored("TmsUpdateTable");
		assertEquals(480, table.length);
		assertEquals("app.bin\0", new String(table, 0, 8));
		// "\1\7app.bin" is a count of 1, a name length of 7 and the name, 9 data bytes in all.
		byte[] update = frame(47, "\1\7app.bin".getBytes());
		byte[] out = sent.toByteArray();
		assertArrayEquals(update, Arrays.copyOfRange(out, out.length - update.length, out.length));
	}

	@Test
	public void autoUpdateDownloadsTheImageOnV10p() throws IOException {
		byte[] img = image("v10.bin", 10300);
		ini("V10P0A015121500", "v10.bin");
		// Replies in the order the code asks for them: version, terminal info, a bare ACK byte, an
		// empty 0xB003 packet, the authentication answer, then fourteen OK packets.
		byte[][] replies = new byte[19][];
		replies[0] = version("PINPAD_APPVER", "V10P0A015120100");
		replies[1] = termInfo("V10P00");
		replies[2] = ACK;
		replies[3] = packet(0xB003, new byte[0]);
		replies[4] = AUTH;
		Arrays.fill(replies, 5, 19, OK);
		pad(replies);
		assertEquals(0, PPUpdate.PPAutoUpdate(ui, reader));
		assertEquals(Arrays.asList(115200, 9600), bauds);
		// the data packets (0xB202) carry a 5-byte header, then the image's bytes in order
		byte[] out = sent.toByteArray();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// A 0xB202 packet's length includes the 5-byte header, so its data starts at i + 10 and
		// runs len - 5 bytes; adding len + 6 lands on the packet's last CRC byte, and i++ then
		// steps past it.
		for (int i = 0; i + 5 < out.length; i++) {
			if (out[i] == 0x02 && out[i + 1] == (byte) 0xB2 && out[i + 2] == 0x02) {
				int len = (out[i + 3] & 0xFF) << 8 | out[i + 4] & 0xFF;
				data.write(out, i + 10, len - 5);
				i += len + 6;
			}
		}
		assertArrayEquals(img, data.toByteArray());
	}

	@Test
	public void v10paTwiceKeepsOneHeadEntry() throws IOException {
		image("pad.bin", 3000);
		pad(version("PINPAD_APPVER", "V10PAA015120100"), version("PINPAD_APPVER", "V10PAA015120100"));
		assertEquals(0, PPUpdate.PinPadUpdate_V10pa("pad.bin"));
		assertEquals(0, PPUpdate.PinPadUpdate_V10pa("pad.bin"));
		assertEquals(1, le(stored("TmsHead"), 0));
	}

	@Test
	public void debugPutAndGetTmsHeadShowsBothEntries() {
		SelfDefinedUpdate.debugPutAndGetTmsHead();
		String text = shown.get(0);
		assertTrue(text, text.contains("BinfileNum= 2"));
		assertTrue(text, text.contains("BinFile[0].BinFileName= file1.txt"));
		assertTrue(text, text.contains("BinFile[0].BinFileLen= 96"));
		assertTrue(text, text.contains("BinFile[0].BinFileType= 1"));
		assertTrue(text, text.contains("BinFile[1].BinFileName= file2.txt"));
		assertTrue(text, text.contains("BinFile[1].BinFileLen= 97"));
		assertTrue(text, text.contains("BinFile[1].BinFileType= 2"));
	}

	// PPAutoUpdate with a one-entry ini, the pad answering one version record
	private int autoUpdate(String iniVersion, String appname, String record, String padVersion) throws IOException {
		// Each call rewrites the ini and replaces the replies, but the stored files and sent keep
		// whatever earlier calls in the same test left.
		ini(iniVersion, appname);
		pad(version(record, padVersion));
		return PPUpdate.PPAutoUpdate(ui, reader);
	}

	@Test
	public void autoUpdateReturnCodes() throws IOException {
		image("pad.bin", 100);
		assertEquals("no version", 1, autoUpdate("V10PAA015121500", "pad.bin", "OTHER_VER", "V10PAA015120100"));
		assertEquals("missing image", 2, autoUpdate("V10PAA015121500", "missing.bin", "PINPAD_APPVER", "V10PAA015120100"));
		assertEquals("no entry at or below the pad's prefix", 2, autoUpdate("V10PBA015121500", "pad.bin", "PINPAD_APPVER", "V10PAA015120100"));
		assertEquals("not newer", 3, autoUpdate("V10PAA015120100", "pad.bin", "PINPAD_APPVER", "V10PAA015120100"));
		// V1000A015092500 is read with the prefix V10PA, so the entry matches and its date decides
		assertEquals("pad's date not above 150925", 4, autoUpdate("V10PAA015121500", "pad.bin", "PINPAD_APPVER", "V1000A015092500"));
	}

	@Test
	public void v10pRefusesAWrongAuthenticationASmallImageAndAFailedRead() throws IOException {
		image("big.bin", 10300);
		image("small.bin", 5000);
		// With no AUTH marker the answer is never computed from the challenge, so it stays 32 zero
		// bytes.
		pad(ACK, packet(0xB003, new byte[0]), packet(0xB101, new byte[32]));
		assertEquals("wrong DES answer", 2, PPUpdate.PinPadUpdate_V10P("big.bin"));
		byte[] first = challenge();
		pad(ACK, packet(0xB003, new byte[0]), AUTH, OK);
		assertEquals("image under 10 KB", 1, PPUpdate.PinPadUpdate_V10P("small.bin"));
		assertFalse("a fresh challenge each time", Arrays.equals(first, challenge()));
		// the image can't be opened after its size and first two chunks are read
		int[] opens = {0};
		// opens is an array so the lambda can count into it; every open after the third, of any
		// asset, throws IOException.
		UpdateFileReader.AssetsFileReader.setAssetsReader(name -> {
			if (++opens[0] > 3) {
				throw new IOException(name);
			}
			return reader.open(name);
		});
		pad(ACK, packet(0xB003, new byte[0]), AUTH, OK, OK, OK, OK, OK);
		assertEquals("read failed partway", 1, PPUpdate.PinPadUpdate_V10P("big.bin"));
	}

	@Test
	public void v10paWithAMissingImageWritesAndSendsNothing() {
		// An empty queue gives no reply; the test expects a return of 2, only the first of the two
		// messages checked, an empty store folder and nothing sent.
		pad();
		assertEquals(2, PPUpdate.PinPadUpdate_V10pa("missing.bin"));
		assertTrue(shown.contains("无应用\r\n"));
		assertFalse(shown.contains("开始更新\r\n"));
		assertEquals(0, store.list().length);
		assertEquals(0, sent.size());
	}
}
