package air.org.AIRBandwidthTest;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import tds.TdsServer;

public class UploadDownloadAppletTest {
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = TdsServer.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Depth-first walk that lists each component before the children of any container.
	 */
	private static void collect(Container container, List<Component> found) {
		for (Component component : container.getComponents()) {
			found.add(component);
			if (component instanceof Container) {
				collect((Container) component, found);
			}
		}
	}

	private static int count(String text, String part) {
		// Limit -1 keeps trailing empty pieces, so a match at the very end still counts. The part
		// is used as a regular expression.
		return text.split(part, -1).length - 1;
	}

	@Test
	public void eachButtonDoesItsJobAndShowsItInTheStatusBox() {
		String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/student";
		UploadDownloadApplet applet = new UploadDownloadApplet();
		applet.init();
		List<Component> components = new ArrayList<>();
		collect(applet, components);
		List<JTextField> urls = new ArrayList<>();
		List<AbstractButton> buttons = new ArrayList<>();
		JTextArea statusBox = null;
		for (Component component : components) {
			// Text fields above y 90 are the URL boxes and buttons from y 165 down are the
			// actions. This relies on the layout that init sets and on the download field coming
			// first.
			if (component instanceof JTextField && component.getY() < 90) {
				urls.add((JTextField) component);
			} else if (component instanceof AbstractButton && component.getY() >= 165) {
				buttons.add((AbstractButton) component);
			} else if (component instanceof JTextArea) {
				statusBox = (JTextArea) component;
			}
		}
		urls.get(0).setText(root + "/StaticResources/random500x500.jpg");
		urls.get(1).setText(root + "/Handlers/Diagnostics.axd");

		click(buttons, "download");
		// Two iterations of the 500000-byte file give 1000000 bytes.
		assertTrue(statusBox.getText().contains("Action: download\nTotal iterations: 2\nTotal exceptions: 0\nTotal bytes: 1000000"));
		click(buttons, "upload");
		assertTrue(statusBox.getText().contains("Action: upload\nTotal iterations: 2\nTotal exceptions: 0\nTotal bytes: 1000000"));
		click(buttons, "All Tests");
		// Counting the earlier single runs, these totals mean All Tests added two download
		// summaries and one upload summary.
		assertEquals(3, count(statusBox.getText(), "Action: download"));
		assertEquals(2, count(statusBox.getText(), "Action: upload"));
		click(buttons, "Clear Status");
		assertEquals("", statusBox.getText());
	}

	private static void click(List<AbstractButton> buttons, String text) {
		for (AbstractButton button : buttons) {
			if (button.getText().equals(text)) {
				// doClick(0) fires the action at once, with no press delay.
				button.doClick(0);
				return;
			}
		}
		fail("no button " + text);
	}
}
