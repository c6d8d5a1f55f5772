package com.ibm.socialgraph;

/**
 * A link between two nodes, given by their 1-based ids.
 */
public class Edge
{

	/**
	 * Ids are stored unchecked, even when 0 or above the node count.
	 */
	private int firstId;

	private int lastId;

	public Edge(int firstId, int lastId)
	{
		this.firstId = firstId;
		this.lastId = lastId;
	}

	public int getFirstId()
	{
		return firstId;
	}

	public int getLastId()
	{
		return lastId;
	}

}
