/*
 * Answers role checks for the signed-in user by merging the comma-separated roles attribute from
 * the CAS principal with roles added locally.
 */
package pl.zalnemex.sample.security;

import com.google.common.base.Splitter;
import com.google.common.collect.Sets;
import com.google.inject.servlet.SessionScoped;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

import org.jasig.cas.client.authentication.AttributePrincipal;

/**
 * Session-scoped holder of the CAS principal and additional roles used for role checks.
 */
@SessionScoped
@Data
public class SessionPrincipal {
	private AttributePrincipal attributePrincipal;
	private Set<String> additionalRoles = new HashSet<>();

	public boolean isUserInRoles(final String... requiredRolesArr) {
		final Set<String> requiredRoles = Sets.newHashSet(requiredRolesArr);
		final String principalRoles = getAttrPrincipalRoles();

		final Splitter splitter = Splitter.on(",").trimResults().omitEmptyStrings();
		final Set<String> aggregatedPrincipalRoles = Sets.newHashSet(splitter.split(principalRoles));
		aggregatedPrincipalRoles.addAll(additionalRoles);

		// Any overlap is enough: roles attribute "admin, user" plus additional {auditor} gives
		// {admin, user, auditor}, so requiring user or guest passes; an empty requirement always
		// fails.
		return Sets.intersection(aggregatedPrincipalRoles, requiredRoles).size() > 0;
	}

	private String getAttrPrincipalRoles() {
		// Before sign-in there is no CAS principal, so only additionalRoles can match.
		if (attributePrincipal == null) return "";

		final Object rolesObj = attributePrincipal.getAttributes().get("roles");
		String roles = "";
		if (rolesObj != null) {
			roles = "" + rolesObj;
		}

		return roles;
	}
}
