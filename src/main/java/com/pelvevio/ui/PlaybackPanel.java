package com.pelvevio.ui;

import java.awt.event.MouseListener;

/**
 * Controls of the playback applet: the playback button and the level meter.
 */
public class PlaybackPanel extends MainPanel {

	public PlaybackPanel(MouseListener listener) {
		super(listener, "Press to playback");
	}
}
