/*
 * Starts an embedded Jetty server where every request passes through GuiceFilter into Jersey, with
 * SecurityModule installed alongside, and logs each sign-in announced on the security event bus.
 * The constructor builds the injector first and subscribes to the bus. It then registers itself as
 * the servlet context listener so the filter can find that injector, and finally starts the
 * server.
 */
package pl.zalnemex.sample.security.example;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.name.Names;
import com.google.inject.servlet.GuiceFilter;
import com.google.inject.servlet.GuiceServletContextListener;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.guice.JerseyServletModule;
import com.sun.jersey.guice.spi.container.servlet.GuiceContainer;

import java.net.URI;
import java.util.EnumSet;
import java.util.Map;

import javax.annotation.security.RolesAllowed;
import javax.inject.Inject;
import javax.inject.Provider;
import javax.servlet.DispatcherType;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import lombok.Getter;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.zalnemex.sample.security.SessionPrincipal;
import pl.zalnemex.sample.security.event.SecurityEventBus;
import pl.zalnemex.sample.security.event.UserSignedInEvent;
import pl.zalnemex.sample.security.guice.SecurityModule;

/**
 * Example host application: Jetty, guice-servlet and Jersey 1 serving SecurityModule and one user page.
 * Lombok's getInjector() also serves the GuiceServletContextListener.
 */
@Getter
public class ExampleApp extends GuiceServletContextListener {
	private final static Logger log = LoggerFactory.getLogger(ExampleApp.class);

	private final Injector injector;
	private final Server server;

	public static void main(final String[] args) throws Exception {
		new ExampleApp(System.getProperty("appUrl", "http://localhost:8080"), System.getProperty("ssoUrl", "http://localhost:8081/cas"))
				.getServer().join();
	}

	public ExampleApp(final String appUrl, final String ssoUrl) throws Exception {
		injector = Guice.createInjector(new SecurityModule(), new JerseyServletModule() {
			@Override
			protected void configureServlets() {
				// Exposes both URLs as constants for injection points marked @Named("appUrl") or
				// @Named("ssoUrl").
				Names.bindProperties(binder(), Map.of("appUrl", appUrl, "ssoUrl", ssoUrl));
				// Binding the resource in Guice is what lets GuiceContainer hand it to Jersey as a
				// root resource.
				bind(UserResource.class);
				serve("/*").with(GuiceContainer.class, Map.of(ResourceConfig.FEATURE_DISABLE_WADL, "true"));
			}
		});
		injector.getInstance(Key.get(EventBus.class, SecurityEventBus.class)).register(this);

		final ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		// On context start, GuiceServletContextListener stores getInjector() in the servlet
		// context, where GuiceFilter looks it up; without this listener the filter has no
		// injector.
		context.addEventListener(this);
		context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(DefaultServlet.class, "/");
		server = new Server(URI.create(appUrl).getPort());
		server.setHandler(context);
		// Starting here means the constructor returns with the server already listening, and main
		// then only joins it.
		server.start();
	}

	@Subscribe
	public void onUserSignedIn(final UserSignedInEvent event) {
		log.info("User signed in: {}", event.getPrincipal().getAttributePrincipal().getName());
	}

	/** The page that cas-auth/login points to. */
	@Path("user/{id}")
	public static class UserResource {
		/**
		 * A Provider looks the principal up on each call to getName instead of once at injection.
		 */
		@Inject
		private Provider<SessionPrincipal> principalProvider;

		@GET
		@Produces(MediaType.TEXT_PLAIN)
		@RolesAllowed("user")
		public String getName() {
			return principalProvider.get().getAttributePrincipal().getName();
		}
	}
}
