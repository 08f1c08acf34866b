/*
 * Runs CommentRecApplet as a page does: init, then mouse clicks on the buttons of its first
 * component. A security manager that denies a single permission tests refusals, and what the
 * applet prints during a click is captured to check its error messages. The tests share the
 * applet, the panel and the notice observer, and run in Order sequence: test 4 leaves a recording
 * that test 5 checks is kept.
 */
package com.pelvevio.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvevio.recorder.AudioManager;
import com.pelvevio.recorder.ByteArrayWorker;
import com.pelvevio.recorder.PlaybackWorker;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.PrintStream;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * CommentRecApplet as a page runs it: init, then clicks on its panel's buttons. The microphone
 * stand-in plays a tone from $MIC; the speaker stand-in writes to $SPEAKER.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommentRecAppletTest {
	static final String SPEAKER = System.getenv("SPEAKER");
	static CommentRecApplet applet;
	/**
	 * The applet's first component, which holds the buttons and the level meter.
	 */
	static Container panel;
	static Sounds notices = new Sounds();

	@BeforeAll
	static void showApplet() throws Exception {
		Sounds.writeTone();
		new File(SPEAKER).delete();
		applet = new CommentRecApplet();
		applet.init();
		panel = (Container)applet.getComponent(0);
		AudioManager.addUiObserver(notices);
	}

	@AfterEach
	void dropSecurityManager() {
		// Removing the manager after each test keeps one test's denial from reaching the next.
		System.setSecurityManager(null);
	}

	/**
	 * Throws only for a permission equal to denied. With null, equals never matches, so every
	 * check passes while a manager is still installed.
	 */
	static void permitAllBut(final Permission denied) {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if (p.equals(denied)) {
					throw new SecurityException("denied " + p);
				}
			}
		});
	}

	/**
	 * dispatchEvent handles the click on the calling thread, so the handler's output lands in the
	 * buffer before System.out is restored in finally. Anything other threads print during the
	 * swap is captured too.
	 */
	static String printedWhileClicking(String label) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Sounds.click(panel, label);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	/**
	 * Returns the panel's first JProgressBar and fails the test if there is none.
	 */
	static JProgressBar meter() {
		for (Component c : panel.getComponents()) {
			if (c instanceof JProgressBar) {
				return (JProgressBar)c;
			}
		}
		throw new AssertionError("no meter");
	}

	@Test
	@Order(1)
	void showsTheButtonsAndTheDebugWindow() {
		List<String> labels = new ArrayList<String>();
		for (Component c : panel.getComponents()) {
			if (c instanceof Button) {
				labels.add(((Button)c).getLabel());
			}
		}
		// The panel must keep this label order for the buttons.
		assertEquals(Arrays.asList("Press to record", "Press to stop", "Press to playback",
				"Press to attach sound to form"), labels);
		applet.start();
		Frame debug = null;
		// Looks for a visible frame titled "Debug" once start has run. After destroy, that frame
		// must no longer be displayable.
		for (Frame f : Frame.getFrames()) {
			if ("Debug".equals(f.getTitle()) && f.isVisible()) {
				debug = f;
			}
		}
		assertTrue(debug != null);
		applet.destroy();
		assertFalse(debug.isDisplayable());
	}

	@Test
	@Order(2)
	void playbackWithNothingRecordedShowsTheError() {
		// With nothing recorded, the printed error is expected to name "byteWorker", and no level
		// may be reported.
		assertTrue(printedWhileClicking("Press to playback").contains("byteWorker"));
		assertTrue(notices.levels.isEmpty());
	}

	@Test
	@Order(3)
	void recordingRefusedWithoutWritePermission() {
		// Denies only the write to this file. The refusal must be printed, and the recording line
		// must stay closed.
		permitAllBut(new FilePermission("/tmp/foo.spx", "write"));
		assertTrue(printedWhileClicking("Press to record").contains("denied"));
		assertEquals("Rec Line Open:  no;  Running:  no", AudioManager.getTargetLineStatus());
		assertTrue(notices.levels.isEmpty());
	}

	@Test
	@Order(4)
	void recordsStopsAttachesAndPlaysBack() throws Exception {
		permitAllBut(null);
		Sounds.click(panel, "Press to record");
		// Levels are expected as soon as the click returns: above 0.3 for the tone's 0.35 RMS, and
		// the meter above 30 on its 0 to 100 scale.
		assertTrue(notices.maxLevel() > 0.3);
		assertTrue(meter().getValue() > 30);
		// Lets the recording run a while before it is stopped.
		Thread.sleep(300);
		Sounds.click(panel, "Press to stop");
		Sounds.joinAll(ByteArrayWorker.class);
		byte[] ogg = Base64.getDecoder().decode(applet.attachSound());
		// A decoded attachment must begin with the Ogg page marker.
		assertEquals("OggS", new String(ogg, 0, 4, "US-ASCII"));

		notices.levels.clear();
		Sounds.click(panel, "Press to playback");
		assertTrue(notices.stops.tryAcquire(60, TimeUnit.SECONDS));
		Sounds.joinAll(PlaybackWorker.class);
		// Once playback ends, the meter must read 0 again.
		assertEquals(0, meter().getValue());
		assertTrue(notices.maxLevel() > 0.2);
		// Reading from offset 0 works because no earlier test wrote to the speaker file.
		assertTrue(Sounds.loudestSample(SPEAKER, 0) > 8000);
	}

	@Test
	@Order(5)
	void recordingWhenTheLineFailsToOpenKeepsTheHeldSound() throws Exception {
		String held = applet.attachSound();
		// Moving the $MIC file away makes opening the recording line fail.
		File mic = new File(System.getenv("MIC"));
		File away = new File(mic.getPath() + ".away");
		assertTrue(mic.renameTo(away));
		try {
			permitAllBut(null);
			// Runs the click on another thread and fails if it takes over 10 s. System.out stays
			// swapped for that thread as well.
			String printed = assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> printedWhileClicking("Press to record"));
			assertTrue(printed.contains("Error Getting Recording Line"));
		} finally {
			away.renameTo(mic);
		}
		// A failed start must leave the sound recorded in test 4 in place.
		assertEquals(held, applet.attachSound());
	}
}
