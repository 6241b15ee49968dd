/*
 * Starts one engine before all tests and keeps its file system in a shared field. Each test builds
 * its own input in memory and drives one engine class through its public calls. The inputs are XML
 * text, PNG and palette bytes written with ImageIO, a pak archive, MIDI and WAV data from
 * javax.sound, and local HTTP and HTTPS servers. Helpers wrap bytes as FGData and back, read
 * pixels from images, and run a call while catching the engine's fatal flag. The tests that write
 * files share one record store, and the file-system test reinitialises fs at its end.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.BeforeClass;
import org.junit.Test;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The engine classes, and the parts of them that no game code reaches yet, each driven through its
 * own public calls on input made here, inside one running engine (its file system, record store
 * and timers).
 */
public class EngineLibraryTest
{
	static FGFileSystem fs;

	@BeforeClass
	public static void startEngine() throws Exception
	{
		fs = GameHost.startEngine().getFileSystem();
	}

	/**
	 * Wraps the bytes in an FGData whose data length is the whole array.
	 */
	static FGData data(byte[] bytes)
	{
		FGData d = new FGData();
		d.adopt(bytes, bytes.length);
		return d;
	}

	/**
	 * Uses the platform's default charset. All text passed here is ASCII, so bytes and characters
	 * match one for one.
	 */
	static FGData data(String text)
	{
		return data(text.getBytes());
	}

	/**
	 * Copies only the first m_dataLength bytes of m_data, the part the tests compare.
	 */
	static byte[] bytes(FGData d)
	{
		byte[] b = new byte[d.m_dataLength];
		System.arraycopy(d.m_data, 0, b, 0, b.length);
		return b;
	}

	/** Runs r and returns the fatal it raised, or null. An earlier fatal (missing game data) is set aside first, and this one after. */
	static String fatalOf(Runnable r)
	{
		FGEngine e = FGEngine.getEngine();
		e.m_bFailed = false;
		r.run();
		String fatal = e.hasFailed() ? e.m_failStr : null;
		e.m_bFailed = false;
		return fatal;
	}

	/**
	 * Returns ARGB values in row-major order, so pixel (x, y) sits at index y * width + x. The
	 * expected arrays use the same layout.
	 */
	static int[] pixels(FGImage image)
	{
		Image img = image.getJavaImage();
		int[] rgb = new int[img.getWidth() * img.getHeight()];
		img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
		return rgb;
	}

	@Test
	public void xmlReaderReadsATagTreeAndRefusesAMismatchedClose()
	{
		String xml = "<army>\n <name> Rome </name>\n <unit><hp>3</hp></unit>\n <unit><hp>12</hp></unit>\n</army>\n";
		FGXMLReader root = new FGXMLReader();
		assertTrue(root.init(data(xml)));
		FGXMLReader army = root.getTag("army", 0);
		// The spaces around Rome in the source are not in the result, while the contents of a unit
		// come back as its inner markup, unchanged.
		assertEquals("Rome", army.getTagContents("name", 0).getNativeString());
		assertEquals(2, army.getTagCount("unit"));
		assertEquals(12, army.getTag("unit", 1).getTagInt("hp", 0));
		assertEquals("<hp>3</hp>", army.getTagContents("unit", 0).getNativeString());

		// The same text is stored as a file so that init by file name is checked to read through
		// the file system.
		assertTrue(fs.putFile("army.xml", data(xml)));
		FGXMLReader fromFile = new FGXMLReader();
		assertTrue(fromFile.init("army.xml"));
		assertEquals(3, fromFile.getTag("army", 0).getTag("unit", 0).getTagInt("hp", 0));

		// The close tags cross, with army closed while unit is still open, so init must return
		// false.
		assertFalse(new FGXMLReader().init(data("<army><unit>3</army></unit>")));
	}

