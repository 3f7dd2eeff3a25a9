/*
 * Exposes the CAS sign-in endpoints: login turns a service ticket into a session principal, logout
 * ends the session, and proxyCallback receives proxy granting tickets from the CAS server. Login
 * validates the ticket with the injected validator and requires a userId attribute. It then
 * replaces the HTTP session, stores the CAS principal in the session-scoped SessionPrincipal and
 * announces it on the security event bus. The proxy granting ticket storage is shared with the
 * validator, which reads the tickets that the callback saves.
 */
package pl.zalnemex.sample.security;

import com.google.common.base.Strings;
import com.google.common.eventbus.EventBus;

import java.net.URI;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.validation.Assertion;
import org.jasig.cas.client.validation.TicketValidationException;
import org.jasig.cas.client.validation.TicketValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.zalnemex.sample.security.event.SecurityEventBus;
import pl.zalnemex.sample.security.event.UserSignedInEvent;

@Path("cas-auth")
public class CasAuthService {
	private final static Logger log = LoggerFactory.getLogger(CasAuthService.class);
	public static final String PATH_CAS_LOGIN = "login";
	public static final String PROXY_CALLBACK_PATH = "proxyCallback";

	private final String appUrl;
	private final TicketValidator ticketValidator;
	private final Provider<SessionPrincipal> principalProvider;
	private final Provider<HttpSession> sessionProvider;
	private final ProxyGrantingTicketStorage proxyGrantingTicketStorage;
	private final EventBus securityEventBus;

	@Inject
	public CasAuthService(final TicketValidator ticketValidator, @Named("appUrl") final String appUrl, final Provider<SessionPrincipal> principalProvider,
						  final Provider<HttpSession> sessionProvider, final ProxyGrantingTicketStorage proxyGrantingTicketStorage,
						  @SecurityEventBus final EventBus eventBus) {
		this.ticketValidator = ticketValidator;
		this.appUrl = appUrl;
		this.principalProvider = principalProvider;
		this.sessionProvider = sessionProvider;
		this.proxyGrantingTicketStorage = proxyGrantingTicketStorage;
		this.securityEventBus = eventBus;
	}

	@GET
	@Path(PATH_CAS_LOGIN)
	@Produces(MediaType.TEXT_PLAIN)
	public URI casLogin(@QueryParam("ticket") final String ticket) {
		if (Strings.isNullOrEmpty(ticket)) {
			throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("No ticket provided").build());
		}

		try {
			// The service URL must be the one the ticket was issued for, so it is rebuilt from
			// appUrl and the login path; if they differ, validation fails and the caller gets 400.
			final Assertion assertion = ticketValidator.validate(ticket, appUrl + "/cas-auth/" + PATH_CAS_LOGIN);
			final AttributePrincipal attrPrincipal = assertion.getPrincipal();
			final Object userIdObj = attrPrincipal.getAttributes().get("userId");
			if (userIdObj == null) {
				throw new WebApplicationException(Response.status(Response.Status.BAD_REQUEST).entity("user with no id retrieved from CAS").build());
			}

			// The session is invalidated before the principal is fetched, so the principal used
			// next is not the one tied to the pre-login session.
			invalidateSession();

			final SessionPrincipal principal = principalProvider.get();
			principal.setAttributePrincipal(attrPrincipal);
			securityEventBus.post(new UserSignedInEvent(principal));

			// UriMessageBodyWriter writes the returned URI as plain text; with userId 42 the body
			// is appUrl followed by /user/42.
			return URI.create(appUrl + "/user/" + userIdObj);
		} catch (final TicketValidationException ex) {
			// Only validation failures are caught here; the missing-userId WebApplicationException
			// above passes through unchanged.
			throw new WebApplicationException(ex, Response.status(Response.Status.BAD_REQUEST).entity("Ticket not valid").build());
		}
	}

	/**
	 * Invalidating the session also discards the session-scoped principal that role checks read.
	 */
	@GET
	@Path("logout")
	public void logout() {
		invalidateSession();
	}

	@GET
	@Path(PROXY_CALLBACK_PATH)
	public String proxyCallback(@QueryParam("pgtIou") final String pgtIou, @QueryParam("pgtId") final String pgtId) {
		// Stores the proxy granting ticket under its IOU only when the CAS server supplies both
		if (!Strings.isNullOrEmpty(pgtId) && !Strings.isNullOrEmpty(pgtIou)) {
			proxyGrantingTicketStorage.save(pgtIou, pgtId);
		}

		// The text is only a reply body for the CAS server; the same answer is sent whether or not
		// a ticket was stored.
		return "callbackHandled";
	}

	private void invalidateSession() {
		final HttpSession session = sessionProvider.get();
		session.invalidate();
	}
}
