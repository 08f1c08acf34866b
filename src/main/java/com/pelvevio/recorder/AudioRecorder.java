/*
 * Owns the capture and playback lines and converts between 16-bit stereo PCM at 24000 Hz and
 * Speex. Recording opens the capture line and starts a ByteArrayWorker, which pulls PCM through a
 * Speex encoder into an in-memory buffer; closeRecording closes the line and flags the worker to
 * stop. Playback wraps either a supplied stream or that buffer in a Speex decoder and hands it to
 * a PlaybackWorker, which writes to the output line. The buffer can also be exported or replaced
 * as Base64, and setVolumeBytes turns a PCM chunk into an RMS level.
 */
package com.pelvevio.recorder;

import com.pelvevio.ui.DebugPane;
import net.iharder.Base64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.xiph.speex.spi.Pcm2SpeexAudioInputStream;
import org.xiph.speex.spi.Speex2PcmAudioInputStream;
import org.xiph.speex.spi.SpeexEncoding;
import org.xiph.speex.spi.SpeexFileFormatType;

public class AudioRecorder {
	
	/**
	 * Capture line, opened in the constructor and again by openForRecording; AudioManager reads
	 * its state for its status strings.
	 */
	protected TargetDataLine tdLine;
	protected SourceDataLine sdLine;
	private AudioFileFormat.Type affType;
	private AudioInputStream aiStream;
	private File outputFile;
	private Pcm2SpeexAudioInputStream speexStream;
	private AudioFormat pcmFormat;
	private AudioFormat speexFormat;
	private DiskWriterWorker worker;
	/**
	 * Holds the latest recording; each recording start and each putSoundAsString replace it, and
	 * it stays null until one of them runs.
	 */
	private ByteArrayWorker byteWorker;
	private PlaybackWorker playbackWorker;
	
