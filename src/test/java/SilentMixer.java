/*
 * Gives the sound system a mixer that accepts audio and discards it at real-time speed. getMixer
 * returns a new Device for any Mixer.Info, and each getLine on the device returns a new Output.
 * Output takes its pace from sleeping in write for as long as the bytes would play, and counts the
 * frames written so that position queries advance. No line has controls or listeners, and the
 * device's open, close and sync calls do nothing.
 */
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Test stand-in for a sound device: a mixer whose one output line takes the audio at its real-time
 * pace and drops it. With it the host's MIDI players run their songs to the end on a machine with
 * no sound card, as they do on a device.
 */
public class SilentMixer extends MixerProvider {
	/**
	 * Mixer.Info's constructor is protected, so an empty anonymous subclass is what makes an
	 * instance.
	 */
	private static final Mixer.Info INFO = new Mixer.Info("Silent", "tests", "drops the audio", "1") {
	};
	/**
	 * The advertised format is 44100 Hz, 16-bit, two channels, signed and little-endian.
	 */
	private static final Line.Info LINE = new DataLine.Info(SourceDataLine.class,
			new AudioFormat[] {new AudioFormat(44100, 16, 2, true, false)}, 0, AudioSystem.NOT_SPECIFIED);

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] {INFO};
	}

	public Mixer getMixer(Mixer.Info info) {
		return new Device();
	}

	/** The mixer: one kind of output line. */
	static final class Device implements Mixer {
		public Mixer.Info getMixerInfo() {
			return INFO;
		}

		public Line.Info[] getSourceLineInfo() {
			return new Line.Info[] {LINE};
		}

		public Line.Info[] getTargetLineInfo() {
			return new Line.Info[0];
		}

		public Line.Info[] getSourceLineInfo(Line.Info info) {
			// A request for a supported line gets the one source line; any other request gets an
			// empty array.
			return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
		}

		public Line.Info[] getTargetLineInfo(Line.Info info) {
			return new Line.Info[0];
		}

		public boolean isLineSupported(Line.Info info) {
			// The test runs the other way round: a request for Line, DataLine or SourceDataLine is
			// accepted, and other line classes such as Clip are not.
			return info.getLineClass().isAssignableFrom(SourceDataLine.class);
		}

		public Line getLine(Line.Info info) {
			// Each call makes a new line whatever info is passed, and the device keeps no list of
			// them, so getSourceLines reports none.
			return new Output();
		}

		public int getMaxLines(Line.Info info) {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line[] getSourceLines() {
			return new Line[0];
		}

		public Line[] getTargetLines() {
			return new Line[0];
		}

		public void synchronize(Line[] lines, boolean maintainSync) {
		}

		public void unsynchronize(Line[] lines) {
		}

		public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
			return false;
		}

		public Line.Info getLineInfo() {
			return new Line.Info(Mixer.class);
		}

		public void open() {
		}

		public void close() {
		}

		public boolean isOpen() {
			return true;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			// With no controls at all, every request for one fails.
			throw new IllegalArgumentException(control.toString());
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}

	/** The output line: write waits as long as the bytes would take to play. */
	static final class Output implements SourceDataLine {
		/**
		 * The default format matches LINE until one of the open methods with a format replaces it.
		 */
		private AudioFormat format = new AudioFormat(44100, 16, 2, true, false);
		private boolean open, running;
		/**
		 * frames counts all frames written since the line was made; flush, drain and close leave
		 * it alone.
		 */
		private long frames;

		public void open(AudioFormat format, int bufferSize) {
			open(format);
		}

		public void open(AudioFormat format) {
			this.format = format;
			open = true;
		}

		public void open() {
			open = true;
		}

		public int write(byte[] data, int offset, int length) {
			// length / frameSize gives whole frames: 16-bit stereo makes 4 bytes a frame, so 4096
			// bytes are 1024 frames. The sleep is then 1000 * 1024 / 44100 ms, about 23.2 ms, cut
			// to 23.
			int count = length / format.getFrameSize();
			frames += count;
			try {
				Thread.sleep((long) (1000L * count / format.getFrameRate()));
			}
			catch (InterruptedException e) {
				// An interrupt cuts the wait short, sets the thread's flag again for its caller,
				// and the bytes still count as written.
				Thread.currentThread().interrupt();
			}
			return length;
		}

		public void drain() {
		}

		public void flush() {
		}

		public void start() {
			running = true;
		}

		public void stop() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isActive() {
			return running;
		}

		public AudioFormat getFormat() {
			return format;
		}

		public int getBufferSize() {
			// At 4 bytes a frame the buffer is 16384 bytes.
			return 4096 * format.getFrameSize();
		}

		public int available() {
			// The whole buffer is always reported free, so writers never wait for space; the sleep
			// in write alone sets the pace.
			return getBufferSize();
		}

		public int getFramePosition() {
			return (int) frames;
		}

		public long getLongFramePosition() {
			return frames;
		}

		public long getMicrosecondPosition() {
			// The position in microseconds comes from the frame count: 44100 frames give 1000000.
			return (long) (frames * 1000000L / format.getFrameRate());
		}

		public float getLevel() {
			return AudioSystem.NOT_SPECIFIED;
		}

		public Line.Info getLineInfo() {
			return LINE;
		}

		public void close() {
			open = false;
		}

		public boolean isOpen() {
			return open;
		}

		public Control[] getControls() {
			return new Control[0];
		}

		public boolean isControlSupported(Control.Type control) {
			return false;
		}

		public Control getControl(Control.Type control) {
			throw new IllegalArgumentException(control.toString());
		}

		public void addLineListener(LineListener listener) {
		}

		public void removeLineListener(LineListener listener) {
		}
	}
}
