package com.pelvevio.recorder;

import java.io.IOException;
import java.util.Arrays;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.TargetDataLine;

/**
 * Reads the capture line and reports the level of every chunk it reads to AudioManager, so the
 * meter follows the microphone while recording.
 */
public class GraphingAudioInputStream extends AudioInputStream {

	public GraphingAudioInputStream(TargetDataLine line) {
		super(line);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0) {
			// setVolumeBytes reads from index 0.
			AudioManager.setVolumeBytes(Arrays.copyOfRange(b, off, off + count), count);
		}
		return count;
	}
}
