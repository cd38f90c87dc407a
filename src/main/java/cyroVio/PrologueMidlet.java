/*
 * Starts the application: startApp fetches the Display and builds one MainMenuScreen on it,
 * guarding both so that a later startApp after a pause reuses them.
 */
package cyroVio;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainMenuScreen;

public class PrologueMidlet extends MIDlet {
	private Display display;
	private MainMenuScreen menu = null;

	@Override
    protected void startApp() {
        if (display == null) {
            display = Display.getDisplay(this);
        }
        // Create and start the menu only once
        if (menu == null) {
            // The menu also gets this MIDlet; pauseApp and destroyApp release nothing.
            menu = new MainMenuScreen(display, this);
            menu.start();
        }
    }

    @Override
    protected void pauseApp() {
    }

    @Override
    protected void destroyApp(boolean unconditional) {
    }
}
