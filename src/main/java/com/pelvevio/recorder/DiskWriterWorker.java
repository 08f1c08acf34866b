package com.pelvevio.recorder;

import java.io.File;
import java.io.IOException;

import javax.sound.sampled.AudioFileFormat;

import org.xiph.speex.spi.Pcm2SpeexAudioInputStream;
import org.xiph.speex.spi.SpeexAudioFileWriter;

/**
 * Writes the Speex stream to a file instead of memory. The writer runs until the stream ends or
 * fails; no pass starts once finishedRecording is set.
 */
public class DiskWriterWorker extends Thread {
	
	public volatile boolean finishedRecording = false;
	private AudioFileFormat.Type affType;
	private File outputFile;
	private Pcm2SpeexAudioInputStream speexStream ;
	
	public DiskWriterWorker(AudioFileFormat.Type type,
					File f,
					Pcm2SpeexAudioInputStream stream  ) {
		speexStream = stream;
		affType = type;
		outputFile = f;
	}
	
	public void run() {
//		read the pcm stream and then write speex to a file.
//		could split file every x minutes, for now, dont bother.	
		while (finishedRecording == false) {
			try {
				SpeexAudioFileWriter fileWriter = new SpeexAudioFileWriter();
				fileWriter.write(speexStream, affType, outputFile);
			}
			catch(IOException e) {e.printStackTrace();}
			// Another pass would open the same file again and truncate what was written.
			finishedRecording = true;
		}
	}

}
