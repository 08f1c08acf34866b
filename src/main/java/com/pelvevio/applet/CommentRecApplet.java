package com.pelvevio.applet;

import com.pelvevio.recorder.AudioManager;
import com.pelvevio.ui.DebugPane;
import com.pelvevio.ui.MainPanel;

import java.applet.Applet;
import java.awt.Button;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.FilePermission;
import java.util.Observable;
import java.util.Observer;

import javax.sound.sampled.AudioPermission;

/**
 * Recording applet. It is wired like the playback applet, but it checks a permission before
 * recording and stops recording for any other button.
 */
public class CommentRecApplet extends Applet implements MouseListener, Observer {
	private static boolean recorderIsRunning=false;
	private MainPanel swingPanel;
	
    public void init()
	{
		// The panel is added before AudioManager.init, so the UI appears even if audio setup
		// fails.
		swingPanel = new MainPanel(this);
		add(swingPanel);
		new AudioPermission("record");
		try {
	     	AudioManager.init();
			//This is needed to observe updates to viewer's recording line. 
			//These get spit out by the audioManager and thread.
	     	AudioManager.addUiObserver(this);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
    }

    public void start() {
    	DebugPane.init();
    }

    public void stop() {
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
    			// checkPermission throws a SecurityException when write access is denied. The
    			// catch below logs it and recording does not start.
    			FilePermission tempPerm = new FilePermission("/tmp/foo.spx", "write");
    			SecurityManager sm = System.getSecurityManager();
    			sm.checkPermission(tempPerm);
    			AudioManager.startRecording();
    		} 
    		else if (source.getLabel()=="Press to playback") {
    			AudioManager.startPlayback();
    		} 
    		else if (source.getLabel()=="Press to attach sound to form") {
    			attachSound();
    		}
    		else {
    			AudioManager.stopRecording();
    		}
    	}
    	catch(Exception ex) { 
    		DebugPane.addTo(ex.getMessage());
    		ex.printStackTrace(); 
    	}
    }

    public String attachSound() {
    	return AudioManager.getSoundAsString();
    }
    
    public void mouseReleased(MouseEvent e){e.consume();}
    public void mousePressed(MouseEvent e){}
    public void mouseEntered(MouseEvent e){}
    public void mouseExited(MouseEvent e){}
    
    public void update(Observable o, Object arg) {
    	// Observers receive a level from 0 to 1, scaled here to 0 to 100. The "stop playback"
    	// notice at the end of playback sets the meter to 0.
    	swingPanel.setVolume("stop playback".equals(arg) ? 0 : Float.parseFloat(arg.toString())*100 );
    }    
    
}
