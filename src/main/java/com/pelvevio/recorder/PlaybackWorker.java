/*
 * Thread that decodes Speex to PCM in 2048-byte chunks, writes each chunk to the output line and
 * reports its level through AudioManager. It stops when the stream ends or when stopPlayback sets
 * finishedPlayback. In every case it then calls AudioManager.finishPlayback, which stops the line
 * and notifies observers with "stop playback".
 */
package com.pelvevio.recorder;

import com.pelvevio.ui.DebugPane;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.SourceDataLine;

import org.xiph.speex.spi.Speex2PcmAudioInputStream;

public class PlaybackWorker extends Thread {
	
	public volatile boolean finishedPlayback = false;
	private Speex2PcmAudioInputStream speexStream ;
	public ByteArrayOutputStream audioData;
	private SourceDataLine sdLine;
	
	public PlaybackWorker(AudioRecorder recordControl, SourceDataLine sdline, 
							Speex2PcmAudioInputStream stream) {
		speexStream = stream;
		sdLine = sdline;
	}
	
	public void run() {
		try {
		while (finishedPlayback == false) {
				
				
				byte[] bytes = new byte[2048];
				// A read of zero bytes is treated the same as the end of the stream.
				int readCount = speexStream.read(bytes);
				
				if (readCount > 0) {
					sdLine.write(bytes, 0, readCount);
				   AudioManager.setVolumeBytes(bytes, readCount);
					
					
				}else { //if <= 0, no more bytes
					// Play what the line still holds, as finishPlayback flushes it.
					sdLine.drain();
					finishedPlayback = true;
				}
			}
		}
		catch(IOException e) { 
			
			DebugPane.addNew(e.getMessage());
			e.printStackTrace();}
		AudioManager.finishPlayback();

	}
	
}
