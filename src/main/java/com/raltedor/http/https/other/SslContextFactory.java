/*
 * Builds an SSLSocketFactory that trusts the certificates in a BKS keystore stored as an Android
 * raw resource. The keystore is opened from the resource id and loaded with the given password. It
 * is then passed to the platform-default TrustManagerFactory, whose trust managers initialise a
 * TLS SSLContext.
 */
package com.raltedor.http.https.other;

import android.content.Context;
import android.util.Log;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Description: 根据raw资源中的BKS证书创建SSLSocketFactory
 */

public class SslContextFactory {
    public static SSLSocketFactory getSSLSocketFactory(Context context, int certificates, String password) {
        String CLIENT_AGREEMENT = "TLS";//使用协议
        String CLIENT_TRUST_KEYSTORE = "BKS";//使用BKS证书类型
        SSLContext sslContext = null;
        try {
            sslContext = SSLContext.getInstance(CLIENT_AGREEMENT);
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore keyStore = KeyStore.getInstance(CLIENT_TRUST_KEYSTORE);
            // try-with-resources closes the resource stream even when load throws, for example on
            // a wrong password.
            try (InputStream keyStoreIn = context.getResources().openRawResource(certificates)) {
                //客户端信任的服务器端证书
                keyStore.load(keyStoreIn, password.toCharArray());//注意！！！这里密码需要特别注意，即生成证书时输入的密码，否则会抛异常
            }
            //初始化SSLContext
            trustManagerFactory.init(keyStore);
            // Null key managers mean the context presents no client certificate; a null
            // SecureRandom selects the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("SslContextFactory", e.getMessage());
        }
        // Failures above are only logged; they come out as this RuntimeException only when
        // getInstance itself failed and left sslContext null.
        if (sslContext == null) {
            Log.e("SslContextFactory", "sslContext is null!");
            throw new RuntimeException("SslContextFactory sslContext is null!");
        }
        return sslContext.getSocketFactory();
    }
}