	@Test
	public void pathGoesRoundAnObstacleAndGetNextTileWalksItToTheGoal()
	{
		// 10 x 10 tiles of 16 px; a wall in tile column 4 from row 0 to row 7
		FGPath path = new FGPath();
		path.init(160, 160, 16, 16);
		path.addObstacleRect(64, 0, 16, 128);
		// Goes from the centre of tile (0,0) to the centre of tile (9,0), in pixels. The wall
		// spans y 0 to 127, so the route has to pass below row 7.
		assertTrue(path.findPath(8, 8, 152, 8));
		assertEquals(152, path.getWaypointX(path.getNumWaypoints() - 1));
		assertEquals(8, path.getWaypointY(path.getNumWaypoints() - 1));

		int tx = 0, ty = 0, steps = 0;
		// Follows getNextTile one tile at a time. The cap of 100 steps stops a broken route from
		// looping for ever.
		while (!(tx == 9 && ty == 0) && steps < 100)
		{
			int d = path.getNextTile(tx, ty);
			// nx is kept aside because getNavY still needs the old tx.
			int nx = path.getNavX(tx, ty, d);
			ty = path.getNavY(tx, ty, d);
			tx = nx;
			assertFalse("walked into the wall at " + tx + "," + ty, tx == 4 && ty <= 7);
			steps++;
		}
		// the shortest way with diagonal steps: 8 down to the wall's end at (4,8), 8 up to (9,0)
		assertEquals(16, steps);

		// (70, 40) lies in tile (4, 2), inside the wall, so no path exists.
		assertFalse(path.findPath(8, 8, 70, 40));

		// a maze of 31 walls, each with its gap on the other row: more turns than MAX_WAYPOINTS
		FGPath maze = new FGPath();
		maze.init(64 * 16, 2 * 16, 16, 16);
		// c runs over the even columns 2 to 62, giving 31 walls. c / 2 % 2 alternates the row: c =
		// 2 gives row 1 and c = 4 gives row 0, so each wall forces a turn.
		for (int c = 2; c < 64; c += 2)
			maze.addObstacleRect(c * 16, (c / 2 % 2) * 16, 16, 16);
		assertTrue(maze.findPath(8, 8, 63 * 16 + 8, 8));
		int n = maze.getNumWaypoints();
		// The route reaches the goal even though it needs more waypoints than MAX_WAYPOINTS.
		assertTrue(n > FGPath.MAX_WAYPOINTS);
		assertEquals(63 * 16 + 8, maze.getWaypointX(n - 1));
	}

	@Test
	public void fixedAnglesAndVectorsKeepTheirValues()
	{
		// 45 degrees is 512 fourkays
		assertEquals(45, FGFixed.toDegrees(FGFixed.toFixed(512)));
		// Printing 45 degrees directly and printing 512 converted to degrees must give the same
		// text.
		assertEquals(FGFixed.toFGString(FGFixed.toFixed(45)).getNativeString(),
				FGFixed.toDegreesFGString(FGFixed.toFixed(512)).getNativeString());

		FGVector v = new FGVector();
		v.m_fixX = FGFixed.toFixed(3);
		v.m_fixY = FGFixed.toFixed(-4);
		// toFixed(1) / 2 is one half in fixed point, so x goes from 3 to 1.5, which is toFixed(3)
		// / 2.
		v.scalarMultiply(FGFixed.toFixed(1) / 2);
		assertEquals(FGFixed.toFixed(3) / 2, v.m_fixX);
		// Scaling by zero must clear both components, the negative y as well.
		v.scalarMultiply(0);
		assertEquals(0, v.m_fixX);
		assertEquals(0, v.m_fixY);
	}

	/** The rows of the image that hold the colour, first and last; -1 where none does. */
	static int[] rowsWith(Image img, int rgb)
	{
		int w = img.getWidth(), h = img.getHeight();
		int[] row = new int[w];
		int first = -1, last = -1;
		for (int y = 0; y < h; y++)
		{
			img.getRGB(row, 0, w, 0, y, w, 1);
			for (int x = 0; x < w; x++)
				if ((row[x] & 0xFFFFFF) == rgb)
				{
					if (first == -1)
						first = y;
					last = y;
					// One matching pixel is enough to mark the row, so the scan moves on to the
					// next row.
					break;
				}
		}
		return new int[] {first, last};
	}

