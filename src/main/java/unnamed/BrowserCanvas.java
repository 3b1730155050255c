/*
 * Hosts the browser engine on an LCDUI canvas. A thread started by the constructor builds a
 * BrowserScreen step by step, then runs the engine's tick loop; the build wires in optional
 * platform services, the resource loader, and either full-screen mode or a command menu. Key,
 * pointer, size, paint and command callbacks are forwarded to the engine. showNotify and
 * hideNotify toggle engine.enabled, which the loop reads, and showNotify also wakes the loop from
 * its wait. Most handlers catch and log any Throwable, but keyReleased, pointerDragged,
 * pointerReleased and sizeChanged let errors pass to the caller.
 */
package unnamed;

import com.jaldeno.JaldenoBrowser;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public class BrowserCanvas extends Canvas implements Runnable, CommandListener {
	private Thread animThread;
	public BrowserScreen engine;

	public BrowserCanvas() {
		// Init and the tick loop both run on this thread, so the constructor returns before engine
		// exists; a platform callback that arrives earlier finds engine null.
		this.animThread = new Thread(this, "animation");
		this.animThread.start();
	}

	/**
	 * Builds the engine step by step while reporting progress. Any Throwable ends init, skips the
	 * remaining steps and is shown as the splash screen's status.
	 */
	private void init() {
		try {
			StartupCanvas.setProgress(10);
		Storage.register("a");
		
		CssStyle.init();
		
		this.engine = new BrowserScreen();
		StartupCanvas.setProgress(20);

		// the messaging implementation is only loaded when the platform provides the API
		try {
			// This throws when the messaging API is missing and sends control to the catch. A
			// failure to instantiate the service lands there too, so cellInfoProvider is set
			// either way.
			Class.forName("javax.wireless.messaging.MessageConnection");
			this.engine.cellInfoProvider = (CellInfo) Class.forName("unnamed.SmsService").newInstance();
		} catch (Throwable t) {
			this.engine.cellInfoProvider = new CellInfo();
		}

		// Requires the media API and the application property Jaldeno-Disable-Camera not equal to
		// "true". There is no local fallback, so a failure here ends init at the outer catch.
		if(System.getProperty("microedition.media.version")!=null && !"true".equalsIgnoreCase(JaldenoBrowser.instance.getAppProperty("Jaldeno-Disable-Camera")))
			this.engine.mmaHandler=(Callback)Class.forName("unnamed.CameraCanvas").newInstance();

		this.engine.canvas = this;
		// Same by-name loading as above for the PIM-backed builder, but with no local catch, so a
		// failure here ends init.
		if (System.getProperty("microedition.pim.version") != null) {           	
			this.engine.pageFactory = (ContactFormBuilder) Class.forName("unnamed.EntryHolder").newInstance();
		} else {
			this.engine.pageFactory = new ContactFormBuilder();
		}
		
		StartupCanvas.setProgress(40);
		RecordCache recordCache = new RecordCache();
		
		StartupCanvas.setProgress(60);
		ResourceLoader loader = new ResourceLoader(recordCache, 4);
		this.engine.loader = loader;
		loader.start();
		
		StartupCanvas.setProgress(80);
		// When soft keys are enabled, no commands, command listener or softKeyLabels are set up,
		// so commandAction is never reached.
		if (Browser.softKeysEnabled) {
			setFullScreenMode(true);
		} else {
			// pairs of message key and target url
			this.engine.softKeyLabels = new String[]{"menu.send", null, "menu.home", "sys:home", "menu.news", "/news/", "menu.msg", "/messenger/", "menu.profile", "/g/nav/profile/", "menu.contacts", "/g/contacts/contacts/", "menu.bkm", "sys:bookmark", "menu.search", "/g/nav/search/", "menu.invite", "/g/nav/invit/", "menu.f5", "javascript:history.go(0)"};
			addCommand(new Command(HttpUtil.getMessage("menu.back"), Command.BACK, 0));
			// Steps over the pairs so that each command's priority, i + 1, is the index of its
			// target URL, which commandAction reads back. For example, "menu.home" at i = 2 gets
			// priority 3, and softKeyLabels[3] is "sys:home".
			for (int i = 0; i < this.engine.softKeyLabels.length; i += 2) {
				Command cmd = new Command(HttpUtil.getMessage(this.engine.softKeyLabels[i]), Command.SCREEN, i + 1);
				// The send entry has a null URL, so its command is kept as engine.softKey and
				// dispatched to sendAction instead of being looked up.
				if (this.engine.softKeyLabels[i].equals("menu.send")) {
					this.engine.softKey = cmd;
					this.engine.softKeyPriority = i + 1;
				}
				addCommand(cmd);
			}
			// BACK and EXIT are matched by type in commandAction before any priority lookup, so
			// their priorities 0 and 50 never index softKeyLabels.
			addCommand(new Command(HttpUtil.getMessage("menu.quit"), Command.EXIT, 50));
			setCommandListener(this);
			this.engine.rightMenuPage = new Document((byte) 1, null);
		}
		
		StartupCanvas.setProgress(100);
		this.engine.showStartPage(Browser.startUrl);
		} catch (Throwable e) {
			e.printStackTrace();
			StartupCanvas.statusText = e.toString();
			StartupCanvas.currentInstance.repaint();
		}
	}

	/**
	 * Ticks the engine every 50 ms while enabled. While hidden, it rechecks the flag after waits
	 * of up to 1 s. Errors are printed and the loop never ends; an error outside the tick also
	 * triggers gc. Without an engine, when init failed, there is nothing to tick.
	 */
	public void run() {
		try{
			init();
		}catch(Exception ex){
			
		}
		if (this.engine == null) {
			return;
		}
		
		while (true) {
			try {
				if (this.engine.enabled) {
					try {
						Thread.sleep(50);
						this.engine.onTick();
					} catch (Throwable th) {
						th.printStackTrace();
					}
				} else {
					// Waits on this canvas's monitor, which showNotify notifies. If the notify
					// comes just before the wait, the 1 s timeout bounds the delay.
					synchronized (this) {
						try {
							wait(1000);
						} catch (InterruptedException e) {
						}
					}
				}
			} catch (Throwable th2) {
				th2.printStackTrace();
				System.gc();
			}
		}
	}

	/**
	 * Any failure of the platform key name lookup, such as an unknown key code, yields an empty
	 * name instead of an exception.
	 */
	public String getKeyName(int keyCode) {
		try {
			return super.getKeyName(keyCode);
		} catch (Throwable th) {
			return "";
		}
	}

	public void commandAction(Command c, Displayable d) {
		try {
			int cmdType = c.getCommandType();
			if (cmdType == Command.BACK) {
				this.engine.goBack();
			} else if (cmdType == Command.EXIT) {
				JaldenoBrowser.instance.notifyDestroyed();
			} else if (c == this.engine.softKey) {
				this.engine.sendAction();
			} else {
				// Uses the priority assigned in init as an index. A path such as "/news/" is
				// resolved against Browser.homeUrl before navigating from rightMenuPage with a
				// slide transition.
				String url = this.engine.softKeyLabels[c.getPriority()];
				this.engine.focusedPage = this.engine.rightMenuPage;
				String target = HttpUtil.resolveUrlDefault(Browser.homeUrl, url);
				this.engine.viewState.kind = ViewTransition.TRANSITION_SLIDE;
				this.engine.viewState.side = 6;
				this.engine.navigateFrom(target, null);
			}
		} catch (Throwable th) {
			JaldenoBrowser.logError("commandAction: " + th.toString());
		}
	}

	protected void showNotify() {
		try {
			// The flag is set before notifying, so the woken loop sees enabled true and ticks at
			// once.
			this.engine.enabled = true;
			synchronized (this) {
				notify();
			}
		} catch (Throwable th) {
			JaldenoBrowser.logError("showNotify: " + th.toString());
		}
	}

	protected void hideNotify() {
		try {
			this.engine.enabled = false;
		} catch (Throwable th) {
			JaldenoBrowser.logError("hideNotify: " + th.toString());
		}
	}


	protected void keyPressed(int keyCode) {
		try {
			this.engine.handleKey(keyCode);
		} catch (Throwable th) {
			JaldenoBrowser.logError("keyPressed: " + th.toString());
		}
	}

	protected void keyRepeated(int keyCode) {
		try {
			this.engine.onKeyDown(keyCode);
		} catch (Throwable th) {
			JaldenoBrowser.logError("keyRepeated: " + th.toString());
		}
	}

	protected void keyReleased(int keyCode) {
		 this.engine.onKeyUp(keyCode);
	}

	protected void pointerPressed(int x, int y) {
		try {
			this.engine.onPointerPressed(x, y);
		} catch (Throwable th) {
			JaldenoBrowser.logError("pointerPressed: " + th.toString());
		}
	}

	protected void pointerDragged(int x, int y) {
		this.engine.onPointerDragged(x, y);
	}

	protected void pointerReleased(int x, int y) {
		this.engine.onPointerReleased(x, y);
	}

	protected void sizeChanged(int w, int h) {
		this.engine.onSizeChanged(w, h);
	}

	protected void paint(Graphics g) {
		try {
			// Full-screen mode is reapplied on every paint while soft keys are enabled.
			if (Browser.softKeysEnabled)
				setFullScreenMode(true);
			this.engine.paint(g);
		} catch (Throwable th) {
			JaldenoBrowser.logError("paint: " + th.toString());
		}
	}
}
