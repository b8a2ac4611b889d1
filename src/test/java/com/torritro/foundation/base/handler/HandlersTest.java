/*
 * Checks the JSON handlers in two ways: through requests that RestClient sends to StandInServer,
 * and by calling each parser's handle directly. For requests, handler() wraps a parser in an
 * HttpJsonHandler whose callback writes "success" or "finish" into calls and the parsed object
 * into results. The tests wait on the size of calls, so each reply is complete before the next
 * request starts, and results stay in request order.
 */
package com.torritro.foundation.base.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.loopj.android.http.RequestParams;
import com.torritro.foundation.base.model.MultiResult;
import com.torritro.foundation.base.model.ObjectListResult;
import com.torritro.foundation.http.RestClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.host.Host;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HandlersTest {
	/**
	 * JUnit makes a fresh test instance for each test, so these lists start empty every time and
	 * are shared only by the handlers of one test.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private final List<String> calls = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		Host.install();
	}

	/**
	 * Only onSuccess and onFinish are overridden, so a failed request shows up here as a lone
	 * "finish" with nothing added to results.
	 */
	private <T> HttpJsonHandler<T> handler(Handler<T> parser) {
		return new HttpJsonHandler<T>(RuntimeEnvironment.getApplication(), new HttpCallback<T>() {
			@Override
			public void onSuccess(T obj) {
				calls.add("success");
				results.add(obj);
			}

			@Override
			public void onFinish() {
				calls.add("finish");
			}
		}, parser);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void serverRepliesArriveAsMapsWithNullAsText() throws Exception {
		RequestParams params = new RequestParams();
		params.put("ECardNo", "34010001201600001234");
		RestClient.get(RestClient.buildUrl("/do/queryUnCompleted"), params, handler(new MapHandler()));
		// Two entries mean this request's success and finish are both in, so the map is results[0]
		// before the second request adds the list as results[1].
		Host.waitFor(() -> calls.size() == 2, 10000);
		RestClient.get(RestClient.buildUrl("/do/queryRoadInfo/"), null, handler(new ListMapHandler()));
		Host.waitFor(() -> calls.size() == 4, 10000);
		Map<String, String> order = (Map<String, String>) results.get(0);
		assertEquals("100", order.get("respCode"));
		// A JSON null reaches the map as the four-letter text "null", not as a Java null.
		assertEquals("null", order.get("orderId"));
		List<Map<String, String>> roads = (List<Map<String, String>>) results.get(1);
		assertEquals(StandInServer.roadReports.get(1), roads.get(1).get("lk"));
		assertEquals("[success, finish, success, finish]", calls.toString());
	}

	@Test
	public void aServerThatIsDownFinishesWithoutSuccess() throws Exception {
		StandInServer.failing.add("/do/queryRoadInfo/");
		RestClient.get(RestClient.buildUrl("/do/queryRoadInfo/"), null, handler(new ListMapHandler()));
		Host.waitFor(() -> !calls.isEmpty(), 10000);
		assertEquals("[finish]", calls.toString());
		assertEquals("网络链接失败，请检查网络连接:", ShadowToast.getTextOfLatestToast());
		// Calling onFailure directly, even with a JSON body, likewise adds only a second "finish".
		handler(new MapHandler()).onFailure(new Exception("500"), new JSONObject("{\"success\":false}"));
		assertEquals("[finish, finish]", calls.toString());
	}

	@Test
	public void eachHandlerReadsTheShapeItIsMadeFor() throws Exception {
		JSONObject list = new JSONObject("{\"result\":\"0\",\"desc\":\"ok\",\"rows\":[{\"a\":1,\"sub\":[{\"b\":2}],\"obj\":{\"c\":3}}]}");
		ObjectListResult fromObject = new ObjectListHandler("rows").handle(list);
		assertEquals("ok", fromObject.getDesc());
		// Top-level values keep their JSON type (the Integer 1), while objects inside a nested
		// array become string maps, so b reads as "2".
		assertEquals(1, fromObject.getList().get(0).get("a"));
		assertEquals("2", ((List<Map<String, String>>) fromObject.getList().get(0).get("sub")).get(0).get("b"));
		// With no key the handler takes the array itself; an array of plain values stays a list as
		// it is, printed "[5, [6]]", while a nested object becomes a string map.
		ObjectListResult fromArray = new ObjectListHandler().handle(new JSONArray("[{\"sub\":[5,[6]],\"obj\":{\"c\":3}}]"));
		assertEquals("[5, [6]]", fromArray.getList().get(0).get("sub").toString());
		assertEquals("3", ((Map<String, String>) fromArray.getList().get(0).get("obj")).get("c"));
		// An empty rows array gives null rather than an empty result.
		assertNull(new ObjectListHandler("rows").handle(new JSONObject("{\"rows\":[]}")));

		MultiResult multi = new MultiHandler().handle(new JSONObject("{\"data\":{\"n\":7,\"l\":[{\"x\":\"y\"}],\"m\":{\"k\":\"v\"}}}"));
		assertEquals(7, multi.getData().get("n"));
		assertEquals("y", ((List<Map<String, String>>) multi.getData().get("l")).get(0).get("x"));
		assertEquals("v", ((Map<String, String>) multi.getData().get("m")).get("k"));

		JSONObject original = new JSONObject("{\"k\":1}");
		// The same instance comes back, not a copy; MapHandler given an array gives null, while
		// ListMapHandler given an empty array gives an empty list.
		assertSame(original, new OriginalJsonHandler().handle(original));
		assertNull(new MapHandler().handle(new JSONArray("[1]")));
		assertTrue(new ListMapHandler().handle(new JSONArray("[]")).isEmpty());
	}
}
