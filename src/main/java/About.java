import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public class About {
	private static String copyright = "Copyright 2003/2004 SAMPLECORP.EXAMPLE. All Rights Reserved.\n";
	private Displayable previous;

	private About() {
	}

	public static void showAbout(Display display) {
		Alert about = new Alert("About OASIS");
		// FOREVER keeps the alert up until the user dismisses it, rather than timing out.
		about.setTimeout(Alert.FOREVER);
		about.setString(copyright);
		display.setCurrent(about);
	}

}
