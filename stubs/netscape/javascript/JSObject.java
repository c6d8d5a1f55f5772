/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSObject, which no registry serves:
 * the page's JavaScript window as the applet sees it. The host sets the window with setWindow.
 */
package netscape.javascript;

import java.applet.Applet;

public abstract class JSObject
{

	private static JSObject window;

	public static void setWindow(JSObject window)
	{
		JSObject.window = window;
	}

	/**
	 * Ignores the applet and returns whatever setWindow last set.
	 */
	public static JSObject getWindow(Applet applet)
	{
		return window;
	}

	public abstract Object call(String methodName, Object... args);

}
