package com.pelvevio.ui;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Debug window of the applets. Messages are kept and echoed to System.out before init shows the
 * window, and after destroy disposes it.
 */
public class DebugPane {
	private static JTextArea text = new JTextArea(10, 40);
	private static JFrame frame;

	public static void init() {
		if (frame == null) {
			frame = new JFrame("Debug");
			frame.getContentPane().add(new JScrollPane(text));
			frame.pack();
		}
		frame.setVisible(true);
	}

	public static void destroy() {
		if (frame != null) {
			frame.dispose();
			frame = null;
		}
	}

	public static void addTo(String message) {
		System.out.println(message);
		text.append(message + "\n");
	}

	public static void addNew(String message) {
		System.out.println(message);
		text.setText(message + "\n");
	}
}
