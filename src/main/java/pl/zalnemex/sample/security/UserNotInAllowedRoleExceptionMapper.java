/*
 * Turns a failed role check from the interceptor into an HTTP 403 Forbidden response with no body.
 */
package pl.zalnemex.sample.security;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class UserNotInAllowedRoleExceptionMapper implements ExceptionMapper<UserNotInAllowedRolesException> {

	@Override
	public Response toResponse(final UserNotInAllowedRolesException exception) {
		return Response.status(Response.Status.FORBIDDEN).build();
	}
}
