/*
 * Lets JAX-RS resources return a java.net.URI as a text/plain body, as the CAS login endpoint
 * does, by writing the URI's string form to the response stream.
 */
package pl.zalnemex.sample.security;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.URI;

import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

@Provider
@Produces(MediaType.TEXT_PLAIN)
public class UriMessageBodyWriter implements MessageBodyWriter<URI> {
	@Override
	public long getSize(final URI t, final Class<?> rawType, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
		// Returning -1 tells JAX-RS the length is not known in advance.
		return -1;
	}

	@Override
	public boolean isWriteable(final Class<?> rawType, final Type genericType, final Annotation[] annotations, final MediaType mediaType) {
		return URI.class.isAssignableFrom(rawType);
	}

	@Override
	public void writeTo(final URI t, final Class<?> rawType, final Type genericType, final Annotation[] annotations, final MediaType mediaType, final MultivaluedMap<String, Object> httpHeaders, final OutputStream os) throws IOException {
		// getBytes() uses the platform default charset, so how any non-ASCII characters in the URI
		// string are encoded depends on the server's setting.
		os.write(t.toString().getBytes());
	}
}
