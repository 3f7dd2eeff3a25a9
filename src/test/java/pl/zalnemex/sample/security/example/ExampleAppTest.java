/*
 * Both servers start once and are shared by every test, while each test builds its own
 * cookie-keeping client and therefore its own session. Signing in asks the CAS login to redirect
 * to the app's /cas-auth/login with a fresh ticket.
 */
package pl.zalnemex.sample.security.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cas.CasServerStub;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Key;

import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.zalnemex.sample.security.SessionPrincipal;
import pl.zalnemex.sample.security.event.SecurityEventBus;
import pl.zalnemex.sample.security.event.UserSignedInEvent;

/**
 * Runs each job over HTTP against the example application and the CAS stand-in.
 */
public class ExampleAppTest {
	private static CasServerStub cas;
	private static ExampleApp app;
	private static String appUrl;

	private SessionPrincipal signedIn;

	@BeforeClass
	public static void start() throws Exception {
		cas = new CasServerStub(0);
		// Binding port 0 yields a free port number, and the socket is closed again so ExampleApp
		// can bind that port itself.
		try (final ServerSocket socket = new ServerSocket(0)) {
			appUrl = "http://localhost:" + socket.getLocalPort();
		}
		app = new ExampleApp(appUrl, cas.getUrl());
	}

	@AfterClass
	public static void stop() throws Exception {
		app.getServer().stop();
		cas.stop();
	}

	@Test
	public void signInAnswersUserPageAndRefusesBadTickets() throws Exception {
		final HttpClient client = newClient();
		final HttpResponse<String> response = signIn(client, "userId=7&roles=user");
		// The redirect lands on /cas-auth/login, which is expected to answer with the user page
		// URL, built from userId 7, as its body.
		assertResponse(200, appUrl + "/user/7", response);
		// Replaying the final URL, which still holds the ticket, fails because CasServerStub
		// removes a ticket when it is validated.
		assertResponse(400, "Ticket not valid", get(client, response.uri().toString()));
		assertResponse(400, "No ticket provided", get(client, appUrl + "/cas-auth/login"));
		assertResponse(400, "user with no id retrieved from CAS", signIn(client, "roles=user"));
	}

	@Test
	public void logoutEndsSession() throws Exception {
		final HttpClient client = newClient();
		signIn(client, "userId=7&roles=user");
		assertResponse(200, "alice", get(client, appUrl + "/user/7"));
		assertEquals(204, get(client, appUrl + "/cas-auth/logout").statusCode());
		assertEquals(403, get(client, appUrl + "/user/7").statusCode());
	}

	@Test
	public void signedInPrincipalReachesSubscribersAndGetsProxyTickets() throws Exception {
		final EventBus eventBus = app.getInjector().getInstance(Key.get(EventBus.class, SecurityEventBus.class));
		// Registering on the app's own bus before signing in lets onUserSignedIn capture the
		// principal; the test expects delivery before the sign-in response returns.
		eventBus.register(this);
		signIn(newClient(), "userId=7&roles=user");
		// Unregistering keeps this instance from receiving later tests' sign-ins on the shared
		// app.
		eventBus.unregister(this);
		assertNotNull(signedIn);
		// PT- is the prefix CasServerStub gives proxy tickets, which it issues only against a
		// granting ticket obtained through a pgtUrl callback.
		assertTrue(signedIn.getAttributePrincipal().getProxyTicketFor("http://localhost/other").startsWith("PT-"));
		assertResponse(200, "callbackHandled", get(newClient(), appUrl + "/cas-auth/proxyCallback?pgtId=PGT-1"));
	}

	@Subscribe
	public void onUserSignedIn(final UserSignedInEvent event) {
		signedIn = event.getPrincipal();
	}

	@Test
	public void rolesAllowedNeedsOneOfItsRoles() throws Exception {
		final HttpClient otherRole = newClient();
		signIn(otherRole, "userId=7&roles=admin");
		assertEquals(403, get(otherRole, appUrl + "/user/7").statusCode());
		final HttpClient severalRoles = newClient();
		// CasServerStub turns admin,user into two cas:roles elements, and holding either allowed
		// role is enough.
		signIn(severalRoles, "userId=7&roles=admin,user");
		assertResponse(200, "alice", get(severalRoles, appUrl + "/user/7"));
	}

	private static HttpClient newClient() {
		// A separate CookieManager per client keeps session cookies apart, and NORMAL redirects
		// follow the CAS 302 back to the app.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
	}

	private static HttpResponse<String> signIn(final HttpClient client, final String attributes) throws Exception {
		// The service URL is encoded because it travels as a query value; the raw attributes
		// become the ticket's userId and roles.
		final String service = URLEncoder.encode(appUrl + "/cas-auth/login", StandardCharsets.UTF_8);
		return get(client, cas.getUrl() + "/login?username=alice&service=" + service + "&" + attributes);
	}

	private static HttpResponse<String> get(final HttpClient client, final String url) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static void assertResponse(final int status, final String body, final HttpResponse<String> response) {
		assertEquals(status, response.statusCode());
		assertEquals(body, response.body());
	}
}
