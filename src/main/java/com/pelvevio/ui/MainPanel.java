package com.pelvevio.ui;

import java.awt.Button;
import java.awt.event.MouseListener;

import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Controls of the recording applet: buttons that the applet tells apart by their labels, and a
 * level meter from 0 to 100.
 */
public class MainPanel extends JPanel {
	private JProgressBar meter = new JProgressBar(0, 100);

	public MainPanel(MouseListener listener) {
		this(listener, "Press to record", "Press to stop", "Press to playback",
				"Press to attach sound to form");
	}

	protected MainPanel(MouseListener listener, String... labels) {
		for (String label : labels) {
			Button button = new Button(label);
			button.addMouseListener(listener);
			add(button);
		}
		add(meter);
	}

	public void setVolume(float volume) {
		meter.setValue((int)volume);
	}
}
