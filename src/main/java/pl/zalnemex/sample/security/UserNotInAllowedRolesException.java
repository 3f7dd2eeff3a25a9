/*
 * Checked exception that signals a failed role check; it carries no message.
 */
package pl.zalnemex.sample.security;

public class UserNotInAllowedRolesException extends Exception {
}
