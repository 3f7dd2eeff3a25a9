/*
 * Strips square brackets from every custom attribute value the CAS 2.0 proxy validator extracts,
 * storing each value as a plain string.
 */
package pl.zalnemex.sample.security;

import java.util.Map;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jasig.cas.client.validation.Cas20ProxyTicketValidator;

public class BugFixedTicketValidator extends Cas20ProxyTicketValidator {

	public BugFixedTicketValidator(final String casServerUrlPrefix) {
		super(casServerUrlPrefix);
	}

	@Override
	protected Map<String, Object> extractCustomAttributes(final String xml) {
		final Map<String, Object> result = super.extractCustomAttributes(xml);
		for (final String key : result.keySet()) {
			final String valueStr = ObjectUtils.toString(result.get(key));
			// A list value printing as [admin, user] is stored as admin, user, which is the
			// comma-separated form that SessionPrincipal splits into roles.
			result.put(key, StringUtils.replaceChars(valueStr, "[]", ""));
		}
		return result;
	}

}
