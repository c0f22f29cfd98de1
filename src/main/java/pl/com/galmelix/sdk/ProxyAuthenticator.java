/*
 * Answers only proxy authentication requests, taking credentials from system properties keyed by
 * the requesting protocol.
 */
package pl.com.galmelix.sdk;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class ProxyAuthenticator
extends Authenticator
{
  @Override
  protected final PasswordAuthentication getPasswordAuthentication()
  {
    if (getRequestorType() != Authenticator.RequestorType.PROXY) {
      return null;
    }
    String prefix = getRequestingProtocol();
    // With protocol "https" this reads https.proxyUser, the key that SdkBridge.configureProxy
    // writes.
    String user = System.getProperty(prefix + ".proxyUser");
    String password = System.getProperty(prefix + ".proxyPassword");
    // A missing password becomes an empty array, while a missing user stays null.
    return new PasswordAuthentication(user, password != null ? password.toCharArray() : new char[0]);
  }
}
