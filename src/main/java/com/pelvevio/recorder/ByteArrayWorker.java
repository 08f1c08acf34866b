package com.pelvevio.recorder;

import com.pelvevio.ui.DebugPane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;

import org.xiph.speex.spi.Pcm2SpeexAudioInputStream;
import org.xiph.speex.spi.SpeexAudioFileWriter;

/**
 * Thread that drains the Speex encoder into an in-memory byte array until finishedRecording is
 * set.
 */
public class ByteArrayWorker extends Thread {

	
	/**
	 * volatile so that the loop sees the flag when closeRecording sets it from another thread.
	 */
	public volatile boolean finishedRecording = false;
	private AudioFileFormat.Type affType;
	private Pcm2SpeexAudioInputStream speexStream ;
	public ByteArrayOutputStream audioData;
	SpeexAudioFileWriter fileWriter;
	private byte[] readBuffer;
	
	public ByteArrayWorker(AudioFileFormat.Type type,
					Pcm2SpeexAudioInputStream stream  ) {
		speexStream = stream;
		affType = type;
		// This is only the initial capacity; the array grows as needed.
		audioData = new ByteArrayOutputStream(100000); //FIXME: refactor arbitrary number
//		write out 1024 bytes first.
//		checking the size of the buffer is somtimes inaccurate and the onboard capture
//		device takes a sec to spool itself up.
//		jiggleTheHandle must work and this is the only simple way for now.
		readBuffer = new byte[44100];
		// putSoundAsString passes a null stream; the worker then only holds bytes.
		if (speexStream != null) {
			jiggleTheHandle();
		}
	}
	
	public void run() {
		//read the bytes from the input stream and then write them to the byte array.
		//if we marked recording as finished, stop writing to the output stream.
		
		System.gc();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		int read=0;
		int avl=0;
		int temp;
		try {
			do {
				avl = speexStream.available();
				if (avl < 1024) { //the small first chunk would be annoying at the start of the file
					avl = 1024;
				}
				System.out.println("outside avl = " + avl);
				// The inner loop drains until read returns 0 or -1. The outer loop then retries
				// until finishedRecording is set.
				while ((temp = speexStream.read(readBuffer, 0, 2048)) > 0) {
					System.out.println("avl = " + avl);
					audioData.write(readBuffer, 0, temp);
					read+=temp;
				}
			} while (!finishedRecording);
			audioData.flush();
			audioData.close();
		}
		catch (Exception e) { DebugPane.addNew(e.getMessage()); e.printStackTrace();}
		DebugPane.addTo("Bytes in array ..." + audioData.size());
	}
	
//	the speexStream NEEDS to be woken up in order for the byte array worker not to
//	die. There's no better logic here to fix this (AFAIK) than to dump off the first
//	1024 bytes of the stream as a wake up, and then the real recording can start.
	public void jiggleTheHandle() {		
		int read=0;
		int temp=0;
		try {
			// Reads until at least 1024 encoded bytes have come out or the stream ends, and keeps
			// them in audioData.
			while (read < 1024){			
				temp = speexStream.read(readBuffer, 0, 2048);
				System.out.println("jiggled out bytes: " + temp);
				if (temp < 0) {
					break;
				}
				audioData.write(readBuffer, 0, temp);
				read+=temp;
			}
		}
		catch (IOException e) {}
		// The buffer must stay at least 2048 bytes, because every read asks for that many.
		readBuffer = new byte[44100];//anything bigger than 2048
	}
}
