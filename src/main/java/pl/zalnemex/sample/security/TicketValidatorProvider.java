/*
 * Builds a fresh CAS 2.0 proxy ticket validator on each get(), configured so the application can
 * obtain proxy granting tickets. The CAS server is told to call back the proxyCallback endpoint of
 * CasAuthService, which saves tickets into the same storage this validator reads.
 */
package pl.zalnemex.sample.security;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;

import org.jasig.cas.client.proxy.Cas20ProxyRetriever;
import org.jasig.cas.client.proxy.ProxyGrantingTicketStorage;
import org.jasig.cas.client.validation.ProxyList;
import org.jasig.cas.client.validation.TicketValidator;

public class TicketValidatorProvider implements Provider<TicketValidator> {
	private final String ssoUrl;
	private final String appUrl;
	private final ProxyGrantingTicketStorage proxyGrantingTicketStorage;

	@Inject
	public TicketValidatorProvider(@Named("ssoUrl") final String ssoUrl, @Named("appUrl") final String appUrl,
								   final ProxyGrantingTicketStorage proxyGrantingTicketStorage) {
		this.ssoUrl = ssoUrl;
		this.appUrl = appUrl;
		this.proxyGrantingTicketStorage = proxyGrantingTicketStorage;
	}

	@Override
	public TicketValidator get() {
		final BugFixedTicketValidator ticketValidator = new BugFixedTicketValidator(ssoUrl);
		// Any proxy chain is accepted, so the empty allowed-chain list set below does not restrict
		// validation.
		ticketValidator.setAcceptAnyProxy(true);
		ticketValidator.setProxyCallbackUrl(appUrl + "/cas-auth/" + CasAuthService.PROXY_CALLBACK_PATH);
		ticketValidator.setProxyGrantingTicketStorage(proxyGrantingTicketStorage);
		ticketValidator.setProxyRetriever(new Cas20ProxyRetriever(ssoUrl, "UTF-8"));
		ticketValidator.setAllowedProxyChains(new ProxyList());
		return ticketValidator;
	}
}
