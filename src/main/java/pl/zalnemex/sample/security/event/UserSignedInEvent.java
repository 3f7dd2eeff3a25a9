/*
 * Lombok data holder carrying a SessionPrincipal; @Data adds accessors, equals, hashCode and
 * toString.
 */
package pl.zalnemex.sample.security.event;

import lombok.AllArgsConstructor;
import lombok.Data;

import pl.zalnemex.sample.security.SessionPrincipal;

@Data
@AllArgsConstructor
public class UserSignedInEvent {
    private SessionPrincipal principal;
}
