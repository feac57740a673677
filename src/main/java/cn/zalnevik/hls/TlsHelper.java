/*
 * Gives one HTTPS connection an SSL socket factory and a hostname verifier built here. Server
 * certificate checks go to the platform's default X509TrustManager, and hostname checks go to
 * HttpsURLConnection's default verifier.
 */
package cn.zalnevik.hls;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class TlsHelper{
	public static void trustAll(HttpsURLConnection urlConnection) {
        SSLContext sc = null;
        try {
            // If no default trust manager is found, the exception is swallowed, sc stays null and
            // the connection keeps its own socket factory.
            final X509TrustManager defaultTm = defaultTrustManager();
            sc = SSLContext.getInstance("TLS");

            if (sc != null) {
                sc.init(null,
                    new TrustManager[]{
                        new X509TrustManager() {
                            // Client certificates are accepted without checks; only server chains
                            // are validated, by the default manager.
                            public void checkClientTrusted(X509Certificate[] x509CertificateArr, String authType) {}

                            public void checkServerTrusted(X509Certificate[] x509CertificateArr, String authType) throws CertificateException {
                                defaultTm.checkServerTrusted(x509CertificateArr, authType);
                            }

                            public X509Certificate[] getAcceptedIssuers() { return null; }
                        }
                    },
                null);
            }

        } catch (Exception e) {
            // skip exception
        }

        if (sc != null) {
            urlConnection.setSSLSocketFactory(sc.getSocketFactory());
        }

        urlConnection.setHostnameVerifier(new HostnameVerifier() {
                public boolean verify(String s, SSLSession sslSession) {
                    // The default verifier is looked up on each call, so a later change to the
                    // default takes effect here.
                    return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
                }
            });
    }

    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        // Initialising with a null KeyStore loads the platform's default trusted certificates; the
        // first X509 manager found is returned.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new KeyStoreException("No default X509TrustManager");
    }
}
