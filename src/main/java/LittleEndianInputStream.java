/*
 * Reads a file as a run of little-endian fields. A buffered DataInputStream supplies big-endian
 * values, and each read method byte-reverses them. Position counts the bytes consumed against the
 * file length taken at construction, so callers can loop until eof().
 */
import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LittleEndianInputStream implements Closeable {
	
	DataInputStream stream;
	
	long length;
	long position;

	public LittleEndianInputStream(File file) throws IOException {
		stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		length = file.length();
	}

	public boolean eof() {
		return position >= length;
	}

	public int readInt() throws IOException {
		position += 4;
		// DataInputStream reads big-endian, so reversing gives the little-endian value: bytes 01
		// 00 00 00 yield 1.
		return Integer.reverseBytes(stream.readInt());
	}

	public int readShort() throws IOException {
		position += 2;
		// The reversed short is sign-extended when widened, so bytes FF FF give -1, not 65535.
		return Short.reverseBytes(stream.readShort());
	}

	public int readByte() throws IOException {
		position += 1;
		return stream.readUnsignedByte();
	}

	public void skip(int count) throws IOException {
		position += count;
		stream.skipNBytes(count);
	}

	// throws EOFException when the file holds fewer than count bytes
	public byte[] readBytes(int count) throws IOException {
		byte[] bytes = new byte[count];
		stream.readFully(bytes);
		position += count;
		return bytes;
	}

	// a fixed field of count bytes; the text ends at its first zero byte
	public String readString(int count) throws IOException {
		byte[] bytes = readBytes(count);
		int end = 0;
		// Stops at the field end when no zero byte occurs.
		while (end < count && bytes[end] != 0) {
			end++;
		}
		return new String(bytes, 0, end, StandardCharsets.UTF_8);
	}

	public void close() throws IOException {
		stream.close();
	}
}
