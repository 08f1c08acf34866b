import java.applet.Applet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the browser's Java Plug-in and the page's JavaScript. It hosts one applet in a
 * Frame as a page does: init, show, start, and stop and destroy when the window closes. Each line
 * of standard input, "name arg ...", calls the applet's public method of that name that takes
 * that many String arguments and prints what it returns; where there is none, it sets the public
 * field of that name to the rest of the line. Like the plug-in, it prints an exception that an
 * applet call throws and goes on.
 */
public class AppletViewer {

	public static void main(String[] args) throws Exception {
		final Applet applet = (Applet)Class.forName(args[0]).newInstance();
		Frame frame = new Frame(args[0]);
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				host(applet::stop);
				host(applet::destroy);
				System.exit(0);
			}
		});
		host(applet::init);
		frame.pack();
		frame.setVisible(true);
		host(applet::start);
		BufferedReader page = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = page.readLine()) != null; ) {
			line = line.trim();
			String[] words = line.split("\\s+");
			if (!line.isEmpty()) {
				call(applet, words[0], Arrays.copyOfRange(words, 1, words.length),
						line.substring(words[0].length()).trim());
			}
		}
	}

	static void host(Runnable call) {
		try {
			call.run();
		}
		catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	static void call(Applet applet, String name, String[] args, String rest) {
		Class<?>[] strings = new Class<?>[args.length];
		Arrays.fill(strings, String.class);
		try {
			for (Method m : applet.getClass().getMethods()) {
				if (m.getName().equals(name) && Arrays.equals(m.getParameterTypes(), strings)) {
					Object result = m.invoke(applet, (Object[])args);
					if (m.getReturnType() != void.class) {
						System.out.println(result);
					}
					return;
				}
			}
			applet.getClass().getField(name).set(applet, rest);
		}
		catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
