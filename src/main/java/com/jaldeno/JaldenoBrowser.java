package com.jaldeno;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.Browser;
import unnamed.BrowserCanvas;
import unnamed.GraphicsUtil;
import unnamed.HttpUtil;
import unnamed.LazyLoadingPage;
import unnamed.RecordCache;
import unnamed.StartupCanvas;

/**
 * The browser MIDlet. On start it shows the {@link StartupCanvas}, which
 * detects the softkeys and then calls {@link #readAppProperties()} to read
 * the JAD settings and create the {@link BrowserCanvas}.
 **/
public class JaldenoBrowser extends MIDlet implements CommandListener {
	/** A reference to the MIDlet object. */
	public static JaldenoBrowser instance;

	/* The main view of the browser. */
	BrowserCanvas view;

	/**
	 * When unconditional is true the platform is told the MIDlet has ended. Any throwable raised
	 * here goes to logError.
	 */
	protected void destroyApp(boolean unconditional) {
		try {
			if (unconditional) {
				notifyDestroyed();
			} else {
				throw new MIDletStateChangeException();
			}
		} catch (Throwable ex) {
			logError("destroyApp: " + ex.toString());
		}
	}

	protected void pauseApp() {
	}

	protected void startApp() {
		try {
			// startApp runs again after every pause, so the display, the shared instance and the
			// start screen are set up on the first call only.
			if (instance == null) {
				Browser.display = Display.getDisplay(this);
				instance = this;
				showStartScreen();
			}
		} catch (Throwable ex) {
			logError("startApp: " + ex);
			ex.printStackTrace();
		}
	}

	public void openUrl(String url) {
		try {
			// A true result means the MIDlet must exit before the platform can handle the request,
			// so it destroys itself.
			if (platformRequest(url)) {
				instance.destroyApp(true);
			}
		} catch (Exception ex) {
			// The details are put in the shared cachedValues, cleared first so only this error's
			// keys remain, before the error page is loaded.
			LazyLoadingPage.cachedValues.clear();
			LazyLoadingPage.cachedValues.put("error-code", ex.toString());
			LazyLoadingPage.cachedValues.put("error-url", url);
			ex.printStackTrace();
			view.engine.navigateFrom("resource://error-http.html", null);
		}
	}

	private void showStartScreen() {
		new StartupCanvas().start(this);
	}

	public void readAppProperties() {
		String userName = getAppProperty("Jaldeno-Id");
		if (userName != null) {
			Browser.userName = HttpUtil.urlDecode(userName);
			// The record cache is wiped and the new id saved only when saveIfChanged reports that
			// the JAD id differs from the stored one.
			if (HttpUtil.saveIfChanged("auth-jad", Browser.userName)) {
				RecordCache.deleteAll();
				HttpUtil.saveRecord("auth", Browser.userName);
			}
		}
		Browser.homeUrl = getAppProperty("Jaldeno-Home");
		String startPage = getAppProperty("Jaldeno-Start");
		if (startPage == null) {
			startPage = Browser.homeUrl + "?start=true";
		}
		Browser.startUrl = startPage;

		String str = getAppProperty("Wurfl-Id");
		if (str == null) str = "unknown";
		Browser.wurflId = str;

		str = getAppProperty("Jaldeno-Lang");
		if (str == null) {
			// A locale such as "fr-FR" is cut to "fr". Only "fr" and "en" are kept, and anything
			// else, including no value, becomes "en".
			str = System.getProperty("microedition.locale");
			if (str != null) {
				int ix = str.indexOf('-');
				if (ix >= 0) {
					str = str.substring(0, ix);
				}
			}
		}
		if ("fr".equals(str) || "en".equals(str)) Browser.language = str;
		else Browser.language = "en";

		str = getAppProperty("Jaldeno-IconSize");
		// sizeString stays null when the property is missing or not a number, which makes initView
		// compute a size from the screen width.
		GraphicsUtil.sizeText = null;
		if (str != null) {
			try {
				GraphicsUtil.size = Integer.parseInt(str);
				GraphicsUtil.sizeText = str;
			} catch (Exception ex) {
			}
		}

		initView();
	}

	protected void initView() {
		try {
			view = new BrowserCanvas();

			// without a configured icon size, take the largest (64, 48 or 32) of which three fit the screen width
			if (GraphicsUtil.sizeText == null) {
				int screenWidth = view.getWidth();
				int size = 64;
				// Each icon takes its size plus a tenth for spacing. For a 176 px screen, 64 gives
				// 3*70=210, which is too wide, and 48 gives 3*52=156, so 48 is used. 32 is the
				// floor even if it does not fit.
				while (size > 32 &&  3 * (size + (size / 10)) > screenWidth) {
					size = size - 16;
				}
				GraphicsUtil.sizeText = String.valueOf(size);
				GraphicsUtil.size = size;
			}

		} catch (Throwable ex) {
			ex.printStackTrace();
		}
	}

	public static void logError(String text) {
	}

	public void commandAction(Command cmd, Displayable displayable) {
		// EXIT ends the MIDlet. SCREEN returns to the browser view and refreshes its engine.
		if (cmd.getCommandType() == Command.EXIT) {
			instance.notifyDestroyed();

		} else if (cmd.getCommandType() == Command.SCREEN) {
			Display.getDisplay(instance).setCurrent(view);
			view.engine.refresh();
		}
	}
}
