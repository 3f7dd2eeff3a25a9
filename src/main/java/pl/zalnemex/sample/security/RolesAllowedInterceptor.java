/*
 * Lets an intercepted call proceed only when the session principal holds at least one role listed
 * in the method's @RolesAllowed; otherwise it throws, and the mapper turns that into 403.
 */
package pl.zalnemex.sample.security;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.inject.Provider;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

public class RolesAllowedInterceptor implements MethodInterceptor {

	@Inject
	private Provider<SessionPrincipal> principalProvider;

	public Object invoke(final MethodInvocation invocation) throws Throwable {
		// The annotation is read from the method itself, so the interceptor must only be bound to
		// methods that carry it directly.
		final RolesAllowed annotation = invocation.getMethod().getAnnotation(RolesAllowed.class);
		final String[] allowedRoles = annotation.value();
		final SessionPrincipal principal = principalProvider.get();
		if (!principal.isUserInRoles(allowedRoles)) {
			throw new UserNotInAllowedRolesException();
		}
		return invocation.proceed();
	}

}
