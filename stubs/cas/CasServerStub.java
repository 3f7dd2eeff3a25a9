/*
 * Stand-in for a CAS server, for the example and the tests: a plain sign-in service, not a rebuilt one.
 * Under /cas it serves a sign-in without password (login), CAS 2.0 ticket validation (proxyValidate)
 * and proxy tickets (proxy). A ticket is good once.
 */
package cas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CasServerStub {
	/**
	 * Tickets here never expire, unlike CAS, which times them out.
	 */
	private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
	private final Map<String, Ticket> grantingTickets = new ConcurrentHashMap<>();
	private final HttpServer server;

	private record Ticket(String service, String user, String userId, String roles) {
	}

	public static void main(final String[] args) throws IOException {
		new CasServerStub(Integer.parseInt(args[0]));
	}

	public CasServerStub(final int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/cas", this::handle);
		server.start();
	}

	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/cas";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(final HttpExchange exchange) throws IOException {
		final Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
		final String path = exchange.getRequestURI().getPath();
		if (path.equals("/cas/login")) {
			final String service = query.get("service");
			final String ticket = issue(tickets, "ST", new Ticket(service, query.get("username"), query.get("userId"), query.get("roles")));
			exchange.getResponseHeaders().add("Location", withQuery(service, "ticket=" + ticket));
			send(exchange, 302, "");
		} else if (path.equals("/cas/proxyValidate")) {
			final Ticket ticket = tickets.remove(query.getOrDefault("ticket", ""));
			// A service mismatch gets code INVALID_TICKET here, whereas the CAS protocol answers
			// INVALID_SERVICE; a missing ticket or service also gets INVALID_TICKET rather than
			// INVALID_REQUEST.
			if (ticket == null || !ticket.service().equals(query.get("service"))) {
				send(exchange, 200, cas("<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket not recognized</cas:authenticationFailure>"));
				return;
			}
			final StringBuilder success = new StringBuilder("<cas:authenticationSuccess><cas:user>").append(escape(ticket.user()))
					.append("</cas:user><cas:attributes>");
			if (ticket.userId() != null) {
				success.append("<cas:userId>").append(escape(ticket.userId())).append("</cas:userId>");
			}
			for (final String role : ticket.roles() == null ? new String[0] : ticket.roles().split(",")) {
				success.append("<cas:roles>").append(escape(role)).append("</cas:roles>");
			}
			success.append("</cas:attributes>");
			if (query.containsKey("pgtUrl")) {
				final String pgtIou = "PGTIOU-" + UUID.randomUUID();
				final String pgtId = issue(grantingTickets, "PGT", ticket);
				// The callback goes to pgtUrl as given, plain HTTP included, while CAS requires an
				// HTTPS pgtUrl with a verifiable certificate.
				if (callBack(query.get("pgtUrl"), pgtIou, pgtId)) {
					success.append("<cas:proxyGrantingTicket>").append(pgtIou).append("</cas:proxyGrantingTicket>");
				}
			}
			send(exchange, 200, cas(success.append("</cas:authenticationSuccess>").toString()));
		} else if (path.equals("/cas/proxy")) {
			final Ticket granting = grantingTickets.get(query.getOrDefault("pgt", ""));
			if (granting == null) {
				send(exchange, 200, cas("<cas:proxyFailure code=\"INVALID_TICKET\">Ticket not recognized</cas:proxyFailure>"));
				return;
			}
			// Proxy tickets keep no proxy chain, so validating one returns no cas:proxies element,
			// unlike CAS.
			final String proxyTicket = issue(tickets, "PT", new Ticket(query.get("targetService"), granting.user(), granting.userId(), granting.roles()));
			send(exchange, 200, cas("<cas:proxySuccess><cas:proxyTicket>" + proxyTicket + "</cas:proxyTicket></cas:proxySuccess>"));
		} else {
			send(exchange, 404, "");
		}
	}

	private static String issue(final Map<String, Ticket> into, final String prefix, final Ticket ticket) {
		final String id = prefix + "-" + UUID.randomUUID();
		into.put(id, ticket);
		return id;
	}

	private static String withQuery(final String url, final String query) {
		return url + (url.contains("?") ? "&" : "?") + query;
	}

	private static boolean callBack(final String pgtUrl, final String pgtIou, final String pgtId) {
		final URI url = URI.create(withQuery(pgtUrl, "pgtIou=" + pgtIou + "&pgtId=" + pgtId));
		try {
			return HttpClient.newHttpClient().send(HttpRequest.newBuilder(url).build(),
					HttpResponse.BodyHandlers.discarding()).statusCode() == 200;
		} catch (final IOException | InterruptedException ex) {
			return false;
		}
	}

	private static Map<String, String> parseQuery(final String rawQuery) {
		final Map<String, String> query = new HashMap<>();
		for (final String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			final String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static String escape(final String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String cas(final String body) {
		return "<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">" + body + "</cas:serviceResponse>";
	}

	private static void send(final HttpExchange exchange, final int status, final String body) throws IOException {
		final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
