/*
 * Adapts the shared Browser to an LCDUI canvas. Screen size, key-to-action mapping, touch
 * detection and repaint are all delegated to the inherited canvas, while opening external URLs and
 * quitting go through the application's static instance. When Browser.softKeysEnabled is false,
 * the right soft-key label and the debug entry become Commands attached to that canvas instead.
 */
package unnamed;

import com.jaldeno.JaldenoBrowser;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

public class BrowserScreen extends Browser {

	Command softKey;
    int softKeyPriority;
    String[] softKeyLabels;
	
	public void openExternal(String url) {
		JaldenoBrowser.instance.openUrl(url);
	}
	
	/**
	 * Each call without soft keys adds a new Debug command at priority 20 rather than opening the
	 * menu.
	 */
	protected void openDebugMenu() {
		if (Browser.softKeysEnabled) {
			super.openDebugMenu();
		} else
			canvas.addCommand(new Command("Debug", Command.SCREEN, 20));
    }

    protected int mapKeyToAction(int keyCode) {
        return canvas.getGameAction(keyCode);
    }
    
    protected int getScreenHeight() {
        return canvas.getHeight();
    }

    protected int getScreenWidth() {
        return canvas.getWidth();
    }

    public void refresh() {
        canvas.repaint();
    }

    public void invalidate() {
        //bring the browser canvas to the front if another screen is shown
        Display display = Browser.display;
        if (display.getCurrent() != canvas) {
            display.setCurrent(canvas);
        }
    }

    protected void setRightLabel(String label) {
        super.setRightLabel(label);
        if (!softKeysEnabled) {
            // The canvas command is swapped only when the label really changes. For example, label
            // "Back" while softKey already reads "Back" leaves it untouched, and a null label
            // removes an existing command.
            boolean enabled;
            if (label == null) {
                enabled = softKey != null;
            } else enabled = softKey == null || !label.equals(softKey.getLabel());

            if (enabled) {
                if (softKey != null) {
                    canvas.removeCommand(softKey);
                }

                if (label != null) {
                    softKey = new Command(label, Command.SCREEN, softKeyPriority);
                    canvas.addCommand(softKey);
                } else softKey = null;
            }
        }
    }

    protected void quit() {
        JaldenoBrowser.instance.notifyDestroyed();
    }

    protected boolean hasTouchScreen() {
        return canvas.hasPointerEvents();
    }
}
