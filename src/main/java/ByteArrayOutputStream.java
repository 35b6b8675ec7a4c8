import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ByteArrayOutputStream extends java.io.ByteArrayOutputStream {

	public void writeInt(int value) {
		writeInteger(value, 4);
	}

	public void writeShort(int value) {
		writeInteger(value, 2);
	}

	// little-endian, in exactly count bytes
	public void writeInteger(long value, int count) {
		for (int i = 0; i < count; i++) {
			write((int) (value >> (8 * i)));
		}
	}

	public void writeString(String text) {
		writeBytes(text.getBytes(StandardCharsets.UTF_8));
	}

	// a fixed field of count bytes, zero-padded (or cut) so that the header keeps its size
	public void writeString(String text, int count) {
		writeBytes(Arrays.copyOf(text.getBytes(StandardCharsets.UTF_8), count));
	}
}
