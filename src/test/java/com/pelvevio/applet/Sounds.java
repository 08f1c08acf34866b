package com.pelvevio.applet;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Test helpers: a tone for the microphone stand-in, clicks on the applets' buttons, and an
 * observer of AudioManager's notices.
 */
public class Sounds implements Observer {
	final List<Float> levels = new CopyOnWriteArrayList<Float>();
	final CountDownLatch stopped = new CountDownLatch(1);

	public void update(Observable o, Object arg) {
		if (arg instanceof Float) {
			levels.add((Float)arg);
		} else if ("stop playback".equals(arg)) {
			stopped.countDown();
		}
	}

	float maxLevel() {
		float max = 0;
		for (Float level : levels) {
			max = Math.max(max, level);
		}
		return max;
	}

	/** Two seconds of a half-scale sine (RMS level 0.35) as the applets' raw PCM. */
	public static byte[] tone() {
		byte[] pcm = new byte[2 * 96000];
		for (int i = 0; i < pcm.length; i += 2) {
			short sample = (short)(16384 * Math.sin(i / 4 * 2 * Math.PI * 440 / 24000));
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

	/** The loudest sample in the file from the given byte on. */
	static int loudestSample(String path, long from) throws IOException {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			byte[] pcm = new byte[(int)(file.length() - from)];
			file.seek(from);
			file.readFully(pcm);
			return loudestSample(pcm, pcm.length);
		}
	}

	public static int loudestSample(byte[] pcm, int length) {
		int max = 0;
		for (int i = 0; i + 1 < length; i += 2) {
			max = Math.max(max, Math.abs((short)((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		return max;
	}

	static void click(Container panel, String label) {
		for (Component c : panel.getComponents()) {
			if (c instanceof Button && label.equals(((Button)c).getLabel())) {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false));
				return;
			}
		}
		throw new AssertionError("no button " + label);
	}

	static void joinAll(Class<? extends Thread> type) throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (type.isInstance(t)) {
				t.join(60000);
			}
		}
	}
}
