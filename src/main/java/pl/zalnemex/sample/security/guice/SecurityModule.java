/*
 * Guice servlet module that wires the CAS client security pieces: ticket validation through a
 * provider, shared proxy-granting ticket storage, the auth service, and the JAX-RS writer and
 * exception mapper as singletons. It also attaches an interceptor to methods annotated with
 * @RolesAllowed, and exposes one named EventBus under the SecurityEventBus qualifier.
 */
package pl.zalnemex.sample.security.guice;

import com.google.common.eventbus.EventBus;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.matcher.Matchers;
import com.google.inject.servlet.ServletModule;

import javax.annotation.security.RolesAllowed;
import javax.inject.Singleton;

import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorageImpl;
import org.jasig.cas.client.validation.TicketValidator;

import pl.zalnemex.sample.security.CasAuthService;
import pl.zalnemex.sample.security.RolesAllowedInterceptor;
import pl.zalnemex.sample.security.SessionPrincipal;
import pl.zalnemex.sample.security.TicketValidatorProvider;
import pl.zalnemex.sample.security.UriMessageBodyWriter;
import pl.zalnemex.sample.security.UserNotInAllowedRoleExceptionMapper;
import pl.zalnemex.sample.security.event.SecurityEventBus;

public class SecurityModule extends ServletModule {

    public static final String EVENT_BUS_NAME = "securityEventBus";

    @Override
    protected void configureServlets() {
        // Each TicketValidator lookup is delegated to TicketValidatorProvider rather than to a
        // fixed instance.
        bind(TicketValidator.class).toProvider(TicketValidatorProvider.class);
        bind(SessionPrincipal.class);
        // One storage instance per injector, so tickets stored during one request remain visible
        // to later ones.
        bind(ProxyGrantingTicketStorage.class).to(ProxyGrantingTicketStorageImpl.class).in(Scopes.SINGLETON);
        bind(CasAuthService.class);
        bind(UriMessageBodyWriter.class).in(Scopes.SINGLETON);
        bind(UserNotInAllowedRoleExceptionMapper.class).in(Scopes.SINGLETON);

        //add security interceptor to handle @RolesAllowed annotations
        RolesAllowedInterceptor rolesAllowedInterceptor = new RolesAllowedInterceptor();
        // The interceptor is built with new, so Guice injects its members only because it is
        // requested here, when the injector is created.
        requestInjection(rolesAllowedInterceptor);
        // Interception only reaches objects Guice itself constructs, and only their non-private,
        // non-final methods.
        bindInterceptor(Matchers.any(), Matchers.annotatedWith(RolesAllowed.class), rolesAllowedInterceptor);
    }

    @Provides @Singleton @SecurityEventBus
    public EventBus provideEventBus(){
        return new EventBus(EVENT_BUS_NAME);
    }
}
