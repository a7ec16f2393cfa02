/*
 * Implements X509 trust checks by passing each client and server certificate chain to the
 * platform's default X509TrustManager. That manager is looked up again on every check, from a
 * TrustManagerFactory using the default algorithm and initialized with a null KeyStore, which
 * selects the system's trusted certificates. SystemTrustSocketFactory installs one instance into
 * its TLS context.
 */
package com.quararex.location.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

class SystemTrustManager implements X509TrustManager {
  
  final SystemTrustSocketFactory factory;
  
  SystemTrustManager(SystemTrustSocketFactory factory) {
    this.factory = factory;
  }

  // Certificate checks are delegated to the platform's default trust store
  private static X509TrustManager systemTrustManager() throws CertificateException {
    try {
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init((KeyStore) null);
      // The first X509TrustManager in the factory's list is used. If none exists or the factory
      // fails, the check throws CertificateException, which rejects the chain.
      for (TrustManager tm : tmf.getTrustManagers()) {
        if (tm instanceof X509TrustManager) {
          return (X509TrustManager) tm;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new CertificateException(e);
    }
    throw new CertificateException("No X509TrustManager available");
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    systemTrustManager().checkClientTrusted(chain, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    systemTrustManager().checkServerTrusted(chain, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return null;
  }
  
}
