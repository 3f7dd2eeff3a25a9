/*
 * Runtime-retained injection qualifier that selects a specific EventBus binding, such as the one
 * SecurityModule provides.
 */
package pl.zalnemex.sample.security.event;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import javax.inject.Qualifier;

@Documented
@Qualifier
@Retention(RetentionPolicy.RUNTIME)
public @interface SecurityEventBus {
}
