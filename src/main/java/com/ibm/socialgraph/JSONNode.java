package com.ibm.socialgraph;

/**
 * A Node whose point goes into a frame's "nodes" value as "x,y".
 */
public class JSONNode extends Node
{

	public JSONNode(int x, int y)
	{
		super(x, y);
	}

	public void setX(int x)
	{
		this.x = x;
	}

	public void setY(int y)
	{
		this.y = y;
	}

	/**
	 * For x 12, y 40 this gives "12,40" with no spaces. The test splits a frame's "nodes" on ";"
	 * and then ",".
	 */
	public String toShortString()
	{
		return new StringBuffer(String.valueOf(x)).append(",").append(y).toString();
	}

}
