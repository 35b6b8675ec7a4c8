/**
 * Holds one sample's channel count, sample rate, type, name and raw audio bytes. compareTo orders
 * by data length descending, so sorting puts the largest sample first.
 */
public class AudioSample implements Comparable<AudioSample> {
	
	String filename;
	
	int channels;
	int sampleRate;
	int type;
	
	byte[] data;

	public AudioSample(String filename, int channels, int sampleRate, int type, byte[] data) {
		this.filename = filename;
		this.channels = channels;
		this.sampleRate = sampleRate;
		this.type = type;
		
		this.data = data;
	}

	@Override
	public String toString() {
		return String.format("%d\t%d\t%d\t%d\t%s", data.length, channels, sampleRate, type, filename);
	}

	@Override
	public int compareTo(AudioSample o) {
		return Integer.compare(o.data.length, data.length);
	}
}
