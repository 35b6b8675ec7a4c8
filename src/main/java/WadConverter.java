/*
 * Converts between a .wad sound archive and a folder of WAV files, choosing the direction from the
 * path it is given. Each command-line argument, or one typed filename, goes through
 * convertResource. A .wad path is read record by record in extractWad, and each record is written
 * as a 16-bit WAV into a sibling ".files" folder. A ".wad.files" folder is read back by
 * readWaveFiles, sorted, and rebuilt by createWad into the wad path without the ".files" suffix. A
 * ".0" name suffix marks type-0 samples so the type survives the round trip.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

public class WadConverter {
	public static void main(String[] args) {
		try {
			if (args.length == 0) {
				Scanner sc = new Scanner(System.in);
				System.out.println("Enter filename (*.wad or *.wad.files)");
				System.out.print(">");
				String filename = sc.nextLine();
				sc.close();

				convertResource(filename);
			}
			else {
				for (String filename : args) {
					convertResource(filename);
				}
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void extractWad(String filename) throws IOException {
		File file = new File(filename);

		if (!file.exists()) {
			System.out.println("File doesn't exist!");
			return;
		}
		
		// Made absolute so the ".files" folder is created next to the wad, not relative to the
		// working directory.
		filename = file.getAbsolutePath();
		
		try (LittleEndianInputStream stream = new LittleEndianInputStream(file)) {
			File outputDir = new File(filename+".files");
			
			if (!outputDir.exists()) {
				outputDir.mkdir();
			}
			
			while (!stream.eof()) { // till files left in wad
				int version = stream.readInt();
				
				// 2050 is the first int of each record written by createWadSampleHeader; on a mismatch,
				// samples already written stay.
				if (version != 2050) {
					System.out.println("Not a valid .wad file!");
					return;
				}
				
				// Skips the record size, 469893175 and 2051 that createWadSampleHeader writes
				// before headerSize.
				stream.skip(12);
				int headerSize = stream.readInt();
				stream.skip(8);
				int sampleRate = stream.readInt();
				// The 9 bytes are 7963936, the data length and the low byte of the channels int.
				// That int is 4522000 + channels*256, and 4522000 is 0x00450010, so its second
				// byte holds the channel count.
				stream.skip(9);
				int channels = stream.readByte();
				// 74 bytes cover the rest of the first block (30) plus the whole duplicate block
				// (44).
				stream.skip(74);
				int type = stream.readInt();
				// blanks
				stream.skip(16);
				// The name field is 48 bytes when headerSize is 160 and 64 bytes when it is 176.
				String name = stream.readString(headerSize - 112);
				stream.skip(4); // 2052
				int dataSize = stream.readInt();
				stream.skip(4); // 469893175		
				byte[] data = stream.readBytes(dataSize); // also get the raw wav data for the file
				
				AudioSample sample = new AudioSample(name, channels, sampleRate, type, data);
				
				String typeExtension = "";
				
				if (type == 0) {
					typeExtension = ".0";
				}
				
				String wavFilename = filename + ".files" + File.separator + name + typeExtension + ".wav";
				
				// Canonical paths resolve "..", so a name that would land outside the output
				// folder is rejected.
				if (!isInsideFolder(outputDir, new File(outputDir, name + typeExtension + ".wav"))) {
					System.out.println("Skipping sample with invalid name: " + name);
					continue;
				}
				
				writeWaveFile(wavFilename, sample);
			}
		}
	}
		
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		// The trailing separator stops a sibling such as "x.wad.files2" from passing the prefix
		// test.
		String folderPath = folder.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}
	
	public static List<AudioSample> readWaveFiles(String folderName) throws IOException {
		File folder = new File(folderName);

		List<AudioSample> samples = new ArrayList<>();

		// listFiles is only reached after convertResource has confirmed a directory, and only
		// names ending in ".wav" in any case are read.
		for (File file : folder.listFiles()) {
			if (file.getName().toLowerCase().endsWith(".wav")) {
				samples.add(readWaveFile(file));
			}
		}
		
		// The wad record order comes from AudioSample's natural ordering.
		Collections.sort(samples);
		
		return samples;
	}

	private static void createWad(String folderName, List<AudioSample> samples) throws IOException {
		int pos = folderName.lastIndexOf('.');
		// Drops the last extension, so "a.wad.files" becomes "a.wad", overwriting any existing
		// file.
		String wadFilename = folderName.substring(0, pos);
		
		try (FileOutputStream stream = new FileOutputStream(new File(wadFilename))) {
			for (AudioSample sample : samples) {
				stream.write(createWadSampleHeader(sample));
				stream.write(sample.data);
			}
		}
	}

	private static byte[] createWadSampleHeader(AudioSample sample) throws IOException {
		// Names of 15 characters or fewer get a 48-byte name field, longer ones 64.
		int headerSize = sample.filename.length() <= 15 ? 160 : 176;

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		out.writeInt(2050);
		out.writeInt(sample.data.length + headerSize + 24);
		out.writeInt(469893175);

		out.writeInt(2051);
		out.writeInt(headerSize);
		out.writeInt(469893175);  // start of first

		out.writeInt(15);

		out.writeInt(sample.sampleRate);
		out.writeInt(7963936);
		out.writeInt(sample.data.length);
		// Puts the channel count in the second little-endian byte, where extractWad reads it.
		out.writeInt(4522000 + sample.channels * 256);
		out.writeInt(0);
		out.writeInt(0);

		out.writeInt(8060928);

		out.writeInt(-803483113);
		out.writeInt(1324168583);
		out.writeInt(-390538823);
		out.writeInt(-1782994578); 
		 // end of first

		out.writeInt(sample.sampleRate); //another instance
		out.writeInt(7963936);
		out.writeInt(sample.data.length);
		out.writeInt(4522000 + sample.channels * 256);
		out.writeInt(0);
		out.writeInt(0);

		out.writeInt(8060928);

		out.writeInt(-803483113);
		out.writeInt(1324168583);
		out.writeInt(-390538823);
		out.writeInt(-1782994578); 
		 // end of second

		out.writeInt(sample.type); 
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);

		// Written at the same width that extractWad reads back.
		out.writeString(sample.filename, headerSize - 112); // space reserved for the filename

		out.writeInt(2052);
		out.writeInt(sample.data.length);
		out.writeInt(469893175);

		byte[] buffer = out.toByteArray();
		out.close();
		
		return buffer;
	}
	
	public static void convertResource(String filename) throws IOException {
		
		// Strips double quotes so a quoted path like "a.wad" still matches the suffix checks.
		filename = filename.replace("\"", "");
		
		if (filename.toLowerCase().endsWith(".wad")) {
			extractWad(filename);
		}
		else if (filename.toLowerCase().endsWith(".wad.files")) {
			if (!new File(filename).isDirectory()) {
				System.out.println("File doesn't exist!");
				return;
			}
			
			List<AudioSample> samples = readWaveFiles(filename);
			
			createWad(filename, samples);
		}
		else {
			System.out.println("Not a *.wad file or *.wad.files folder");
		}
	}

	public static void writeWaveFile(String waveFilename, AudioSample sample) throws IOException {
		int bitsPerSample = 16; // FIXED IN WAD
		
		ByteArrayOutputStream header = new ByteArrayOutputStream();

		header.writeString("RIFF");
		// 36 counts "WAVE" (4), the fmt chunk (24) and the data chunk header (8).
		header.writeInt(36 + sample.data.length);
		header.writeString("WAVE");
		
		header.writeString("fmt ");
		header.writeInt(16); // length of fmt section 
		header.writeShort(1); // compression flag (linear = 1)
		
		header.writeShort(sample.channels);
		
		header.writeInt(sample.sampleRate);
		// Byte rate, for example 44100 Hz stereo gives 44100*16*2/8 = 176400, with a block align
		// of 4.
		header.writeInt(sample.sampleRate * bitsPerSample * sample.channels / 8);
		header.writeShort(bitsPerSample * sample.channels / 8);
		
		header.writeShort(bitsPerSample);

		// fmt block finished
		
		header.writeString("data");
		header.writeInteger(sample.data.length, 4);
				
		try (FileOutputStream stream = new FileOutputStream(new File(waveFilename))) {
			stream.write(header.toByteArray());
			stream.write(sample.data);
		}
		header.close();
	}
	
	public static AudioSample readWaveFile(File file) throws IOException {
		try (LittleEndianInputStream stream = new LittleEndianInputStream(file)) {
			// Offset 22 is the channel field of a canonical 44-byte header; files with extra
			// chunks before "data" would be misread.
			stream.skip(22); // skip RIFF header for now
			
			int channels = stream.readShort();
			int sampleRate = stream.readInt();
			// skip byte rate, block align, bits per sample and the data tag
			stream.skip(12);
			
			// rest
			int length = stream.readInt();
			// The length is read at offset 40, right after the "data" tag.
			byte[] data = stream.readBytes(length);
			
			// Type 1 unless the name carries the ".0" suffix that extractWad adds for type 0.
			int type = 1;
			
			String name = file.getName();
			name = name.substring(0, name.length() - 4); // cut .wav
			
			if (name.endsWith(".0")) {
				name = name.substring(0, name.length() - 2);
				type = 0;
			}
			
			return new AudioSample(name, channels, sampleRate, type, data);
		}
	}
}
