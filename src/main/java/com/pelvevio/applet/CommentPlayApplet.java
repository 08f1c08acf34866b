/*
 * Browser applet that plays back a recorded comment. init creates the shared AudioManager,
 * registers this applet as its observer and adds a PlaybackPanel. Button clicks then go to
 * recording, playback or Base64 export through AudioManager's static methods, which all act on the
 * one instance init creates. The playback source is a URL and cookie stored by insertSound or
 * setSoundUrl, or mySecurityBlob, which startPlayback decodes into memory first. Level updates
 * from playback come back through update and drive the panel's meter.
 */
package com.pelvevio.applet;

import com.pelvevio.recorder.AudioManager;
import com.pelvevio.ui.DebugPane;
import com.pelvevio.ui.PlaybackPanel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class CommentPlayApplet extends Applet implements MouseListener,Observer {
	/**
	 * Static, so it is shared by every instance; it stops startRecording and stopRecording from
	 * reaching AudioManager twice in a row.
	 */
	private static boolean recorderIsRunning=false;
	private PlaybackPanel swingPanel;
	/**
	 * A Base64 sound string; startPlayback loads it only when it is longer than one character.
	 */
	public static String mySecurityBlob ="";

    public void init()
	{
		try {
	     	// An exception here is only printed, and init goes on to add the panel.
	     	AudioManager.init();
			//This is needed to observe updates to viewer's recording line. 
			//These get spit out by the audioManager and thread.
	     	AudioManager.addUiObserver(this);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		swingPanel = new PlaybackPanel(this);
		add(swingPanel);
    }

    public void start() {
    	DebugPane.init();
    }

    public void stop() {
    	// Leaving the page stops capture; closeRecording also flags the record worker to end.
    	AudioManager.stopRecording();
    }

    public void destroy() {
    	DebugPane.destroy();
    	AudioManager.cleanup();
    }

    public void mouseClicked(MouseEvent e) {
    	Button source = (Button)e.getSource();
    	try {      
    		//actionListener is not needed b/c this class implements the mouseListener interface
    		if (source.getLabel()=="Press to record") {
    			// The branch is chosen by the clicked button's label; a button with any other
    			// label does nothing.
    			AudioManager.startRecording();
    		} 
    		else if (source.getLabel()=="Press to playback") {
    			AudioManager.startPlayback();
    		} 
    		else if (source.getLabel()=="Press to attach sound to form") {
    			attachSound();
    		}
    	}
    	catch(Exception ex) { 
    		// Errors from any branch are shown in the debug pane instead of reaching the AWT event
    		// thread.
    		DebugPane.addTo(ex.getMessage());
    		ex.printStackTrace(); 
    	}
    }

    public String attachSound() {
    	// Returns the in-memory recording as Base64; when mouseClicked calls this, the result is
    	// discarded.
    	return AudioManager.getSoundAsString();
    }

    public void insertSound(String soundUrl, String cookie) {
		AudioManager.setPlaybackUrl(soundUrl);
		AudioManager.setCookie(cookie);
	}
    
    public void setSoundUrl(String soundUrl, String cookie){
		AudioManager.setPlaybackUrl(soundUrl);
		AudioManager.setCookie(cookie);
		System.out.println("Set a URL of " + soundUrl);
	}

    public void mouseReleased(MouseEvent e){e.consume();}
    public void mousePressed(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}

    public void update(Observable o, Object arg) {
    	// The level arrives as a Float from 0 to 1 and is scaled to a percentage, so 0.25 becomes
    	// 25. The "stop playback" notice at the end of playback sets the meter to 0.
    	swingPanel.setVolume("stop playback".equals(arg) ? 0 : Float.parseFloat(arg.toString())*100 );
    }

	public static void startRecording() {
		if (recorderIsRunning)
			return;
		AudioManager.startRecording();
		// Set only after the call returns, so a start that throws leaves the flag false.
		recorderIsRunning=true;
	}
    
	public static void stopRecording() {
		if (!recorderIsRunning)
			return;
  	  	AudioManager.stopRecording();
   	  	recorderIsRunning = false;
	}

   	public static void startPlayback() throws IOException {
   		// A blob of zero or one characters is ignored, which leaves the URL or the current
   		// recording as the source.
   		if (CommentPlayApplet.mySecurityBlob.length()>1)
   			AudioManager.putSoundAsString(CommentPlayApplet.mySecurityBlob);
	   AudioManager.startPlayback();
	}

   	public static void stopPlayback() {
   		AudioManager.stopPlayback();
   	}
}
