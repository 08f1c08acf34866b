/*
 * Drives CommentPlayApplet through its public calls after init, with a Speex comment encoded from
 * the tone, and judges each playback by AudioManager's notices and by the bytes written to
 * $SPEAKER. The tests run in the order of their Order values and share the applet, the observer
 * and the speaker file, so each test reads only the speaker bytes past the file length it noted
 * before its playback.
 */
package com.pelvevio.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelvevio.recorder.AudioManager;
import com.pelvevio.recorder.ByteArrayWorker;
import com.pelvevio.recorder.PlaybackWorker;
import com.sun.net.httpserver.HttpServer;

import java.awt.Button;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * CommentPlayApplet as a page drives it: its public calls, with a comment that JSpeex encoded
 * from a tone.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommentPlayAppletTest {
	/**
	 * Path of the file the tests read played sound from; its length before a playback marks where
	 * that playback's bytes begin.
	 */
	static final String SPEAKER = System.getenv("SPEAKER");
	static CommentPlayApplet applet;
	/**
	 * Registered once and shared by all tests: it gathers level notices and counts "stop playback"
	 * notices for the whole run.
	 */
	static Sounds notices = new Sounds();
	static byte[] comment;

	@BeforeAll
	static void showApplet() throws Exception {
		// Deleting the speaker file makes offset 0 the start of the first playback's bytes.
		Sounds.writeTone();
		new File(SPEAKER).delete();
		comment = Sounds.speexTone();
		applet = new CommentPlayApplet();
		applet.init();
		AudioManager.addUiObserver(notices);
	}

	/**
	 * Waits up to 60 s for one stop notice, consuming its permit, then expects a level above 0.2
	 * against the tone's 0.35 RMS, and a sample past heardBefore above 8000, about half the tone's
	 * 16384 peak. Clearing the levels lets the next playback be judged on its own notices.
	 */
	static void playsTheTone(long heardBefore) throws Exception {
		assertTrue(notices.stops.tryAcquire(60, TimeUnit.SECONDS));
		assertTrue(notices.maxLevel() > 0.2);
		assertTrue(Sounds.loudestSample(SPEAKER, heardBefore) > 8000);
		notices.levels.clear();
	}

	@Test
	@Order(1)
	void showsThePlaybackButton() {
		Container panel = (Container)applet.getComponent(0);
		assertEquals("Press to playback", ((Button)panel.getComponent(0)).getLabel());
	}

	@Test
	@Order(2)
	void playsABlobWithNoUrlAndKeepsItForAOneCharacterBlob() throws Exception {
		CommentPlayApplet.mySecurityBlob = Base64.getEncoder().encodeToString(comment);
		CommentPlayApplet.startPlayback();
		playsTheTone(0);
		// With a one-character blob the test still expects the tone, so the earlier comment must
		// be kept. The length noted next limits the check to the new bytes.
		CommentPlayApplet.mySecurityBlob = "x";
		long heard = new File(SPEAKER).length();
		CommentPlayApplet.startPlayback();
		playsTheTone(heard);
	}

	@Test
	@Order(3)
	void refusesAFileUrl(@TempDir File dir) throws Exception {
		File spx = new File(dir, "comment.spx");
		try (FileOutputStream out = new FileOutputStream(spx)) {
			out.write(comment);
		}
		applet.insertSound(spx.toURI().toString(), "session=42");
		CommentPlayApplet.startPlayback();
		// Waits up to 60 s for each PlaybackWorker. Because playsTheTone cleared the levels, an
		// empty list means this playback reported no level.
		Sounds.joinAll(PlaybackWorker.class);
		assertTrue(notices.levels.isEmpty());
	}

	@Test
	@Order(4)
	void playsFromTheServerWithThePageCookie() throws Exception {
		final List<String> cookies = new CopyOnWriteArrayList<String>();
		// Port 0 lets the system pick a free port, which getPort returns.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/comment.spx", exchange -> {
			// The handler records each request's Cookie header; the test later expects exactly one
			// request, carrying the page's cookie.
			cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
			exchange.sendResponseHeaders(200, comment.length);
			exchange.getResponseBody().write(comment);
			exchange.close();
		});
		server.start();
		long heard = new File(SPEAKER).length();
		try {
			applet.setSoundUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/comment.spx",
					"session=42");
			CommentPlayApplet.startPlayback();
			playsTheTone(heard);
		} finally {
			// Stopping in finally keeps the server from outliving a failed assertion.
			server.stop(0);
		}
		assertEquals(Arrays.asList("session=42"), cookies);
	}

	@Test
	@Order(5)
	void recordingStartsOnceUntilStopped() throws Exception {
		CommentPlayApplet.startRecording();
		// A second start while recording must not add a second ByteArrayWorker.
		CommentPlayApplet.startRecording();
		assertEquals(1, Sounds.running(ByteArrayWorker.class));
		CommentPlayApplet.stopRecording();
		Sounds.joinAll(ByteArrayWorker.class);
		// After the worker ends, the line is expected closed; "no" is padded to the width of
		// "yes", so the status string must match exactly.
		assertEquals("Rec Line Open:  no;  Running:  no", AudioManager.getTargetLineStatus());
		CommentPlayApplet.startRecording();
		assertEquals(1, Sounds.running(ByteArrayWorker.class));
		CommentPlayApplet.stopRecording();
		Sounds.joinAll(ByteArrayWorker.class);
	}
}
