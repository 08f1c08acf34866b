/*
 * Checks the recorder without an applet. It covers the level math on little-endian sample bytes,
 * closing a line that never recorded, the status strings of the recording and playback lines, and
 * a DiskWriterWorker that turns piped PCM into a Speex file JSpeex decodes back to the tone.
 */
package com.pelvevio.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvevio.applet.Sounds;

import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xiph.speex.spi.Pcm2SpeexAudioInputStream;
import org.xiph.speex.spi.SpeexFileFormatType;

class AudioRecorderTest {
	@Test
	void levelIsTheRmsOfLittleEndianSamples() throws Exception {
		// Each test writes the tone to $MIC first, since recording is expected to fail to get its
		// line when that file is missing.
		Sounds.writeTone();
		AudioRecorder recorder = new AudioRecorder();
		// Two samples of 0x4000 are 16384 each, half of full scale, so the RMS is 0.5.
		assertEquals(0.5f, recorder.setVolumeBytes(new byte[] {0x00, 0x40, 0x00, 0x40}, 4), 1e-6);
		// One sample of 0xC000, -16384, gives 0.5, and the trailing odd byte 0x7f is expected to
		// be ignored.
		assertEquals(0.5f, recorder.setVolumeBytes(new byte[] {0x00, (byte)0xC0, 0x7f}, 3), 1e-6);
		assertEquals(0f, recorder.setVolumeBytes(new byte[] {0x00, 0x00}, 2), 1e-6);
	}

	@Test
	void stopBeforeAnyRecordingClosesTheLine() throws Exception {
		Sounds.writeTone();
		AudioRecorder recorder = new AudioRecorder();
		recorder.closeRecording();
		// tdLine is read directly; the test expects it closed even though recording never started.
		assertFalse(recorder.tdLine.isOpen());
	}

	@Test
	void reportsTheLinesState() throws Exception {
		Sounds.writeTone();
		AudioManager.init();
		assertEquals("Rec Line Open: yes;  Running:  no", AudioManager.getTargetLineStatus());
		assertEquals("Playback Line Open:  no;  Running:  no", AudioManager.getSourceLineStatus());
		AudioManager.startRecording();
		assertEquals("Rec Line Open: yes;  Running: yes", AudioManager.getTargetLineStatus());
		AudioManager.stopRecording();
		assertEquals("Rec Line Open:  no;  Running:  no", AudioManager.getTargetLineStatus());
	}

	@Test
	void diskWriterWritesASpeexFileThatJSpeexReadsBack(@TempDir File dir) throws Exception {
		PipedOutputStream mic = new PipedOutputStream();
		// The pipe buffers 65536 bytes against the tone's 192000, so write blocks until the worker
		// reads; the worker must therefore start before write runs on this thread.
		AudioInputStream pcm = new AudioInputStream(new PipedInputStream(mic, 1 << 16), Sounds.PCM,
				AudioSystem.NOT_SPECIFIED);
		File spx = new File(dir, "comment.spx");
		DiskWriterWorker worker = new DiskWriterWorker(SpeexFileFormatType.SPEEX, spx,
				new Pcm2SpeexAudioInputStream(pcm, Sounds.SPEEX, AudioSystem.NOT_SPECIFIED));
		worker.start();
		mic.write(Sounds.tone());
		// Closing the pipe gives the worker end of stream.
		mic.close();
		// At the stream's end the worker stops and keeps the file without waiting for the flag.
		worker.join(10000);
		assertFalse(worker.isAlive());

		AudioInputStream decoded = AudioSystem.getAudioInputStream(AudioFormat.Encoding.PCM_SIGNED,
				AudioSystem.getAudioInputStream(spx));
		// Decodes at most one second of audio. A peak above 8000, about half the tone's 16384,
		// must survive encoding; a read of -1 scans nothing and fails the check.
		byte[] bytes = new byte[96000];
		int count = decoded.read(bytes);
		assertTrue(Sounds.loudestSample(bytes, count) > 8000);
	}
}