	public AudioRecorder() {
		// A frame is 4 bytes, 2 channels of 2 bytes each, and the frame rate equals the sample
		// rate because each frame holds one sample per channel.
		pcmFormat = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, 
				24000, 16, 2, 4, 24000, false);
		// Sample size, frame size and frame rate are left unspecified for the compressed format.
		speexFormat = new AudioFormat(SpeexEncoding.SPEEX_Q5, 24000, AudioSystem.NOT_SPECIFIED, 2,
				AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false);
		affType = SpeexFileFormatType.SPEEX;
		DataLine.Info recLineInfo = new DataLine.Info(
				TargetDataLine.class, pcmFormat);
		// An unsupported format is only logged, and construction goes on to the getLine call
		// below.
		if (!AudioSystem.isLineSupported(recLineInfo)) {
			DebugPane.addNew("line not supported");
		}
		try {
			tdLine = (TargetDataLine)AudioSystem.getLine(recLineInfo);
			tdLine.open(pcmFormat);
		} 
		catch(LineUnavailableException ex) { 	
			//"Error getting recording line"
			DebugPane.addTo("Error Getting Recording Line, first time");
		}
		try {
			DataLine.Info playLineInfo = new DataLine.Info(
					SourceDataLine.class, pcmFormat);
			sdLine = (SourceDataLine)AudioSystem.getLine(playLineInfo);
		} 
		catch(LineUnavailableException ex) { 	
			DebugPane.addTo("Error Getting Playback Line, first time");
		}
		// The capture stream wraps tdLine even if opening it failed above; the encoder reads from
		// it once recording starts.
		aiStream = new GraphingAudioInputStream(tdLine);		
	}
	
	/**
	 * Sets only the capture line, file type and output file; pcmFormat, speexFormat and sdLine
	 * stay null.
	 */
	public AudioRecorder(TargetDataLine tdl, AudioFileFormat.Type type, File f) {
		tdLine = tdl;
		affType = type;
		outputFile = f;
		aiStream = new AudioInputStream(tdLine);		
	}
	
	public void playBack() throws IOException
	{
		playBack(null);
	}
	
	public void playBack(InputStream overrideStream) throws IOException
	{
		Speex2PcmAudioInputStream speexPlaybackStream;
		if (overrideStream != null) {
			speexPlaybackStream = new Speex2PcmAudioInputStream(
				overrideStream, speexFormat, 24000);
		}
		else {
			// With no override stream, decoding reads a copy of the last recording's bytes, so a
			// later recording does not change this playback.
			speexPlaybackStream = new Speex2PcmAudioInputStream(
					new ByteArrayInputStream(byteWorker.audioData.toByteArray()),
					speexFormat,
					24000);
		}
	
		
		try {
			playbackWorker = new PlaybackWorker(
					this,
					sdLine,
					speexPlaybackStream);
			// The worker is built before the line opens; if opening fails the method returns and
			// the worker is never started.
			sdLine.open(pcmFormat);
		}
		catch(LineUnavailableException ex){
			DebugPane.addNew("Error Getting Playback Line.");
			return;
		}		
		DebugPane.addTo("Starting output to source...");
		sdLine.start();
		playbackWorker.start();
	}
	
	public void stopPlayback() {
		// The worker checks this flag once per loop pass, so it may still write one more chunk;
		// flush drops whatever the line has buffered.
		playbackWorker.finishedPlayback = true;
		sdLine.flush();
		sdLine.stop();
		Thread.yield();
	}
	
	public void startRecordWorker() {
		DebugPane.addTo("recording audio to worker:  " + getWorkerName());
		// A line that failed to open never buffers data, so the previous sound stays.
		if (!tdLine.isOpen()) {
			return;
		}
		// wait until the capture line has buffered enough data
		while (tdLine.available() < 10000) {
			// Waits by yielding; 10000 bytes is 2500 frames of 4 bytes, about 0.1 s at 24000
			// frames per second.
			Thread.yield();
		}
		byteWorker = null;
		// The encoder reads PCM from aiStream and emits Speex; the worker's constructor and the
		// call below each read at least 1024 encoded bytes into its buffer, unless the stream
		// ends, before the thread starts.
		speexStream = new Pcm2SpeexAudioInputStream(
				aiStream, speexFormat, 24000, 1);
		speexStream.setComment("foobar ", true);
		byteWorker = new ByteArrayWorker(affType, speexStream);
		byteWorker.jiggleTheHandle();
		System.out.println("Available " + tdLine.available() + "\nDone Waiting");
		byteWorker.start();
		Thread.yield();
	}
	
	public String getWorkerName() {
		return "ByteArrayWorker";
	}
	
	
	
	public String getSoundAsString() {
		// Base64 of every byte the worker has buffered; this needs a prior recording or loaded
		// sound, or byteWorker is null.
		return Base64.encodeBytes(byteWorker.audioData.toByteArray());
	}
	
	public void putSoundAsString(String soundblob) throws IOException {
		// A worker with no stream is never started; it only serves as the buffer that playBack and
		// getSoundAsString read.
		byteWorker = new ByteArrayWorker(affType, null);
		byte[] newbytes = Base64.decode(soundblob);
		byteWorker.audioData.write(newbytes, 0, newbytes.length);
	}

	
	public void openForRecording() {
		try {
			tdLine.open(pcmFormat);
			tdLine.start();
			// Flushing after start drops any audio captured before this call.
			tdLine.flush();
		}
		catch(LineUnavailableException ex){
			DebugPane.addTo("Error Getting Recording Line");
		}
		System.out.println("tdline started: " + tdLine);
	}
	
	public void closeRecording() {
		try {
			tdLine.stop();
			tdLine.close();
		}
		catch(Exception e)
		{
			DebugPane.addTo(e.toString()); 
		}
		// The worker sees the flag on its next loop pass, after its current read returns. There is
		// no worker before the first recording.
		if (byteWorker != null) {
			byteWorker.finishedRecording = true;
		}
	}
	
	
	public Float setVolumeBytes(byte[] bytes, int readCount) {
        float volumePercent = 0.0f;
        // An odd trailing byte is dropped, since each sample takes two bytes.
        if(readCount % 2 != 0 ){
        	readCount= readCount-1;
        }
        float[] levelFloats = new float[
                readCount / 2];
        int fltIdx = 0;
        float runningSqrFloat = 0.0f;
        for(int x = 0; x < readCount; x += 2){             
            // Little-endian signed 16-bit: the low byte is masked to unsigned and the high byte
            // keeps its sign, so bytes 0x00, 0x40 give 16384 / 32768 = 0.5.
            levelFloats[fltIdx] =
                    ((bytes[x + 0] & 0x000000ff) |
                    (bytes[x + 1] << 8)) / 32768.0f;
            runningSqrFloat+=levelFloats[fltIdx] * levelFloats[fltIdx] ;
            fltIdx++;
        }        
        // RMS over the samples of both channels; a readCount of 0 or 1 gives 0 divided by 0, which
        // is NaN.
        volumePercent = (float)Math.sqrt(runningSqrFloat / (readCount/2));
        /*
         * You might want to cap the volumePercent between 0 and 1. Also, given the
         * hacked method I use to get the level I would suggest averaging this value
         * over some time period.
         */
        //volumePercent should be between 0 and 1: 1 = loudest, 0 = lowest
        return volumePercent;
    }
	
	public void cleanup() {
		// Closes both lines; the applets call this from destroy.
		tdLine.close();
		sdLine.close();
	}
}
