/*
 * Exercises mutual TLS end to end. A MockWebServer presents a certificate for localhost and
 * requires a client certificate. HttpManager is configured with the server's PEM and a BKS store
 * that holds the client key. Other tests show that a client without that certificate fails with an
 * SSL error code, that bad streams or a wrong password come back as wrapped exceptions, and that
 * SslContextFactory can build trust from a BKS store served as a raw resource. All certificates
 * are generated in memory.
 */
package com.raltedor.http.https;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import com.raltedor.http.HttpManager;
import com.raltedor.http.exception.ExceptionHandle;
import com.raltedor.http.https.other.SslContextFactory;
import com.raltedor.http.utils.RetrofitUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import retrofit2.http.GET;
import rx.Observable;

@RunWith(RobolectricTestRunner.class)
public class HttpsTest {

    interface Api {
        @GET("hello")
        Observable<ResponseBody> hello();
    }

    /**
     * Protects both the BKS store and the key entry inside it.
     */
    private static final String PASSWORD = "secret";
    /**
     * The localhost alternative name lets the server certificate match the host that
     * MockWebServer's URL uses.
     */
    private static final HeldCertificate serverCertificate =
            new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    private static final HeldCertificate clientCertificate = new HeldCertificate.Builder().build();
    private static final MockWebServer server = new MockWebServer();

    // Run inside the test, once Robolectric has put its TLS provider first, for both ends.
    @Before
    public void configure() throws Exception {
        // Once the base URL is set, the server is already running and configured, so later tests
        // skip this setup.
        if (HttpManager.BaseUrl() != null) {
            return;
        }
        // false serves TLS directly rather than through a CONNECT tunnel; the server trusts only
        // the generated client certificate.
        server.useHttps(new HandshakeCertificates.Builder()
                .heldCertificate(serverCertificate)
                .addTrustedCertificate(clientCertificate.certificate())
                .build().sslSocketFactory(), false);
        // The handshake fails unless the client presents a certificate that the server trusts.
        server.requireClientAuth();
        server.start();
        HttpManager.Operation.setBaseUrl(server.url("/").toString());
        // The verifier accepts only the server's own host name.
        HttpManager.Operation.setHostName((hostname, session) -> hostname.equals(server.getHostName()));
        // Trust comes from the server's PEM, and the client identity comes from a BKS store
        // holding the client key.
        HttpManager.Operation.setSslSocketFactory(
                new InputStream[]{new ByteArrayInputStream(serverCertificate.certificatePem().getBytes())},
                new ByteArrayInputStream(bks(clientCertificate, true)), PASSWORD);
    }

    /**
     * Serializes a BKS store that holds either the private key with its certificate chain
     * (withKey) or only the certificate as a trusted entry.
     */
    private static byte[] bks(HeldCertificate held, boolean withKey) throws Exception {
        KeyStore store = KeyStore.getInstance("BKS");
        store.load(null, null);
        if (withKey) {
            store.setKeyEntry("client", held.keyPair().getPrivate(), PASSWORD.toCharArray(),
                    new Certificate[]{held.certificate()});
        } else {
            store.setCertificateEntry("server", held.certificate());
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        store.store(out, PASSWORD.toCharArray());
        return out.toByteArray();
    }

    @Test
    public void serviceTrustsServerAndSendsClientCertificate() throws Exception {
        server.enqueue(new MockResponse().setBody("hi"));
        ResponseBody body = RetrofitUtils.getInstance().createService(Api.class).hello().toBlocking().single();
        assertEquals("hi", body.string());
        // Proves that the client certificate from the BKS store was sent during the handshake.
        assertEquals(clientCertificate.certificate(),
                server.takeRequest().getHandshake().peerCertificates().get(0));
    }

    @Test
    public void clientWithoutTheCertificateFailsWithSslError() {
        try {
            // A default client has neither the client certificate nor trust in the generated
            // server certificate, so the handshake fails.
            new OkHttpClient().newCall(new Request.Builder().url(server.url("/hello")).build()).execute();
            fail();
        } catch (IOException e) {
            assertTrue(e instanceof SSLHandshakeException);
            // The same mapping that gives SSL_ERROR in ExceptionHandleTest, checked here as its
            // numeric value.
            assertEquals(1005, ExceptionHandle.handleException(e).code);
        }
    }

    @Test
    public void streamWithoutCertificateOrWrongPasswordFails() throws Exception {
        try {
            // An empty stream holds no certificate, so generation throws CertificateException,
            // which arrives wrapped.
            HttpsUtils.getSslSocketFactory(new InputStream[]{new ByteArrayInputStream(new byte[0])}, null, null);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof java.security.cert.CertificateException);
        }
        try {
            // A wrong password fails while the BKS store is loaded, with an IOException as the
            // cause.
            HttpsUtils.getSslSocketFactory(null, new ByteArrayInputStream(bks(clientCertificate, true)), "wrong");
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause() instanceof IOException);
        }
    }

    @Test
    public void sslContextFactoryReadsRawTrustStore() throws Exception {
        MockWebServer plain = new MockWebServer();
        plain.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate).build()
                .sslSocketFactory(), false);
        plain.enqueue(new MockResponse().setBody("raw"));
        byte[] store = bks(serverCertificate, false);
        // The overridden Resources below accepts a request for this id only.
        int rawId = 0x7f0d0001;
        Context app = RuntimeEnvironment.getApplication();
        // This Resources subclass serves the in-memory store for that id, so no real raw file is
        // needed.
        Resources resources = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(),
                app.getResources().getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                assertEquals(rawId, id);
                return new ByteArrayInputStream(store);
            }
        };
        Context context = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // The platform's trust manager does not trust the server: only the factory's store does.
        TrustManagerFactory platform = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore initialises the platform's default anchors.
        platform.init((KeyStore) null);
        // The hostname check is turned off, so the call tests only certificate trust.
        OkHttpClient client = new OkHttpClient.Builder()
                .sslSocketFactory(SslContextFactory.getSSLSocketFactory(context, rawId, PASSWORD),
                        (X509TrustManager) platform.getTrustManagers()[0])
                .hostnameVerifier((hostname, session) -> true)
                .build();
        // The call succeeds only if the factory's socket trusts the server through its own store.
        assertEquals("raw", client.newCall(new Request.Builder().url(plain.url("/")).build())
                .execute().body().string());
        plain.shutdown();
    }
}
