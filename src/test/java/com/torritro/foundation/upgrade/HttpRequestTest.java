/*
 * Checks HttpRequest, which answers later, not from the call itself, and reports the end of each
 * request to an HttpRequestObserver as a state word, a status code and the body bytes. The
 * observer here joins these three into one string in reports, so a test waits on the size of
 * reports and then reads the body after a fixed prefix. setUp publishes version 1.2 with its
 * detail text on StandInServer, and the GET tests read these back. The last test uses
 * SSLCustomSocketFactory with a plain Apache client instead of HttpRequest.
 */
package com.torritro.foundation.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torritro.foundation.http.SSLCustomSocketFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.host.Host;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
	private final List<String> reports = new ArrayList<String>();
	private final HttpRequestObserver observer = new HttpRequestObserver() {
		@Override
		public void handleHttpRequest(String szState, String szHttpStateCode, byte[] pContent, int iContentLength) {
			// A reply becomes, for example, "Successed 200 {...}"; the prefix "Successed 200 " is
			// 9 + 1 + 3 + 1 = 14 characters, which is why the body is read with substring(14).
			reports.add(szState + " " + szHttpStateCode + " " + new String(pContent, StandardCharsets.UTF_8));
		}
	};

	@Before
	public void setUp() throws Exception {
		Host.install();
		StandInServer.publish("1.2", "说明", new byte[0]);
	}

	@Test
	public void aGetReportsTheReplyToTheObserverOneRequestAtATime() throws Exception {
		HttpRequest<Object> request = new HttpRequest<Object>(observer, 6000);
		// The first call starts a request and gives true. A second call on the same object while
		// that request is pending is refused with false, and once the reply has been reported a
		// new call is accepted again.
		assertTrue(request.requestGet("/zhjtmanage/do/getApkVersion"));
		assertFalse(request.requestGet("/zhjtmanage/do/getApkVersion"));
		Host.waitFor(() -> !reports.isEmpty(), 10000);
		assertTrue(reports.get(0), reports.get(0).startsWith("Successed 200 {"));
		assertEquals("1.2", new JSONObject(reports.get(0).substring(14)).getString("version"));
		assertTrue(request.requestGet("/zhjtmanage/do/getApkVersion"));
	}

	@Test
	public void aPostSendsItsBodyAndReportsABadAddress() throws Exception {
		String url = "https://pay.transitpay.example/do/admin/apk/getActiveImages";
		// The server answers by the body: clientType=1 gives an array of two, and clientType=2
		// gives a refusal, which shows the bytes are sent.
		assertTrue(new HttpRequest<Object>(observer, 6000).requestPost(url, "clientType=1".getBytes()));
		Host.waitFor(() -> reports.size() == 1, 10000);
		assertTrue(reports.get(0), reports.get(0).startsWith("Successed 200 ["));
		assertEquals(2, new JSONArray(reports.get(0).substring(14)).length());
		assertTrue(new HttpRequest<Object>(observer, 6000).requestPost(url, "clientType=2".getBytes()));
		Host.waitFor(() -> reports.size() == 2, 10000);
		assertEquals("Successed 200 {\"success\":false,\"data\":\"clientType不正确\"}", reports.get(1));
		// An address with no scheme is still accepted (true), and the failure comes back through
		// the observer as state BadUrl, code 0 and an empty body.
		assertTrue(new HttpRequest<Object>(observer, 6000).requestPost("app-server.example/x", new byte[] { 1 }));
		Host.waitFor(() -> reports.size() == 3, 10000);
		assertEquals("BadUrl 0 ", reports.get(2));
		// A null body is refused at once with false, and no report is added.
		assertFalse(new HttpRequest<Object>(observer, 6000).requestPost("https://app-server.example/x", null));
	}

	@Test
	public void aRequestWithoutAnObserverEndsQuietly() throws Exception {
		List<Throwable> uncaught = new ArrayList<Throwable>();
		// Exceptions thrown on the request's own thread would not fail the test, so they are
		// collected here and checked; the handler is reset in finally so later tests are not
		// affected.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
		try {
			// The one-argument constructor is given a plain Object, not an observer, so the reply
			// has to be dropped without an error.
			assertTrue(new HttpRequest<Object>(new Object()).requestGet("/zhjtmanage/do/getApkVersion"));
			Host.waitFor(() -> StandInServer.requests.contains("/zhjtmanage/do/getApkVersion"), 10000);
			// Seeing the request arrive at the server is not enough, so the test idles another 500
			// ms to let the reply be handled before checking.
			Host.idle(500);
			assertTrue(uncaught.toString(), uncaught.isEmpty());
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
	}

	@Test
	public void getResultForHttpGetGivesTheBody() throws Exception {
		// getResultForHttpGet returns the body straight to the caller, without the observer; a
		// path the server does not know gives an empty string, not null.
		String body = new HttpRequest<Object>(observer, 6000).getResultForHttpGet("https://app-server.example/zhjtmanage/do/getApkVersion");
		assertEquals("说明", new JSONObject(body).getString("detail"));
		assertEquals("", new HttpRequest<Object>(observer, 6000).getResultForHttpGet("https://app-server.example/nothing"));
	}

	@Test
	public void theKeystoreFactoryTrustsTheServer() throws Exception {
		// The factory is registered for https on port 443 in a plain DefaultHttpClient, so a 200
		// reply from the payment host shows that the factory accepts that server's certificate.
		SSLSocketFactory factory = SSLCustomSocketFactory.getSocketFactory(RuntimeEnvironment.getApplication());
		assertNotNull(factory);
		SchemeRegistry schemes = new SchemeRegistry();
		schemes.register(new Scheme("https", factory, 443));
		BasicHttpParams params = new BasicHttpParams();
		DefaultHttpClient client = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
		HttpResponse response = client.execute(new HttpGet("https://pay.transitpay.example/do/queryRoadInfo/"));
		assertEquals(200, response.getStatusLine().getStatusCode());
		assertTrue(EntityUtils.toString(response.getEntity(), "UTF-8").contains(StandInServer.roadReports.get(0)));
	}
}
