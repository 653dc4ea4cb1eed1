/*
 * Builds an Apache HttpClient 5 client whose TLS 1.2 connections are checked against the
 * certificates in the running JRE's cacerts store. createHttpClient asks loadTrustStore for the
 * store, which opens the file with the supplied password and caches the first successful result
 * for every later call. The store feeds a default TrustManagerFactory, the SSL context feeds a
 * pooling connection manager, and that manager plus 3-second timeouts go into the client. If the
 * store can't be loaded, a trust manager that rejects every certificate is installed instead, so
 * the client is still built but no TLS handshake succeeds.
 */
package powerpanel.business.cloud.device;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManager;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.core5.util.Timeout;

public class HttpClientFactory {
    /**
     * Set only on success and never cleared, so once it is filled the password passed to later
     * calls is ignored; a failed load leaves it null, and the next call tries again.
     */
    private static KeyStore cachedTrustStore = null;

    public static CloseableHttpClient createHttpClient(final String pass) {

        CloseableHttpClient httpClient = null;
        try {
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            KeyStore truststore = loadTrustStore(pass);
            TrustManager[] trustManagers = null;
            if (truststore == null) {
                // without a trust store every certificate is rejected
                trustManagers = new TrustManager[]{new X509TrustManager() {
                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }

                    @Override
                    public void checkClientTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                        throw new CertificateException();
                    }

                    @Override
                    public void checkServerTrusted(final X509Certificate[] chain, final String authType) throws CertificateException {
                        throw new CertificateException();
                    }
                }};
            } else {

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(truststore);
                trustManagers = tmf.getTrustManagers();
            }

            // No key managers are given, so the client presents no certificate of its own.
            sslContext.init(null, trustManagers, new SecureRandom());

            // The response timeout and the wait to lease a pooled connection are both 3000 ms, and
            // the TCP connect timeout below is also 3000 ms.
            RequestConfig defaultReqConfig = RequestConfig.custom()
                    .setResponseTimeout(Timeout.ofMilliseconds(3000))
                    .setConnectionRequestTimeout(Timeout.ofMilliseconds(3000))
                    .build();

            ConnectionConfig defaultConnConfig = ConnectionConfig.custom()
                    .setConnectTimeout(Timeout.ofMilliseconds(3000))
                    .build();

            PoolingHttpClientConnectionManager cm = PoolingHttpClientConnectionManagerBuilder.create()
                    .setTlsSocketStrategy(
                            ClientTlsStrategyBuilder.create()
                                    .setSslContext(sslContext)
                                    .buildClassic())
                    .setDefaultConnectionConfig(defaultConnConfig).build();

            httpClient = HttpClients.custom()
                    .setConnectionManager(cm)
                    .setDefaultRequestConfig(defaultReqConfig)
                    .build();
        } catch (NoSuchAlgorithmException ex) {
            AppLog.logException(ex);
        } catch (KeyStoreException ex) {
            AppLog.logException(ex);
        } catch (KeyManagementException ex) {
            AppLog.logException(ex);
        }
        // Null here means one of the three caught exceptions was logged. Runtime exceptions
        // propagate instead, and the caller owns a non-null client.
        return httpClient;
    }

    private static KeyStore loadTrustStore(String pass) {
        if (cachedTrustStore != null) {
            return cachedTrustStore;
        }
        FileInputStream fis = null;
        StreamCloser streamClose = new StreamCloser();
        try {
            // A null pass throws NullPointerException here, which none of the catch clauses below
            // handles.
            char[] trustStorePassword = pass.toCharArray();
            // Built from the java.home property, so it points at the JRE running this code; the
            // path is logged at INFO level.
            String cacertPath = System.getProperty("java.home") + File.separator + "lib" + File.separator + "security" + File.separator + "cacerts";

            AppLog.logInfo("CACERTS PATH : " + cacertPath);

            // Loaded as JKS with the caller's password. A wrong password or unreadable file ends
            // in the catch blocks below, and null is returned without caching.
            KeyStore ks = KeyStore.getInstance("JKS");
            fis = new FileInputStream(cacertPath);
            ks.load(fis, trustStorePassword);

            cachedTrustStore = ks;
            return ks;
        } catch (IOException ex) {
            AppLog.logException(ex);
        } catch (NoSuchAlgorithmException e) {
            AppLog.logException(e);
        } catch (KeyStoreException e) {
            AppLog.logException(e);
        } catch (CertificateException e) {
            AppLog.logException(e);
        } finally {
            // Runs on both paths, including the successful return above, so the cacerts stream is
            // always released.
            streamClose.closeFileInputStream(fis);
        }
        return null;
    }
}
