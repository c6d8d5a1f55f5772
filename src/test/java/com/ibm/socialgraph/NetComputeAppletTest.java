/*
 * Tests NetComputeApplet through a recording window: each accepted loadData should pass one JSON
 * message to sendFlashData, whose "result" array holds numbered frames of "x,y;x,y" node
 * positions. The tests check frame numbering, node count, bounds and movement, that an Internet
 * Explorer user agent gets fewer frames, and that bad graphs send nothing.
 */
package com.ibm.socialgraph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import netscape.javascript.JSObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class NetComputeAppletTest
{

	private static final String GRAPH = "{\"iternum\":130,\"m_region\":[{\"x\":10,\"y\":20,\"width\":500,\"height\":300}],"
			+ "\"TotalNodes\":5,\"TotalEdges\":4,"
			+ "\"edges\":[{\"fId\":1,\"lId\":2},{\"fId\":1,\"lId\":3},{\"fId\":2,\"lId\":4},{\"fId\":4,\"lId\":5}]}";

	private final List<String> sent = new ArrayList<String>();

	@Before
	public void setWindow()
	{
		// Fails the test on any call other than sendFlashData.
		JSObject.setWindow(new JSObject()
		{
			public Object call(String methodName, Object... args)
			{
				assertEquals("sendFlashData", methodName);
				sent.add((String) args[0]);
				return null;
			}
		});
	}

	/**
	 * Clears earlier messages so index 0 is this load's message.
	 */
	private JSONArray frames(String userAgent, String data) throws Exception
	{
		sent.clear();
		new NetComputeApplet().loadData(data, userAgent, null);
		return new JSONObject(sent.get(0)).getJSONArray("result");
	}

	@Test
	public void layoutSendsFramesWithinRegion() throws Exception
	{
		NetComputeApplet applet = new NetComputeApplet();
		// Reusing one applet checks that every load sends exactly one new message.
		for (int call = 1; call <= 2; call++)
		{
			applet.loadData(GRAPH, "Firefox", null);
			assertEquals(call, sent.size());
			JSONArray frames = new JSONObject(sent.get(call - 1)).getJSONArray("result");
			for (int f = 0; f < frames.length(); f++)
			{
				assertEquals(String.valueOf(f), frames.getJSONObject(f).getString("iter"));
				String[] nodes = frames.getJSONObject(f).getString("nodes").split(";");
				assertEquals(5, nodes.length);
				for (int n = 0; n < nodes.length; n++)
				{
					String[] xy = nodes[n].split(",");
					int x = Integer.parseInt(xy[0]), y = Integer.parseInt(xy[1]);
					// Bounds from GRAPH's region: x from 10-5+20=25 to 10+500+5-20=495; y likewise
					// 35 to 305.
					assertTrue(nodes[n], x >= 10 - 5 + 20 && x <= 10 + 500 + 5 - 20);
					assertTrue(nodes[n], y >= 20 - 5 + 20 && y <= 20 + 300 + 5 - 20);
				}
			}
			// Differing first and last frames show that the layout moved nodes.
			assertNotEquals(frames.getJSONObject(0).getString("nodes"),
					frames.getJSONObject(frames.length() - 1).getString("nodes"));
		}
	}

	@Test
	public void internetExplorerGetsFewerFrames() throws Exception
	{
		int ie = frames("Mozilla/4.0 (compatible; MSIE 8.0)", GRAPH).length();
		int other = frames("Mozilla/5.0 Firefox/3.6", GRAPH).length();
		assertTrue(ie + " < " + other, ie < other);
	}

	@Test
	public void refusedInputSendsNothing()
	{
		// Cases are unparsable text, a negative node count, an edge count of 3 against 4 edges, an
		// id of 0 below 1, and an id of 6 above 5 nodes.
		String[] refused = { "not json", GRAPH.replace("\"TotalNodes\":5", "\"TotalNodes\":-1"),
				GRAPH.replace("\"TotalEdges\":4", "\"TotalEdges\":3"),
				GRAPH.replace("\"fId\":1,\"lId\":2", "\"fId\":0,\"lId\":2"),
				GRAPH.replace("\"fId\":4,\"lId\":5", "\"fId\":4,\"lId\":6") };
		for (int i = 0; i < refused.length; i++)
		{
			new NetComputeApplet().loadData(refused[i], null, null);
			// sent is never cleared here, so it stays empty only if no case sent anything.
			assertEquals(refused[i], 0, sent.size());
		}
	}

	@Test
	public void nodeSerialisesItsId()
	{
		assertEquals("{\"sbId\":7}", new Node(7, 1, 2).toJSONString());
	}

}
