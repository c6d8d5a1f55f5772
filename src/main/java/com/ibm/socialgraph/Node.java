/*
 * Graph node as an AWT point with an integer id; the applet creates one per input node with
 * 1-based ids and moves it through the inherited public x and y fields.
 */
package com.ibm.socialgraph;

import java.awt.Point;

import org.json.JSONObject;

public class Node extends Point
{

	private static final long serialVersionUID = 1402194521284742426L;

	/**
	 * the id of the node
	 */
	private int sbId;

	public Node()
	{
		// A node built without an id gets -1.
		this(-1);
	}

	public Node(int sbId)
	{
		this.sbId = sbId;
	}

	public Node(int x, int y)
	{
		this(-1, x, y);
	}

	public Node(int sbId, int x, int y)
	{
		super(x, y);
		this.sbId = sbId;
	}

	public int getSbId()
	{
		return sbId;
	}

	public void setSbId(int sbId)
	{
		this.sbId = sbId;
	}

	public String toString()
	{
		return new StringBuffer(String.valueOf(sbId)).append(":").append(super.toString())
				.toString();
	}
	
	public String toJSONString()
	{
		return new JSONObject(this, false).toString();
	}
	
}
