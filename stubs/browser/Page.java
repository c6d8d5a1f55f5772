/*
 * Stand-in for the browser page that hosts the applet, since no browser with a Java Plug-in can be
 * had: it creates NetComputeApplet as the applet tag would, calls loadData as the page's
 * JavaScript would, and is the window whose sendFlashData prints the JSON it receives.
 * Usage: browser.Page graph.json [userAgent [specialUserAgent]]
 */
package browser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import com.ibm.socialgraph.NetComputeApplet;

public class Page extends JSObject
{

	public Object call(String methodName, Object... args)
	{
		if (!"sendFlashData".equals(methodName))
		{
			throw new JSException("No such function: " + methodName);
		}
		// Prints the payload instead of handing it to page JavaScript.
		System.out.println(args[0]);
		return null;
	}

	public static void main(String[] args) throws IOException
	{
		String data = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
		JSObject.setWindow(new Page());
		NetComputeApplet applet = new NetComputeApplet();
		applet.init();
		applet.start();
		applet.loadData(data, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : null);
		applet.stop();
		applet.destroy();
	}

}
