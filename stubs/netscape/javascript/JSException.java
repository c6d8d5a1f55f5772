/*
 * Stand-in for the browser Java Plug-in's netscape.javascript.JSException, which no registry
 * serves: an error raised by a call into the page's JavaScript.
 */
package netscape.javascript;

public class JSException extends RuntimeException
{

	private static final long serialVersionUID = 1L;

	/**
	 * Only a message constructor, unlike the plug-in class.
	 */
	public JSException(String message)
	{
		super(message);
	}

}
