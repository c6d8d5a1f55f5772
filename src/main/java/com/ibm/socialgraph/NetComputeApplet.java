/*
 * Runs a force-directed graph layout inside a browser applet and passes the results to the page's
 * JavaScript. loadData parses a JSON description of the region, the node count and the edges, and
 * scatters the nodes near the centre of the region. initCompute and perform then run every
 * iteration at once, on the caller's thread. Each sbDynamicDraw pass pushes all node pairs apart,
 * pulls the ends of each edge together and moves each node by a clamped step; on chosen passes it
 * appends a frame of positions to jsonRetval. When iternum is reached, the finished JSON goes to
 * the page and terminate resets all state.
 */
package com.ibm.socialgraph;

import java.applet.Applet;
import java.awt.geom.Rectangle2D;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetComputeApplet extends Applet
{

	private static final long serialVersionUID = -4907194280795340130L;

	/**
	 * iternum is the number of passes the input asks for, and iter counts the passes already done.
	 */
	private int iternum = 0;
	private int iter = 0;
	/**
	 * A pass writes a frame only when iter is a multiple of this value; sbDynamicDraw recomputes
	 * it before each use and sets it to at least 1.
	 */
	private int render_freq = 1;
	/**
	 * Counts the frames written so far and supplies each frame's "iter" label, starting at 0.
	 */
	private int render_iter = 0;
	private Rectangle2D m_region = null;
	private int TotalNodes = 0, TotalEdges = 0;

	private Node[] visNodes = null;
	private JSONNode[] jsonNodes = null;
	private Edge[] sbEdges = null;
	private long startTime,endTime;
	/**
	 * perform appends to this buffer, so reset must create it before initCompute runs.
	 */
	private StringBuffer jsonRetval;
	private String userAgent;
	private boolean isIE = false;
	/**
	 * Width of the random scatter around the centre; half of it is the distance each node is kept
	 * from the region bounds.
	 */
	private static final int initSize = 40;

	public NetComputeApplet()
	{
		super();
	}

	public void init()
	{

	}

	public void start()
	{
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
			}
		});
		t.start();
	}

	public void destroy()
	{
		this.TotalEdges = 0;
		this.TotalNodes = 0;
		this.iternum = 0;
		this.iter = 0;
		this.visNodes = null;
		this.sbEdges = null;
		this.m_region = null;
		this.jsonRetval = null;
	}

	/**
	 * Unlike destroy, also clears render_iter and gives a new empty buffer, so the next run starts
	 * from nothing.
	 */
	public void reset()
	{
		this.TotalEdges = 0;
		this.TotalNodes = 0;
		this.iternum = 0;
		this.iter = 0;
		this.render_iter = 0;
		this.visNodes = null;
		this.sbEdges = null;
		this.m_region = null;
		this.jsonRetval = new StringBuffer();
	}

	public String getDescription()
	{
		return "Force Directed Graph Computation";
	}

	public String getName()
	{
		return "FDGraph Computation";
	}

	/**
	 * Expects the keys iternum, m_region (an array whose first object holds integer x, y, width
	 * and height), TotalNodes, TotalEdges and edges (objects with 1-based fId and lId). A missing
	 * key, a negative count, a count mismatch or an id out of range prints a trace and returns
	 * without computing, leaving partly filled fields.
	 */
	public void loadData(String data, String userAgent, String SpecialUserAgent)
	{
		if (userAgent != null)
		{
			// Only the first agent seen is kept; later calls do not change isIE.
			if (this.userAgent == null)
			{
				this.userAgent = userAgent;
				System.out.println(userAgent);
				isIE = this.userAgent.indexOf("MSIE") != -1;
			}
			if (SpecialUserAgent != null)
			{
				// Stores the position of the special substring in the agent, or -1 if it is
				// absent.
				isSpecialBrowser = userAgent.indexOf(SpecialUserAgent);
			}
		}
		reset();
		
		JSONObject jsonObj = null;
		try
		{
			jsonObj = new JSONObject(data);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		if (jsonObj == null)
		{
			System.err.println("JSON object is null");
			return;
		}

		String s_iternum = "iternum";
		String s_region = "m_region";
		String s_rect_x = "x", s_rect_y = "y", s_rect_w = "width", s_rect_h = "height";
		String s_totalnodes = "TotalNodes", s_totaledges = "TotalEdges";
		String s_edges = "edges";
		String s_first_id = "fId", s_last_id = "lId";
		
		try
		{
			iternum = jsonObj.getInt(s_iternum);

			JSONObject rectObj = jsonObj.getJSONArray(s_region).getJSONObject(0);
			m_region = new Rectangle2D.Double();
			m_region.setFrame(rectObj.getInt(s_rect_x), rectObj.getInt(s_rect_y),
					rectObj.getInt(s_rect_w), rectObj.getInt(s_rect_h));

			TotalNodes = jsonObj.getInt(s_totalnodes);
			if (TotalNodes < 0)
			{
				throw new JSONException("Invalid TotalNodes: " + TotalNodes);
			}
			visNodes = new Node[TotalNodes];
			jsonNodes = new JSONNode[TotalNodes];
			int i = 0;
			// Position the nodes in the center of the graph region
			for (i = 0; i < TotalNodes; i++)
			{
				double start_x = m_region.getX() + m_region.getWidth() * 0.5;
				double start_y = m_region.getY() + m_region.getHeight() * 0.5;
				visNodes[i] = new Node(i + 1);
				// Example: a centre x of 200 gives a start x in 180..219 after truncation.
				visNodes[i].x = (int) (start_x + initSize * (Math.random() - 0.5));
				visNodes[i].y = (int) (start_y + initSize * (Math.random() - 0.5));
				jsonNodes[i] = new JSONNode(visNodes[i].x, visNodes[i].y);
			}

			TotalEdges = jsonObj.getInt(s_totaledges);
			if (TotalEdges < 0)
			{
				throw new JSONException("Invalid TotalEdges: " + TotalEdges);
			}
			sbEdges = new Edge[TotalEdges];

			JSONArray edgesArr = jsonObj.getJSONArray(s_edges);
			int edgesLength = edgesArr.length();
			// Requiring an exact match means every sbEdges slot is filled before the force loop
			// reads it.
			if (edgesLength != TotalEdges)
			{
				throw new JSONException("Edge count " + edgesLength
						+ " does not match TotalEdges " + TotalEdges);
			}
			JSONObject edgeObj = null;
			
			for (i = 0; i < edgesLength; i++)
			{
				edgeObj = edgesArr.getJSONObject(i);
				int firstId = edgeObj.getInt(s_first_id);
				int lastId = edgeObj.getInt(s_last_id);
				if (firstId < 1 || firstId > TotalNodes || lastId < 1 || lastId > TotalNodes)
				{
					throw new JSONException("Invalid edge node id at index " + i);
				}
				sbEdges[i] = new Edge(firstId, lastId);
			}

			System.out.println(new StringBuffer("TotalNodes:").append(TotalNodes)
					.append(", TotalEdges:").append(TotalEdges).append("; Region:")
					.append(m_region.getWidth()).append(" * ").append(m_region.getHeight())
					.toString());
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}
		// Reached only when the whole input parsed without error.
		initCompute();
	}
	
	public void initCompute()
	{
		startTime = System.currentTimeMillis();
		// Opens the result array; every frame ends with a comma, which perform removes at the end.
		jsonRetval.append("{\"result\":[");
		perform();
	}
	
	/**
	 * Converts a 1-based id to an array index, and returns null when there are no nodes or the id
	 * is out of range.
	 */
	private Node getNodeById(int sbId)
	{
		if (visNodes == null || sbId < 1 || visNodes.length < sbId)
		{
			return null;
		}
		else
		{
			return visNodes[sbId-1];
		}
	}
	
	private int isSpecialBrowser;
	/**
	 * Runs at least one pass, even when iternum is 0 or negative, because the exit test comes
	 * after the first pass.
	 */
	private void perform()
	{
		boolean done = false;
		while (!done)
		{
			sbDynamicDraw();
			// Uses the same render_freq the pass just applied, so this count grows by one exactly
			// when a frame was written.
			if (iter % render_freq == 0)
			{
				render_iter++;
			}
			iter++;
			if (iter >= iternum)
			{
				// Pass 0 always writes a frame (0 modulo anything is 0), so the last character is
				// always a frame's comma; dropping it closes the array cleanly.
				jsonRetval.delete(jsonRetval.length()-1, jsonRetval.length()).append("]}");
				printStringBuffer(jsonRetval);
				terminate();
				done = true;
			}
		}
	}
	
	private void printStringBuffer(StringBuffer sb)
	{
		try
		{
			// Sends the whole JSON text to the page's sendFlashData function; failures are only
			// printed.
			JSObject js = JSObject.getWindow(this);
			js.call("sendFlashData", sb.toString());
		}
		catch (JSException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Logs the elapsed seconds and the number of frames, then calls reset, which discards the
	 * buffer, so it must run after the output is sent.
	 */
	public void terminate()
	{
		endTime = System.currentTimeMillis();
		System.out.println(new StringBuffer("Layout computation costs:").append((endTime - startTime)*0.001).append(" sec")
				.toString());
		System.out.println(new StringBuffer("Total render times: ").append(render_iter)
				.toString());
		reset();
	}

	private void sbDynamicDraw()
	{
		int margin = 5;
		// The usable area shrinks by the margin on each side, while the clamp bounds below grow by
		// the margin.
		int imw = (int) Math.floor(m_region.getWidth() - 2 * margin);
		int imh = (int) Math.floor(m_region.getHeight() - 2 * margin);

		int orgmaxt = 3;
		int nodenumber = TotalNodes;
		double dispx[] = new double[TotalNodes], dispy[] = new double[TotalNodes];

		Node visnodeS = null, visnodeE = null;
		double bx1, by1, bx2, by2;
		bx1 = m_region.getX() - margin;
		by1 = m_region.getY() - margin;
		bx2 = m_region.getX() + m_region.getWidth() + margin;
		by2 = m_region.getY() + m_region.getHeight() + margin;

		int area = imw * imh;

		// Ideal spacing: a 410×410 region gives 400×400 = 160000, and with 100 nodes k = 40.
		double k = Math.sqrt(((double) area) / nodenumber);

		int maxt = orgmaxt;
		int maxty = orgmaxt;
		// The step limit shrinks as the layout settles: 4/3 before pass 50, 3/2 up to 75, 2/2 up
		// to 100, then 1/1.
		if (iter < 50)
		{
			maxt = 4;
			maxty = 3;
		}
		
		else if (iter >= 50 && iter < 75)
		{
			maxt = 3;
			maxty = 2;
		}
		else if (iter >= 75 && iter < 100)
		{
			maxt = 2;
			maxty = 2;
		}
		else if (iter >= 100)
		{
			maxt = 1;
			maxty = 1;
		}
		
		// no need to update UI every iteration.
		if (iter < 20)
		{
			render_freq = 0;
		}
		else if (iter >= 20 && iter < 60)
		{
			render_freq = 1;
		}
		else if (iter >= 60 && iter < 100)
		{
			render_freq = 2;
		}
		else if (iter >= 100 && iter < 130)
		{
			render_freq = 3;
		}
		else if (iter >= 130 && iter < 180)
		{
			render_freq = 4;
		}
		else if (iter >= 180)
		{
			render_freq = 5;
		}
		
		// the more nodes, the fewer iterations are rendered
		render_freq += TotalNodes / 100;
		
		// Before pass 20 with fewer than 100 nodes the value is 0; setting it to 1 keeps the
		// modulo tests from dividing by zero.
		if (render_freq == 0)
		render_freq = 1;
		
		if (isIE)
		{
			render_freq += 2;
		}
		
		int ejectfactor = 2;
		for (int v = 0; v < nodenumber; v++)
		{
			dispx[v] = 0;
			dispy[v] = 0;
			// Fruchterman/Reingold algorithm
			// Uses a "repulsive" force between all vertices
			for (int u = 0; u < nodenumber; u++)
			{
				if (u != v)
				{
					// compute repulsive forces on vertex[v] from vertex[u]
					double diffx = visNodes[v].getX() - visNodes[u].getX();
					double diffy = visNodes[v].getY() - visNodes[u].getY();
					double diff = Math.sqrt(diffx * diffx + diffy * diffy);
					// Once any pair is closer than 30, the factor stays 5 for the rest of this
					// pass.
					if (diff < 30.0)
					{
						ejectfactor = 5;
					}
					
					//the threshold of diff where repulsive forces work
					if (diff > 0 && diff < 250.0)
					{
						dispx[v] += (diffx / diff) * k * k / diff * ejectfactor;
						dispy[v] += (diffy / diff) * k * k / diff * ejectfactor;
					}
				}
			}
		}

		// Use an "attractive" force between linked vertices
		int condensefactor = 5;
		// Attraction of size d²/k times 5: the start node is pulled toward the end node and the
		// end node toward the start by the same amount.
		for (int e = 0; e < TotalEdges; e++)
		{
			int eStartID = sbEdges[e].getFirstId();
			int eEndID = sbEdges[e].getLastId();
			visnodeS = getNodeById(eStartID);
			visnodeE = getNodeById(eEndID);
			double diffx = visnodeS.getX() - visnodeE.getX();
			double diffy = visnodeS.getY() - visnodeE.getY();
			double diff = Math.sqrt(diffx * diffx + diffy * diffy);
			dispx[eStartID - 1] = dispx[eStartID - 1] - (diffx * diff) / k
					* condensefactor;
			dispy[eStartID - 1] = dispy[eStartID - 1] - (diffy * diff) / k
					* condensefactor;
			dispx[eEndID - 1] = dispx[eEndID - 1] + (diffx * diff) / k * condensefactor;
			dispy[eEndID - 1] = dispy[eEndID - 1] + (diffy * diff) / k * condensefactor;
		}

		if (iter % render_freq == 0)
		{
			jsonRetval.append("{\"iter\":\"").append(render_iter).append("\",\"nodes\":\"");
		}
		// Move the vertices based on the computed forces
		for (int v = 0; v < nodenumber; v++)
		{
			// Floors the force and then clamps it: 7.3 becomes 7 and then 4 when maxt is 4; -0.2
			// floors to -1.
			int disppx = (int) Math.floor(dispx[v]);
			int disppy = (int) Math.floor(dispy[v]);

			if (disppx < -maxt)
			{
				disppx = -maxt;
			}
			if (disppx > maxt)
			{
				disppx = maxt;
			}
			if (disppy < -maxty)
			{
				disppy = -maxty;
			}
			if (disppy > maxty)
			{
				disppy = maxty;
			}

			double dx = visNodes[v].getX() + disppx;
			double dy = visNodes[v].getY() + disppy;

			// Ensure we don't collide with boundary
			double hw = .5 * initSize, hh = .5 * initSize;
			if ((dx + hw) > bx2)
				dx = bx2 - hw;
			if ((dx - hw) < bx1)
				dx = bx1 + hw;
			if ((dy + hh) > by2)
				dy = by2 - hh;
			if ((dy - hh) < by1)
				dy = by1 + hh;

			visNodes[v].x = (int) dx;
			visNodes[v].y = (int) dy;
			
			// Copies the new position into the node's JSON form, which produces the frame text.
			jsonNodes[v].setX(visNodes[v].x);
			jsonNodes[v].setY(visNodes[v].y);
			
			if (iter % render_freq == 0)
			{
				jsonRetval.append(jsonNodes[v].toShortString());

				// Positions are joined with ';' and have no trailing separator.
				if (v < nodenumber - 1)
				jsonRetval.append(";");
			}
		}
		
		if (iter % render_freq == 0)
		{
			// Closes the frame; the comma separates it from the next frame.
			jsonRetval.append("\"}");
			jsonRetval.append(",");
		}
	}
}