	@Test
	public void stdMenuLeavesRoomForAWrappedTitleAndScrollsInsideAShorterModel()
	{
		CVEngine e = (CVEngine) FGEngine.getEngine();
		// The selector colour 0x123456 is used only for the selection bar, so the rows that hold
		// it show where the selected item is drawn.
		int selector = 0x123456, w = e.getScreenWidth(), h = e.getScreenHeight();
		FGStdMenu menu = new FGStdMenu();
		FGFont font = e.m_mainFont;
		menu.init(font, font, null, null, 0xFF00FF, 0xFF00FF, selector);
		FGMenuModel model = menu.getModel();
		String line = "a title long enough to wrap onto more than one line of this menu ";
		// Three copies of the long line make the title wrap over several lines, and the title area
		// must grow to hold them.
		model.setTitle(line + line + line);
		assertTrue(menu.getTitleAreaHeight() > 2 * font.getLineSpacing() + font.getHeight());
		model.addMenuItem("one", 1);
		model.addMenuItem("two", 2);
		// Selects the last of the two items, so the bar is drawn at the bottom of the menu.
		model.setSelectionID(2);
		menu.modelChanged();
		Image img = Image.createImage(w, h);
		menu.drawSelf(new FGGraphics(img.getGraphics()));
		// The menu is centred vertically on the screen, so top is its first row.
		int top = (h - menu.getHeight()) / 2;
		// the last item's selection bar ends at the menu's inner bottom edge
		assertEquals(top + menu.getHeight() - 3, rowsWith(img, selector)[1]);

		// Adds items 3 up to MAX_MENU_ITEMS, which fills the model to its maximum so that the list
		// no longer fits.
		for (int i = 3; i <= FGMenuModel.MAX_MENU_ITEMS; i++)
			model.addMenuItem("more", i);
		menu.modelChanged();
		// Moving down MAX_MENU_ITEMS times reaches the bottom of the list, which has to scroll it.
		for (int i = 0; i < FGMenuModel.MAX_MENU_ITEMS; i++)
			menu.selectionDown();
		assertTrue("scrolled", menu.m_scroll > 0);
		// The scroll left by the long model must not carry over: after modelChanged the first
		// item's bar has to sit right under the short title.
		model.reset();
		model.setTitle("short");
		model.addMenuItem("one", 1);
		model.addMenuItem("two", 2);
		menu.modelChanged();
		img = Image.createImage(w, h);
		menu.drawSelf(new FGGraphics(img.getGraphics()));
		// the first item, selected, is drawn in the first row under the title
		assertEquals((h - menu.getHeight()) / 2 + 4 + menu.getTitleAreaHeight(), rowsWith(img, selector)[0]);
	}

	@Test
	public void tripleTapCyclesALetterCommitsOnPauseOrOtherKeyAndHonoursFlags() throws Exception
	{
		FGTripleTapEntry entry = new FGTripleTapEntry();
		entry.init(null);
		// Two presses of 4 cycle that key's letters to h, which stays pending. The tick leaves it
		// shown in the string.
		entry.keyPressed('4');
		entry.keyPressed('4');
		entry.tick();
		assertEquals("h", entry.getString().getNativeString());
		// Waiting past LETTER_TIMEOUT and ticking commits h, so the next 4 starts a new letter
		// instead of cycling h further.
		Thread.sleep(FGTripleTapEntry.LETTER_TIMEOUT + 100);
		entry.tick();
		entry.keyPressed('4');
		entry.keyPressed('4');
		entry.keyPressed('4');
		// Three presses of 4 end on i, and pressing 2 commits i at once and starts a. The result
		// is therefore hia.
		entry.keyPressed('2');
		assertEquals("hia", entry.getString().getNativeString());

		FGTripleTapEntry upper = new FGTripleTapEntry();
		upper.init(null);
		upper.setFlags(FGTripleTapEntry.FLAG_UPPERCASE_LETTERS_ONLY);
		upper.keyPressed('2');
		upper.keyPressed('2');
		// With uppercase letters only, 2 2 gives B and 0 commits it without adding a character. 7
		// then gives P.
		upper.keyPressed('0');
		upper.keyPressed('7');
		assertEquals("BP", upper.getString().getNativeString());

		FGTripleTapEntry digits = new FGTripleTapEntry();
		digits.init(null);
		digits.setFlags(FGTripleTapEntry.FLAG_NUMBERS_ONLY);
		// With numbers only, each key enters its own digit at once, so pressing 7 twice gives two
		// 7s rather than a cycle.
		digits.keyPressed('7');
		digits.keyPressed('7');
		digits.keyPressed('0');
		assertEquals("770", digits.getString().getNativeString());
	}

