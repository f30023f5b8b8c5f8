/*
 * Builds the HTTP client used for the door server. createClientConnectionManager registers http on
 * port 80 with the plain socket factory and https on port 443 with the factory from
 * newSelfSignedSocketFactory, both under one BasicClientConnectionManager.
 */
package com.landero.videodoorbellandroid;

import android.content.Context;

import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;

/**
 * HttpClient for the door server. Plain http works as usual; https accepts the door server's
 * self-signed certificate.
 */
public class MyHttpClient extends DefaultHttpClient {

    /**
     * The context argument is not used; the superclass constructor builds everything, calling
     * createClientConnectionManager when it needs connections.
     */
    public MyHttpClient(Context context) {
        super();
    }

    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", newSelfSignedSocketFactory(), 443));
        return new BasicClientConnectionManager(registry);
    }

    private static SSLSocketFactory newSelfSignedSocketFactory() {
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }
        }};
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new SecureRandom());
            SSLSocketFactory factory = new SSLSocketFactory(context.getSocketFactory());
            factory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            return factory;
        } catch (Exception e) {
            // A failure to get or set up the TLS context becomes an unchecked exception, so client
            // creation fails at once rather than on the first https request.
            throw new IllegalStateException("No TLS for https", e);
        }
    }
}
