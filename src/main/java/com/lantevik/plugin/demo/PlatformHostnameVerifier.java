/*
 * Verifies HTTPS host names by passing every check to the HttpsURLConnection default verifier,
 * captured once when the class loads, so a default set later is not used.
 */
package com.lantevik.plugin.demo;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class PlatformHostnameVerifier implements HostnameVerifier {
  
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  final HttpClient httpClient;

  PlatformHostnameVerifier(HttpClient httpClient) {
    this.httpClient = httpClient;
  }
  
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
