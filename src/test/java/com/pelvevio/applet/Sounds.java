/*
 * Test helpers shared by the applet and recorder tests. They write a two-second 440 Hz tone to
 * $MIC and encode it as Ogg Speex, measure the loudest 16-bit sample of played or decoded bytes,
 * click applet buttons by label, and count or join worker threads. As an Observer, an instance
 * collects AudioManager's Float levels and signals each "stop playback" notice through a
 * semaphore.
 */
package com.pelvevio.applet;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.xiph.speex.spi.Pcm2SpeexAudioInputStream;
import org.xiph.speex.spi.SpeexAudioFileWriter;
import org.xiph.speex.spi.SpeexEncoding;
import org.xiph.speex.spi.SpeexFileFormatType;

/**
 * Test helpers: a tone for the microphone stand-in, clicks on the applets' buttons, and an
 * observer of AudioManager's notices.
 */
public class Sounds implements Observer {
	/**
	 * 24 kHz, 16-bit, stereo, little-endian, with 4-byte frames, so one second takes 96000 bytes.
	 */
	public static final AudioFormat PCM = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED,
			24000, 16, 2, 4, 24000, false);
	public static final AudioFormat SPEEX = new AudioFormat(SpeexEncoding.SPEEX_Q5, 24000, -1, 2,
			-1, -1, false);
	/**
	 * Filled by update and read or cleared by the tests; a copy-on-write list lets maxLevel
	 * iterate while update adds.
	 */
	final List<Float> levels = new CopyOnWriteArrayList<Float>();
	/**
	 * Gets one permit per "stop playback" notice; tests wait on it with tryAcquire.
	 */
	final Semaphore stops = new Semaphore(0);

	public void update(Observable o, Object arg) {
		if (arg instanceof Float) {
			levels.add((Float)arg);
		} else if ("stop playback".equals(arg)) {
			stops.release();
		}
	}

	float maxLevel() {
		// Returns 0 when no level has been reported.
		float max = 0;
		for (Float level : levels) {
			max = Math.max(max, level);
		}
		return max;
	}

	/** Two seconds of a half-scale sine (RMS level 0.35) as the applets' raw PCM. */
	public static byte[] tone() {
		// 96000 bytes a second for two seconds: 192000 bytes.
		byte[] pcm = new byte[2 * 96000];
		for (int i = 0; i < pcm.length; i += 2) {
			// i/4 is the frame index, so i=0 and i=2 give the same value and both channels carry
			// the same sample. The amplitude of 16384 is half of full scale.
			short sample = (short)(16384 * Math.sin(i / 4 * 2 * Math.PI * 440 / 24000));
			// Low byte first, matching the little-endian PCM format.
			pcm[i] = (byte)sample;
			pcm[i + 1] = (byte)(sample >> 8);
		}
		return pcm;
	}

	public static void writeTone() throws IOException {
		try (FileOutputStream out = new FileOutputStream(System.getenv("MIC"))) {
			out.write(tone());
		}
	}

	/** The tone as an Ogg Speex comment, encoded by JSpeex as the recorder does. */
	static byte[] speexTone() throws IOException {
		// Length NOT_SPECIFIED, so the encoder reads the PCM until the byte array ends.
		AudioInputStream pcm = new AudioInputStream(new ByteArrayInputStream(tone()), PCM,
				AudioSystem.NOT_SPECIFIED);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new SpeexAudioFileWriter().write(new Pcm2SpeexAudioInputStream(pcm, SPEEX,
				AudioSystem.NOT_SPECIFIED), SpeexFileFormatType.SPEEX, out);
		return out.toByteArray();
	}

	/** The loudest sample in the file from the given byte on. */
	static int loudestSample(String path, long from) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			// from must not exceed the file length, or the array size is negative.
			byte[] pcm = new byte[(int)(file.length() - from)];
			file.seek(from);
			file.readFully(pcm);
			return loudestSample(pcm, pcm.length);
		}
	}

	public static int loudestSample(byte[] pcm, int length) {
		int max = 0;
		// An odd last byte is skipped. Example: 0x00, 0xC0 gives the short -16384, which counts as
		// 16384.
		for (int i = 0; i + 1 < length; i += 2) {
			max = Math.max(max, Math.abs((short)((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		return max;
	}

	static void click(Container panel, String label) {
		for (Component c : panel.getComponents()) {
			if (c instanceof Button && label.equals(((Button)c).getLabel())) {
				// MOUSE_CLICKED with a click count of 1 goes to the first button carrying that
				// label.
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	static int running(Class<? extends Thread> type) {
		int count = 0;
		// Counts the live threads of the type among all threads at the moment of the call.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(t) && t.isAlive()) {
				count++;
			}
		}
		return count;
	}

	static void joinAll(Class<? extends Thread> type) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(t)) {
				// Waits up to 60 s for each thread of the type in a single snapshot; a thread
				// started after the snapshot is not waited for.
				t.join(60000);
			}
		}
	}
}
