/*
 * Checks that SessionPrincipal takes roles from the CAS roles attribute and from its additional
 * roles, and has none before a principal is set.
 */
package pl.zalnemex.sample.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.junit.Test;

public class SessionPrincipalTest {

	@Test
	public void rolesComeFromCasAttributeAndAdditionalRoles() {
		final SessionPrincipal principal = new SessionPrincipal();
		assertFalse(principal.isUserInRoles("user"));

		// The padded value must still match user, so its comma-separated entries are expected to
		// be trimmed.
		principal.setAttributePrincipal(new AttributePrincipalImpl("alice", Map.<String, Object>of("roles", " admin , user ")));
		assertTrue(principal.isUserInRoles("guest", "user"));
		assertFalse(principal.isUserInRoles("guest"));

		principal.getAdditionalRoles().add("guest");
		assertTrue(principal.isUserInRoles("guest"));
	}
}
