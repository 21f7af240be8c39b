/*
 * Replacement of the Farmpilot backend for local runs: a self-signed certificate for 127.0.0.1,
 * for serving HTTPS (the app builds only https:// server URLs).
 */
package de.garbenor.farmpilot.server;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The key store is made with the JDK's keytool (PKCS12, key and certificate for IP 127.0.0.1 and
 * localhost). The same file serves as trust store for the client side: set the system property
 * javax.net.ssl.trustStore to it (with javax.net.ssl.trustStorePassword) before the app's first
 * HTTPS request.
 */
public final class LocalTls {

    public static final String PASSWORD = "changeit";

    private LocalTls() {
    }

    /** Creates dir/localhost.p12 unless it exists; returns its path. */
    public static Path keyStore(Path dir) throws IOException, InterruptedException {
        Path file = dir.resolve("localhost.p12");
        if (!Files.exists(file)) {
            Files.createDirectories(dir);
            String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", file.toString(), "-storepass", PASSWORD, "-keypass", PASSWORD)
                    .redirectErrorStream(true).start();
            process.getInputStream().readAllBytes();
            if (process.waitFor() != 0) {
                throw new IOException("keytool failed for " + file);
            }
        }
        return file;
    }

    /** A server-side SSLContext with the key of the given PKCS12 store. */
    public static SSLContext serverContext(Path keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