	@Test
	public void imageMakerHandsBackTheDrawnPixels()
	{
		int red = 0xFF0000, green = 0x00FF00, blue = 0x0000FF;
		FGImageMaker maker = new FGImageMaker();
		maker.init(8, 6);
		maker.setPixel(7, 0, red);
		maker.drawLine(0, 0, 5, 0, green);
		maker.drawLine(7, 1, 7, 5, blue);
		maker.drawLine(0, 2, 4, 4, red);

		int[] expected = new int[8 * 6];
		// Drawn pixels come back opaque, with alpha FF over the RGB value. Pixels that were never
		// drawn stay 0.
		expected[7] = 0xFF000000 | red;
		// The green line covers x 0 to 5 of row 0. It stops short of x = 7, so the red pixel set
		// there survives.
		for (int x = 0; x <= 5; x++)
			expected[x] = 0xFF000000 | green;
		for (int y = 1; y <= 5; y++)
			expected[y * 8 + 7] = 0xFF000000 | blue;
		// The pixels of the line from (0,2) to (4,4): y rises by one every two steps in x.
		int[][] diagonal = {{0, 2}, {1, 2}, {2, 3}, {3, 3}, {4, 4}};
		for (int i = 0; i < diagonal.length; i++)
			expected[diagonal[i][1] * 8 + diagonal[i][0]] = 0xFF000000 | red;

		FGImage image = maker.getImage();
		assertEquals(8, image.getWidth());
		assertEquals(6, image.getHeight());
		assertArrayEquals(expected, pixels(image));
	}

	@Test
	public void paletteChangerRecoloursAnIndexedPngAndRefusesBadData() throws Exception
	{
		// A four-entry palette of red, green, blue and white. Setting sample x to x below makes
		// pixel x use entry x.
		byte[] r = {(byte) 0xFF, 0, 0, (byte) 0xFF};
		byte[] g = {0, (byte) 0xFF, 0, (byte) 0xFF};
		byte[] b = {0, 0, (byte) 0xFF, (byte) 0xFF};
		BufferedImage indexed = new BufferedImage(4, 1, BufferedImage.TYPE_BYTE_INDEXED,
				new IndexColorModel(8, 4, r, g, b));
		for (int x = 0; x < 4; x++)
			indexed.getRaster().setSample(x, 0, 0, x);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(indexed, "png", png);

		// red becomes 0x102030, blue becomes yellow
		ByteArrayOutputStream plf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(plf);
		// After the six-byte header come the ints 1 and 2, then twelve bytes: two pairs of an old
		// and a new RGB triple, as the comment above describes.
		out.writeBytes("FGPLDF");
		out.writeInt(1);
		out.writeInt(2);
		out.write(new byte[] {(byte) 0xFF, 0, 0, 0x10, 0x20, 0x30, 0, 0, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0});

		FGPaletteChanger changer = new FGPaletteChanger();
		assertNull(fatalOf(() -> changer.init(data(plf.toByteArray()))));
		FGData pngData = data(png.toByteArray());
		FGImage image = changer.createRepalettedImage(pngData);
		// Green and white have no mapping and keep their colours. The four pixels show that only
		// the palette changed.
		assertArrayEquals(new int[] {0xFF102030, 0xFF00FF00, 0xFFFFFF00, 0xFFFFFFFF}, pixels(image));

		// the PLTE chunk's CRC matches its new bytes
		byte[] p = bytes(pngData);
		// A PNG chunk stores its length in the 4 big-endian bytes before its type. The CRC covers
		// the type and the data and follows right after the data.
		int at = new String(p, "ISO-8859-1").indexOf("PLTE");
		int len = ((p[at - 4] & 0xFF) << 24) | ((p[at - 3] & 0xFF) << 16) | ((p[at - 2] & 0xFF) << 8) | (p[at - 1] & 0xFF);
		CRC32 crc = new CRC32();
		crc.update(p, at, 4 + len);
		int stored = ((p[at + 4 + len] & 0xFF) << 24) | ((p[at + 5 + len] & 0xFF) << 16)
				| ((p[at + 6 + len] & 0xFF) << 8) | (p[at + 7 + len] & 0xFF);
		assertEquals((int) crc.getValue(), stored);

		byte[] bad = plf.toByteArray();
		// Changing a byte inside the six-byte header makes init fail with invalid plf data.
		// split(":")[0] keeps only the text before any detail that follows a colon.
		bad[5] = 'X';
		assertEquals("invalid plf data", fatalOf(() -> new FGPaletteChanger().init(data(bad))).split(":")[0]);
	}

