/*
 * Tests WadConverter through main. Setup builds a temp folder named music.wad.files holding three
 * 16-bit PCM wavs, and packing is expected to write music.wad beside it. Tests pack, unpack,
 * round-trip, or pass bad names. They compare the bytes produced and the messages caught from
 * System.out, and tearDown restores the standard streams.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WadConverterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Collects everything main prints; printed() decodes it as UTF-8.
	 */
	java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
	PrintStream systemOut = System.out;
	InputStream systemIn = System.in;

	File folder;
	File wad;

	@Before
	public void setUp() throws IOException {
		// Autoflush lets printed() see output without an explicit flush.
		System.setOut(new PrintStream(output, true));
		folder = tmp.newFolder("music.wad.files");
		wad = new File(tmp.getRoot(), "music.wad");
		// The three samples differ in channels, rate, data length and extension case, so record
		// order, type and header size all vary.
		makeWav("drum.wav", 1, 22050, 100);
		makeWav("Bass.0.WAV", 2, 44100, 300);
		makeWav("a_very_long_sample_name.wav", 1, 11025, 50);
	}

	@After
	public void tearDown() {
		System.setOut(systemOut);
		System.setIn(systemIn);
	}

	// a 16-bit PCM wav written by the JDK's own writer, with count bytes of data
	void makeWav(String name, int channels, int rate, int count) throws IOException {
		byte[] data = new byte[count];
		for (int i = 0; i < count; i++) {
			// The byte pattern depends on count, so each file's data is distinct.
			data[i] = (byte) (i * 7 + count);
		}
		AudioFormat format = new AudioFormat(rate, 16, channels, true, false);
		// Frame count is bytes over frame size: stereo 16-bit frames are 4 bytes, so 300 bytes
		// make 75 frames.
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), format, count / format.getFrameSize()),
				AudioFileFormat.Type.WAVE, new File(folder, name));
	}

	String printed() {
		return output.toString(StandardCharsets.UTF_8);
	}

	@Test
	public void packWritesRecordsLongestFirst() throws Exception {
		WadConverter.main(new String[] { folder.getPath() });

		ByteBuffer bytes = ByteBuffer.wrap(Files.readAllBytes(wad.toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// The 23-character name gets a header 16 bytes larger. Type is expected as 0 for the
		// stereo sample and 1 for the mono ones.
		int[][] expected = { // data length, rate, channels, type, headerSize
				{ 300, 44100, 2, 0, 160 }, { 100, 22050, 1, 1, 160 }, { 50, 11025, 1, 1, 176 } };
		// Names lose the extension and anything after the first dot, so Bass.0.WAV is stored as
		// Bass.
		String[] names = { "Bass", "drum", "a_very_long_sample_name" };
		int start = 0;
		for (int i = 0; i < 3; i++) {
			int[] sample = expected[i];
			// Every record opens with the value 2050.
			assertEquals(2050, bytes.getInt(start));
			assertEquals(sample[4], bytes.getInt(start + 16));
			assertEquals(sample[1], bytes.getInt(start + 28));
			assertEquals(sample[0], bytes.getInt(start + 36));
			assertEquals(sample[2], bytes.get(start + 41));
			assertEquals(sample[3], bytes.getInt(start + 116));
			// The name field runs from offset 136 to the header end at 24 plus header size; zero
			// padding is stripped.
			byte[] name = Arrays.copyOfRange(bytes.array(), start + 136, start + 24 + sample[4]);
			assertEquals(names[i], new String(name, StandardCharsets.UTF_8).replace("\0", ""));
			// The data length appears again right after the header.
			assertEquals(sample[0], bytes.getInt(start + 28 + sample[4]));
			// The next record starts 36 + header + data bytes later: the first record spans 36 +
			// 160 + 300 = 496.
			start += 36 + sample[4] + sample[0];
		}
		// The records fill the file exactly, leaving nothing after the last.
		assertEquals(bytes.capacity(), start);
	}

	@Test
	public void unpackGivesTheSameWavsBack() throws Exception {
		// before[] follows the listFiles order, so each index matches its file in the check below.
		File[] wavs = folder.listFiles();
		byte[][] before = new byte[wavs.length][];
		for (int i = 0; i < wavs.length; i++) {
			before[i] = Files.readAllBytes(wavs[i].toPath());
		}
		WadConverter.main(new String[] { folder.getPath() });
		byte[] packed = Files.readAllBytes(wad.toPath());
		for (File file : wavs) {
			file.delete();
		}
		folder.delete();

		WadConverter.main(new String[] { wad.getPath() });

		// The root holds only the wad and the recreated folder.
		assertEquals(2, tmp.getRoot().list().length);
		for (int i = 0; i < wavs.length; i++) {
			// Unpacking writes a lowercase .wav extension, so Bass.0.WAV returns as Bass.0.wav
			// with identical bytes.
			String name = wavs[i].getName().replace(".WAV", ".wav");
			assertArrayEquals(name, before[i], Files.readAllBytes(new File(folder, name).toPath()));
		}

		WadConverter.main(new String[] { folder.getPath() });
		// Repacking the unpacked wavs reproduces the same wad byte for byte.
		assertArrayEquals(packed, Files.readAllBytes(wad.toPath()));
	}

	@Test
	public void asksForTheNameWithoutArguments() throws Exception {
		// The name comes in quotes on stdin, so main must strip them.
		System.setIn(new ByteArrayInputStream(("\"" + folder.getPath() + "\"\n").getBytes()));

		WadConverter.main(new String[0]);

		// The prompt ends without a newline, and success prints nothing more.
		assertEquals("Enter filename (*.wad or *.wad.files)" + System.lineSeparator() + ">", printed());
		assertTrue(wad.exists());
	}

	@Test
	public void convertsEachArgumentInTurn() throws Exception {
		WadConverter.main(new String[] { "\"" + folder.getPath() + "\"", "\"" + wad.getPath() + "\"" });

		assertTrue(new File(folder, "Bass.0.wav").exists());
		// Unpacking overwrites drum and the long-named wav and adds Bass.0.wav beside Bass.0.WAV,
		// giving 4 files.
		assertEquals(4, folder.list().length);
		assertEquals("", printed());
	}

	@Test
	public void reportsMissingFilesAndOtherNames() throws Exception {
		WadConverter.main(new String[] { new File(tmp.getRoot(), "none.wad").getPath(),
				new File(tmp.getRoot(), "none.wad.files").getPath(), "music.txt" });

		// Each argument gets its own message, and the run continues after each one.
		assertEquals("File doesn't exist!" + System.lineSeparator() + "File doesn't exist!" + System.lineSeparator()
				+ "Not a *.wad file or *.wad.files folder" + System.lineSeparator(), printed());
	}

	@Test
	public void stopsAtARecordWithoutTheMark() throws Exception {
		new File(folder, "drum.wav").delete();
		new File(folder, "a_very_long_sample_name.wav").delete();
		WadConverter.main(new String[] { folder.getPath() });
		// The appended bytes form a record whose first four bytes are not 2050.
		Files.write(wad.toPath(), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, java.nio.file.StandardOpenOption.APPEND);
		new File(folder, "Bass.0.WAV").delete();

		WadConverter.main(new String[] { wad.getPath() });

		assertEquals("Not a valid .wad file!" + System.lineSeparator(), printed());
		// Bass is extracted before the bad record stops unpacking, and it stays on disk.
		assertArrayEquals(new String[] { "Bass.0.wav" }, folder.list());
	}

	@Test
	public void skipsNamesOutsideTheFolder() throws Exception {
		new File(folder, "a_very_long_sample_name.wav").delete();
		new File(folder, "Bass.0.WAV").renameTo(new File(folder, "xxevil.wav"));
		WadConverter.main(new String[] { folder.getPath() });
		byte[] packed = Files.readAllBytes(wad.toPath());
		// xxevil holds the larger data, so its record comes first and its name starts at offset
		// 136; overwriting those 6 bytes leaves the name ../evi.
		System.arraycopy("../evi".getBytes(), 0, packed, 136, 6);
		Files.write(wad.toPath(), packed);
		new File(folder, "xxevil.wav").delete();
		new File(folder, "drum.wav").delete();

		WadConverter.main(new String[] { wad.getPath() });

		assertEquals("Skipping sample with invalid name: ../evi" + System.lineSeparator(), printed());
		// The escaping record is skipped, yet drum.wav after it is still extracted, and nothing
		// lands in the parent folder.
		assertArrayEquals(new String[] { "drum.wav" }, folder.list());
		assertFalse(new File(tmp.getRoot(), "evi.wav").exists());
	}
}
