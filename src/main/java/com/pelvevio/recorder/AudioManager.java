/*
 * Singleton front for one AudioRecorder, reached through static methods that the applets and
 * worker threads call. init must run first, because every other method dereferences the single
 * instance. It extends Observable: setVolumeBytes publishes a Float level for each played chunk,
 * and finishPlayback publishes the string "stop playback", which the applets' update methods turn
 * into a meter value. Playback reads either a remote Speex stream from playbackUrl, sent with the
 * stored cookie, or the recorder's in-memory bytes.
 */
package com.pelvevio.recorder;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Observable;
import java.util.Observer;

public class AudioManager extends Observable{

	private AudioRecorder oneRecorder;
	/**
	 * Created once by init and never replaced, so repeated init calls keep the same recorder and
	 * observers.
	 */
	private static AudioManager single = null;
	public String extraSound;
	/**
	 * When non-null, startPlayback streams from this address instead of from the in-memory
	 * recording.
	 */
	private String playbackUrl = null;
	private String cookie = null;
	
	private AudioManager() {
		oneRecorder = new AudioRecorder();
	}
	
	public static void init() {
		if (single==null) {
			single = new AudioManager();
		}
	}
	
	public static void startRecording() {
		single.oneRecorder.openForRecording();
		single.oneRecorder.startRecordWorker();
	}
	
	public static void stopRecording() {
		single.oneRecorder.closeRecording();
	}
	
	public static void addUiObserver(Observer obs) {
		single.addObserver(obs);
	}
	
	public static void startPlayback() {
		try {
			System.out.println("single's url = " + single.playbackUrl);
			if (single.playbackUrl != null) {
				URL url = new URL(single.playbackUrl);
				String protocol = url.getProtocol();
				// Only http and https are accepted; a file: or other scheme raises an IOException
				// that the catch below prints, and nothing plays.
				if (!"http".equalsIgnoreCase(protocol) && !"https".equalsIgnoreCase(protocol)) {
					throw new IOException("Unsupported playback protocol: " + protocol);
				}
				URLConnection urlc = url.openConnection();
				// The page's cookie goes with the request, so a server that keeps comments behind the
				// page's session can serve them.
				if (single.cookie != null) {
					urlc.setRequestProperty("Cookie", single.cookie);
				}
		        System.out.println(url.getProtocol());
		        // The recorder decodes the response body as Speex; a failed request surfaces as an
		        // IOException and is printed.
		        single.oneRecorder.playBack(urlc.getInputStream());
			}
			else {
				single.oneRecorder.playBack();
			}
		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void stopPlayback() {
		single.oneRecorder.stopPlayback();
	}

	public static void cleanup() {
		single.oneRecorder.cleanup();
	}

	public static void finishPlayback() {
		System.out.println("finishing...");
		single.oneRecorder.stopPlayback();
		// Observable delivers nothing unless setChanged is called before notifyObservers.
		single.setChanged();
		single.notifyObservers("stop playback");
	}
	
	public static String getSoundAsString() {
		return single.oneRecorder.getSoundAsString();
	}
	
	public static void putSoundAsString(String sound) throws IOException {
		System.out.println("Added sound. bytes: " + sound.length());
		single.oneRecorder.putSoundAsString(sound);
	}
	
	/**
	 * PlaybackWorker calls this for each chunk it writes to the line; the level comes from that
	 * chunk's PCM bytes.
	 */
	public static void setVolumeBytes(byte[] bytes, int readCount) {
		Float f = single.oneRecorder.setVolumeBytes(bytes, readCount);
		single.setChanged();
		single.notifyObservers(f);
	}
	
	public static String getTargetLineStatus() {
		// Reduces the capture line's open and running flags to one of four fixed strings.
		if (single.oneRecorder.tdLine.isOpen() && 
				single.oneRecorder.tdLine.isRunning()) {
			return "Rec Line Open: yes;  Running: yes";
		}
		else if (single.oneRecorder.tdLine.isOpen()) {
			return "Rec Line Open: yes;  Running:  no";
		}
		else if (single.oneRecorder.tdLine.isRunning()) {
			return "Rec Line Open:  no;  Running: yes";
		}
		else {
			return "Rec Line Open:  no;  Running:  no";
		}
	}
	
	public static String getSourceLineStatus() {
		if (single.oneRecorder.sdLine.isOpen() && 
				single.oneRecorder.sdLine.isRunning()) {
			return "Playback Line Open: yes;  Running: yes";
		}
		else if (single.oneRecorder.sdLine.isOpen()) {
			return "Playback Line Open: yes;  Running:  no";
		}
		else if (single.oneRecorder.sdLine.isRunning()) {
			return "Playback Line Open:  no;  Running: yes";
		}
		else {
			return "Playback Line Open:  no;  Running:  no";
		}
	}

	public static void addPlaybackSound(String sound) {
		single.extraSound = sound;
	}
	
	public static void setPlaybackUrl(String url) {
		single.playbackUrl = url;
		System.out.println("single's url = " + single.playbackUrl);
	}

	public static void setCookie(String cookie) {
		single.cookie = cookie;
	}
}
