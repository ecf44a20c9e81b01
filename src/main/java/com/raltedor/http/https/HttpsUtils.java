/*
 * Builds a TLS socket factory and its matching trust manager from optional certificate streams and
 * an optional BKS client key store. Trust comes from the supplied certificates when any are given,
 * otherwise from the platform defaults. The key store, when given, supplies a client certificate
 * for mutual TLS. Both results are returned together in SSLParams so a client can be configured
 * with the factory and the same trust manager.
 */
package com.raltedor.http.https;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Description: 根据证书流和BKS密钥流创建SSLSocketFactory
 */
public class HttpsUtils {

    /**
     * Result holder: the socket factory and the X.509 trust manager that its SSLContext was
     * initialised with.
     */
    public static class SSLParams {
        public SSLSocketFactory sSLSocketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * @param certificates 信任的X.509证书流，每个流一个证书；为空时使用系统默认信任
     * @param bksFile      客户端BKS密钥流，可为空
     * @param password     密钥库密码
     */
    public static SSLParams getSslSocketFactory(InputStream[] certificates, InputStream bksFile, String password) {
        // Any checked failure, from an unreadable certificate stream to a wrong key store
        // password, is rethrown unchecked in the catch below.
        try {
            //信任的证书
            KeyStore trustStore = null;
            // A null or empty array leaves trustStore null, so init below falls back to the
            // platform's default trust anchors.
            if (certificates != null && certificates.length > 0) {
                CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with a null stream creates an empty store that is ready for entries.
                trustStore.load(null, null);
                for (int i = 0; i < certificates.length; i++) {
                    // Each certificate is stored under its index as alias ("0", "1", ...); a
                    // stream that holds no certificate makes generateCertificate throw
                    // CertificateException, as HttpsTest checks.
                    trustStore.setCertificateEntry(Integer.toString(i), certificateFactory.generateCertificate(certificates[i]));
                }
            }
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(trustStore);
            X509TrustManager trustManager = null;
            // Takes the first X.509 manager that the factory offers.
            for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }

            //客户端证书
            KeyManager[] keyManagers = null;
            if (bksFile != null) {
                KeyStore clientStore = KeyStore.getInstance("BKS");
                // The password must be non-null whenever bksFile is given, because toCharArray is
                // called on it; a wrong password makes load throw IOException.
                clientStore.load(bksFile, password.toCharArray());
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // The same password also unlocks the private key entries in the store.
                keyManagerFactory.init(clientStore, password.toCharArray());
                keyManagers = keyManagerFactory.getKeyManagers();
            }

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and a null SecureRandom
            // selects the default source.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, null);
            SSLParams sslParams = new SSLParams();
            sslParams.sSLSocketFactory = sslContext.getSocketFactory();
            sslParams.trustManager = trustManager;
            return sslParams;
        } catch (Exception e) {
            // The original exception is kept as the cause, so callers can still tell a
            // CertificateException from an IOException.
            throw new RuntimeException("HttpsUtils " + e.getMessage(), e);
        }
    }
}
