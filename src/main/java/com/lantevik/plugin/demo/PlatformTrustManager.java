/*
 * Validates certificate chains by delegating to the platform's own X509 trust manager, found
 * through the default TrustManagerFactory, so it trusts the same authorities the system does. A
 * rejected chain surfaces as an unchecked IllegalStateException wrapping the CertificateException
 * rather than as the checked exception itself.
 */
package com.lantevik.plugin.demo;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class PlatformTrustManager implements X509TrustManager {
  
  final HttpClient httpClient;

  /**
   * Each instance builds its own factory when constructed, so a failure to find a trust manager
   * throws from the constructor.
   */
  private final X509TrustManager platformTrustManager = findPlatformTrustManager();

  PlatformTrustManager(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  private static X509TrustManager findPlatformTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      // A null KeyStore makes the factory load the default trust store; on a desktop JVM that is
      // the one named by the javax.net.ssl.trustStore property when it is set.
      factory.init((KeyStore) null);
      // Takes the first X509TrustManager the factory offers; a factory with none ends in the
      // IllegalStateException below.
      for (TrustManager tm : factory.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
    throw new IllegalStateException("No X509TrustManager available");
  }
  
  @Override
  public void checkClientTrusted(X509Certificate[] certs, String authType) {
    try {
      platformTrustManager.checkClientTrusted(certs, authType);
    } catch (CertificateException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] certs, String authType) {
    try {
      platformTrustManager.checkServerTrusted(certs, authType);
    } catch (CertificateException e) {
      throw new IllegalStateException(e);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return platformTrustManager.getAcceptedIssuers();
  }
}