	/**
	 * Builds an FGPAK archive: 5 magic bytes, version 1, a file count, then per file its name
	 * length, name, length written twice and data offset, then the contents in order. The header
	 * size is summed first so that the offsets point past the table. For two 8-character names
	 * that is 13 + 2 * (4 + 8 + 12) = 61, so with 7 bytes in the first file the second starts at
	 * 68.
	 */
	static byte[] pak(String[] names, byte[][] contents) throws Exception
	{
		int header = 5 + 4 + 4;
		for (int i = 0; i < names.length; i++)
			header += 4 + names[i].length() + 12;
		ByteArrayOutputStream pak = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pak);
		out.writeBytes("FGPAK");
		out.writeInt(1);
		out.writeInt(names.length);
		int offset = header;
		for (int i = 0; i < names.length; i++)
		{
			out.writeInt(names[i].length());
			out.writeBytes(names[i]);
			out.writeInt(contents[i].length);
			out.writeInt(contents[i].length);
			out.writeInt(offset);
			offset += contents[i].length;
		}
		for (int i = 0; i < names.length; i++)
			out.write(contents[i]);
		return pak.toByteArray();
	}

	/**
	 * Ticks the downloader every 10 ms until it reports DONE or ERROR, and fails the test after 10
	 * s.
	 */
	static int download(FGContentDownloader dl, String url) throws Exception
	{
		FGData buffer = new FGData();
		buffer.init(4096);
		dl.beginDownload(url, buffer);
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			dl.tick();
			int state = dl.getState();
			if (state == FGContentDownloader.DOWNLOADER_STATE_DONE || state == FGContentDownloader.DOWNLOADER_STATE_ERROR)
				return state;
			Thread.sleep(10);
		}
		throw new AssertionError("download did not end");
	}

	@Test
	public void contentDownloaderExtractsAPakIntoTheFileSystemAndPakReadersServeFilesByName() throws Exception
	{
		String[] names = {"map1.dat", "note.txt"};
		byte[][] contents = {{1, 2, 3, 4, 5, 6, 7}, "twelve bytes".getBytes()};
		byte[] pak = pak(names, contents);

		// Port 0 asks the system for a free port, and getAddress().getPort() reads which port it
		// chose.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/content.pak", ex -> {
			ex.sendResponseHeaders(200, pak.length);
			OutputStream body = ex.getResponseBody();
			body.write(pak);
			body.close();
		});
		server.createContext("/broken.pak", ex -> {
			ex.sendResponseHeaders(500, -1);
			ex.close();
		});
		server.start();
		try
		{
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// note.txt already exists with other text, so the download has to replace it.
			assertTrue(fs.putFile("note.txt", data("an older note")));
			FGContentDownloader dl = new FGContentDownloader();
			dl.init(null);
			assertEquals(FGContentDownloader.DOWNLOADER_STATE_DONE, download(dl, base + "/content.pak"));
			// a file system reading the record store afresh sees them too: the FAT was written
			FGFileSystem reread = new FGFileSystem();
			reread.init();
			for (int i = 0; i < names.length; i++)
			{
				assertArrayEquals(names[i], contents[i], bytes(fs.getFile(names[i])));
				assertEquals(names[i], contents[i].length, fs.getFileLength(names[i]));
				assertArrayEquals(names[i], contents[i], bytes(reread.getFile(names[i])));
			}

			// /broken.pak answers 500 with no body, and the downloader must end in ERROR with
			// ERROR_NETWORK.
			assertEquals(FGContentDownloader.DOWNLOADER_STATE_ERROR, download(dl, base + "/broken.pak"));
			assertEquals(FGContentDownloader.ERROR_NETWORK, dl.getError());
			dl.m_web.terminate();
		}
		finally
		{
			server.stop(0);
		}

		FGPakReader reader = new FGPakReader();
		assertTrue(reader.init(data(pak(new String[] {"pak_a.txt", "pak_b.txt"},
				new byte[][] {"first".getBytes(), "second".getBytes()}))));
		// The reader is registered under the id 7 and removed under the same id at the end, so
		// later tests do not see pak_a.txt or pak_b.txt.
		fs.addPakReader(reader, 7);
		assertEquals("second", new String(bytes(fs.getFile("pak_b.txt"))));
		assertEquals("first", new String(bytes(fs.getFile("pak_a.txt"))));
		assertTrue(fs.fileExists("pak_a.txt"));
		fs.removePakReader(7);
	}

	/** A TLS context with a new self-signed certificate for 127.0.0.1, which it also trusts. */
	static SSLContext localTls() throws Exception
	{
		// Only a fresh, unused path is wanted. The empty file is deleted because keytool would
		// otherwise try to load it as an existing keystore.
		File store = File.createTempFile("web", ".p12");
		store.delete();
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", "web", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
				"-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "password", "-keypass", "password").start();
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), "password".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "password".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The trust managers come from the same keystore, so the self-signed certificate is
		// trusted.
		tmf.init(keys);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return tls;
	}

	/**
	 * Waits up to 2 s for DONE or ERROR, then requires DONE and returns the page as text.
	 */
	static String fetched(FGWeb web) throws Exception
	{
		GameHost.waitFor("the page", () -> web.getStatus() == FGWeb.FGWEB_DONE || web.getStatus() == FGWeb.FGWEB_ERROR, 2000);
		assertEquals(FGWeb.FGWEB_DONE, web.getStatus());
		return web.getResultString().getNativeString();
	}

	@Test
	public void webWorkerFetchesASecurePageAndANewPageRightAfterACancelledOne() throws Exception
	{
		// /slow sends 1024 bytes, one more byte after 300 ms, then holds the rest back for 3 s, so
		// the request is still open when it is cancelled.
		byte[] slow = new byte[3000];
		HttpHandler page = ex -> {
			byte[] body = "the new page".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		};
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/page", page);
		server.createContext("/slow", ex -> {
			ex.sendResponseHeaders(200, 0); // no length: read to the end of the stream
			OutputStream body = ex.getResponseBody();
			try
			{
				body.write(slow, 0, 1024);
				body.flush();
				Thread.sleep(300);
				body.write(slow, 1024, 1);
				body.flush();
				Thread.sleep(3000);
				body.write(slow, 1025, slow.length - 1025);
				body.close();
			}
			catch (InterruptedException ie)
			{
			}
		});
		// A cached thread pool lets /page be served while the /slow handler is still sleeping.
		server.setExecutor(Executors.newCachedThreadPool());
		SSLContext tls = localTls();
		// Sets the default for HttpsURLConnection, so https connections made in this JVM trust the
		// local certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		secure.createContext("/page", page);
		server.start();
		secure.start();
		FGWeb web = new FGWeb();
		web.init();
		try
		{
			FGData buffer = new FGData();
			buffer.init(4096);
			web.getPage("https://127.0.0.1:" + secure.getAddress().getPort() + "/page", buffer);
			assertEquals("the new page", fetched(web));

			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			web.getPage(base + "/slow", buffer);
			// Waits for the first chunk so that the cancel lands in the middle of a read.
			GameHost.waitFor("the first chunk", () -> web.getBytesRead() > 0, 5000);
			web.cancel();
			FGData second = new FGData();
			second.init(4096);
			// A new getPage right after cancel must raise no fatal and must return the new page,
			// not what is left of the old one.
			assertNull(fatalOf(() -> web.getPage(base + "/page", second)));
			assertEquals("the new page", fetched(web));
		}
		finally
		{
			web.terminate();
			server.stop(0);
			secure.stop(0);
		}
	}

	@Test
	public void dataReaderSwapsNegativeValuesAndReadsNothingPastTheEnd()
	{
		// The inputs have the top bit set, and the swapped values must carry no sign-extended
		// bits: 0xF234 becomes 0x34F2.
		assertEquals((short) 0x34F2, FGDataReader.endianSwap((short) 0xF234));
		assertEquals(0x674523F1, FGDataReader.endianSwap(0xF1234567));
		FGDataReader r = new FGDataReader();
		// Four 0xFF bytes read as the int -1. After that no bytes are left, so readUTF must give
		// an empty string and set the error flag.
		r.init(data(new byte[] {-1, -1, -1, -1}));
		assertEquals(-1, r.readInt());
		assertEquals("", r.readUTF().getNativeString());
		assertTrue(r.getError());
	}

	@Test
	public void fileSystemKeepsItsFatApartFromFilesAfterDeleteAllAndAfterADamagedFat()
	{
		FGFileSystem a = new FGFileSystem();
		a.init();
		// FAT output is off for the delete and the put and is switched back on afterwards. b reads
		// the store afresh and must still find kept.txt.
		a.disableFATOutput();
		a.deleteAllFiles();
		assertTrue(a.putFile("kept.txt", data("kept bytes")));
		a.enableFATOutput();
		FGFileSystem b = new FGFileSystem();
		b.init();
		assertEquals("kept bytes", new String(bytes(b.getFile("kept.txt"))));

		// a FAT whose count can't be read: the store starts again, empty, and takes new files
		assertEquals(FGFileSystem.FAT_ID, b.writeToRMS(new byte[] {-1, -1, -1, -1}, 0, 4, FGFileSystem.FAT_ID));
		FGFileSystem c = new FGFileSystem();
		c.init();
		assertEquals(-1, c.getFileLength("kept.txt"));
		assertTrue(c.putFile("new.txt", data("new")));
		FGFileSystem d = new FGFileSystem();
		d.init();
		assertEquals("new", new String(bytes(d.getFile("new.txt"))));
		// Reloads the shared fs from the store this test changed, for the tests that run after it.
		fs.init();
	}

	/** A MIDI file of one note ten seconds long. */
	static FGData midi() throws Exception
	{
		// 24 ticks per quarter note and a note-off at 480 ticks make 20 beats. At the MIDI default
		// of 120 beats a minute that is 10 seconds.
		Sequence seq = new Sequence(Sequence.PPQ, 24);
		Track track = seq.createTrack();
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, 60, 90), 0));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 60, 0), 24 * 20));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MidiSystem.write(seq, 0, out);
		return data(out.toByteArray());
	}

	static FGData wav() throws Exception
	{
		// 8000 Hz, 8-bit, mono, signed: the 800 frames of zero bytes last 0.1 s.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[800]), format, 800),
				AudioFileFormat.Type.WAVE, out);
		return data(out.toByteArray());
	}

	/**
	 * Waits until the sound played last has a player in the STARTED state, then returns that
	 * player.
	 */
	static Player startedPlayer(FGSoundManager sm) throws Exception
	{
		GameHost.waitFor("the sound playing", () -> sm.m_lastPlayedSound != null && sm.m_lastPlayedSound.m_player != null
				&& sm.m_lastPlayedSound.m_player.getState() == Player.STARTED, 5000);
		return sm.m_lastPlayedSound.m_player;
	}

	@Test
	public void soundManagerBuildsEachNewPlayerForItsSoundsTypeAndClosesIt() throws Exception
	{
		FGSoundManager sm = new FGSoundManager();
		// Set before init so that each play builds its own player.
		sm.setNewPlayerCreation(true);
		sm.init();
		try
		{
			sm.registerSound(midi(), 1, FGSoundManager.TYPE_MIDI);
			sm.registerSound(wav(), 2, FGSoundManager.TYPE_WAV);
			sm.play(1);
			Thread.sleep(300); // the worker has taken the request up and waits its second
			long asked = System.currentTimeMillis();
			sm.play(1);
			// The second play must return within 200 ms, so the request is queued for the worker
			// rather than waited on.
			assertTrue("a play request waits for the worker", System.currentTimeMillis() - asked < 200);
			Player midiPlayer = startedPlayer(sm);
			sm.stop();
			// stop must close the one-off MIDI player, not merely pause it.
			GameHost.waitFor("the one-off player closed", () -> midiPlayer.getState() == Player.CLOSED, 2000);

			sm.play(2);
			// Waits until the last played sound is id 2 and either its player exists or
			// m_playError holds something other than np.
			GameHost.waitFor("the wav's player built or refused", () -> sm.m_lastPlayedSound != null && sm.m_lastPlayedSound.m_id == 2
					&& (sm.m_lastPlayedSound.m_player != null || !"np".equals(sm.m_playError)), 3000);
			Player wavPlayer = sm.m_lastPlayedSound.m_player;
			if (wavPlayer != null)
				assertEquals("audio/x-wav", wavPlayer.getContentType());
			else // a machine with no audio line: the sampled-audio player found none
				assertTrue(sm.m_playError, sm.m_playError.indexOf("Clip") != -1);
		}
		finally
		{
			sm.shutDown();
		}
	}

	@Test
	public void soundManagerStopsAndClosesASoundUnregisteredWhilePlaying() throws Exception
	{
		FGSoundManager sm = new FGSoundManager();
		sm.init();
		try
		{
			sm.registerSound(midi(), 1, FGSoundManager.TYPE_MIDI);
			sm.play(1);
			Player player = startedPlayer(sm);
			// Unregistering sound 1 while it plays must stop it and close its player within 300
			// ms.
			sm.unregisterSound(1);
			Thread.sleep(300);
			assertEquals(Player.CLOSED, player.getState());
		}
		finally
		{
			sm.shutDown();
		}
	}
}
