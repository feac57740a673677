package cn.zalnevik.hls;

import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsHelper{
	public static void trustAll(HttpsURLConnection urlConnection) {
        SSLContext sc = null;
        try {
            sc = SSLContext.getInstance("TLS");

            if (sc != null) {
                sc.init(null,
                    new TrustManager[]{
                        new X509TrustManager() {
                            public void checkClientTrusted(X509Certificate[] x509CertificateArr, String authType) {}

                            public void checkServerTrusted(X509Certificate[] x509CertificateArr, String authType) {}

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
                    return true;
                }
            });
    }
}
