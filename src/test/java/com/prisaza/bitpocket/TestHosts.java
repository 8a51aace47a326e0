package com.prisaza.bitpocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Test helper: the code's fixed https hosts are mapped to 127.0.0.1 by src/test/resources/hosts
 * (surefire's -Djdk.net.hosts.file); this serves them from a local TLS MockWebServer on port 443
 * with a certificate that this JVM trusts (HttpURLConnection's default factory and the default
 * trust store that OkHttp reads). Call {@link #install()} in @BeforeClass of every test class that
 * lets the app make an HTTP call, before the app's OkHttp client is built.
 */
public final class TestHosts {
    private static final String PEM_PROPERTY = "bitpocket.test.certificate";

    private TestHosts() {
    }

    public static synchronized HeldCertificate install() throws Exception {
        String pemPath = System.getProperty(PEM_PROPERTY);
        HeldCertificate certificate;
        if (pemPath != null) {
            certificate = HeldCertificate.decode(new String(Files.readAllBytes(new File(pemPath).toPath()), StandardCharsets.UTF_8));
        } else {
            certificate = new HeldCertificate.Builder()
                    .addSubjectAlternativeName("localhost")
                    .addSubjectAlternativeName("wallet-api.example")
                    .addSubjectAlternativeName("app-backend.example")
                    .addSubjectAlternativeName("mempool.space")
                    .addSubjectAlternativeName("www.updates.example")
                    .build();
            File pem = File.createTempFile("bitpocket-test", ".pem");
            pem.deleteOnExit();
            Files.write(pem.toPath(), (certificate.certificatePem() + certificate.privateKeyPkcs8Pem()).getBytes(StandardCharsets.UTF_8));
            KeyStore trustStore = KeyStore.getInstance("PKCS12");
            trustStore.load(null, null);
            trustStore.setCertificateEntry("bitpocket-test", certificate.certificate());
            File store = File.createTempFile("bitpocket-test", ".p12");
            store.deleteOnExit();
            try (OutputStream out = new FileOutputStream(store)) {
                trustStore.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", store.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty(PEM_PROPERTY, pem.getAbsolutePath());
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(certificate.certificate()).build().sslSocketFactory());
        return certificate;
    }

    /** A TLS server on 127.0.0.1:443 answering for every fixed host. Shut it down after the test. */
    public static MockWebServer startHttps() throws Exception {
        HeldCertificate certificate = install();
        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.start(443);
        return server;
    }
}
