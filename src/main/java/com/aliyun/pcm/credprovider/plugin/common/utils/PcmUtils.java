/*
 * Performs a single GetSecretValue call to a PCM server over HTTPS and turns the reply into
 * PcmCredentials. getSecretValue opens the connection (through the proxy from PcmEnv when one is
 * set), picks the TLS trust setup, and posts a JSON body with a bearer token and an environment
 * header. It then maps the HTTP status to a result or an exception. The private helpers build the
 * SSLContext, load CA certificates from a PEM file, and read a response stream fully as UTF-8.
 */
package com.aliyun.pcm.credprovider.plugin.common.utils;

import com.alibaba.fastjson.JSONObject;
import com.aliyun.pcm.credprovider.plugin.common.cred.PcmCredentials;
import com.aliyun.pcm.credprovider.plugin.common.environment.PcmEnv;
import com.aliyun.pcm.credprovider.plugin.common.error.ClientException;
import com.aliyun.pcm.credprovider.plugin.common.error.ServerException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PcmUtils {
  private static Logger log = LoggerFactory.getLogger(PcmUtils.class);

  /**
   * Requires an https endpoint, since the connection is cast to HttpsURLConnection and an http URL
   * would fail with ClassCastException. Status mapping: 200 parses the body; 4xx such as 404
   * throws ClientException prefixed "NonRetryable:"; anything else, including 204, 3xx and 503,
   * throws ServerException.
   */
  public static PcmCredentials getSecretValue(String pcmEndpoint, String token, String appName, String secretName,
                                              boolean ignoreSSLCerts, String SSLCACerts) throws Exception {
    Proxy proxy = PcmEnv.getHttpProxyWithAuth();
    URL url = new URL(pcmEndpoint);
    HttpsURLConnection conn = (HttpsURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
    // With neither option set, the JVM default trust store and hostname check stay in place.
    if (ignoreSSLCerts) {
      // 不校验服务端证书与主机名
      conn.setSSLSocketFactory(sslContext(new TrustManager[]{new TrustAllManager()}).getSocketFactory());
      conn.setHostnameVerifier((hostname, session) -> true);
    } else if (SSLCACerts != null && !SSLCACerts.isEmpty()) {
      // 只信任 PEM 文件中的 CA 证书
      conn.setSSLSocketFactory(sslContext(caTrustManagers(SSLCACerts)).getSocketFactory());
    }
    conn.setRequestMethod("POST");
    conn.setDoOutput(true);
    conn.setRequestProperty("Authorization", "Bearer " + token);
    conn.setRequestProperty("Content-Type", "application/json");
    conn.setRequestProperty("x-pcm-env", PcmEnv.PcmEnvString);
    JSONObject body = new JSONObject();
    body.put("SecretName", secretName);
    body.put("AppName", appName);
    try (OutputStream os = conn.getOutputStream()) {
      os.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
    int status = conn.getResponseCode();
    // getInputStream throws for error statuses, so those bodies are read from the error stream,
    // which may be null and then yields an empty text.
    String response = readAll(status < 400 ? conn.getInputStream() : conn.getErrorStream());
    if (status >= 400 && status < 500) {
      throw new ClientException("NonRetryable: GetSecretValue failed with HTTP " + status + ": " + response);
    }
    if (status != 200) {
      throw new ServerException("GetSecretValue failed with HTTP " + status + ": " + response);
    }
    log.debug("GetSecretValue succeeded for secret {}", secretName);
    return PcmCredentials.response2Cred(response);
  }

  private static SSLContext sslContext(TrustManager[] trustManagers) throws Exception {
    SSLContext context = SSLContext.getInstance("TLS");
    // No key managers means no client certificate is offered; a null SecureRandom uses the default
    // source.
    context.init(null, trustManagers, null);
    return context;
  }

  private static TrustManager[] caTrustManagers(String caCertsPath) throws Exception {
    KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // Loading with nulls creates an empty store, which must happen before entries can be added.
    keyStore.load(null, null);
    try (InputStream in = new FileInputStream(caCertsPath)) {
      int i = 0;
      for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
        // Every certificate in the PEM gets its own alias, ca-0, ca-1 and so on, so a bundle of
        // several CAs is all trusted.
        keyStore.setCertificateEntry("ca-" + i++, cert);
      }
    }
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(keyStore);
    return tmf.getTrustManagers();
  }

  private static String readAll(InputStream in) throws Exception {
    if (in == null) {
      return "";
    }
    // The stream is closed after reading, whether it came from the input or the error side.
    try (InputStream is = in) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) != -1) {
        out.write(buf, 0, n);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
  }

  private static class TrustAllManager implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
