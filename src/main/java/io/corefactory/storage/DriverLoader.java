/*
 * Makes a JDBC driver available, downloading its jar from Maven Central when the class cannot
 * already be loaded. ensure first probes the classpath with isPresent. If the class is absent, it
 * reuses a jar in the libraries folder only when the jar's SHA-1 matches a .sha1 marker beside it.
 * Otherwise it fetches the published checksum, downloads the jar to a .part file, verifies it and
 * moves it into place. The resulting jar is exposed through a URLClassLoader, which Database uses
 * to build its pool.
 */
package io.corefactory.storage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.util.HexFormat;
import java.util.logging.Logger;

final class DriverLoader {

    static final String SQLITE_CLASS = "org.sqlite.JDBC";
    static final String POSTGRESQL_CLASS = "org.postgresql.Driver";

    private static final String MAVEN_CENTRAL = "https://repo1.maven.org/maven2/";
    private static final Duration TIMEOUT = Duration.ofSeconds(20);

    /**
     * Maps a Maven artifact to its repository paths. The jar sits under coordinates with the name
     * artifact-version.jar, for example sqlite-jdbc-3.46.1.3.jar, and the checksum URI is the jar
     * URI with .sha1 appended.
     */
    record Artifact(String coordinates, String artifact, String version) {
        String fileName() {
            return artifact + "-" + version + ".jar";
        }

        URI jarUri() {
            return URI.create(MAVEN_CENTRAL + coordinates + "/" + fileName());
        }

        URI sha1Uri() {
            return URI.create(jarUri() + ".sha1");
        }
    }

    static final Artifact SQLITE =
            new Artifact("org/xerial/sqlite-jdbc/3.46.1.3", "sqlite-jdbc", "3.46.1.3");
    static final Artifact POSTGRESQL =
            new Artifact("org/postgresql/postgresql/42.7.4", "postgresql", "42.7.4");

    private DriverLoader() {
    }

    /**
     * Returns null when the driver is already on the classpath, otherwise a class loader
     * over the verified (and if needed downloaded) driver jar.
     */
    static ClassLoader ensure(String driverClass, Artifact artifact, Path libraries, Logger log) {
        if (isPresent(driverClass)) {
            return null;
        }
        // A missing or unverifiable jar is deleted and fetched again; a verified one is reused
        // without any network access.
        Path jar = libraries.resolve(artifact.fileName());
        try {
            Files.createDirectories(libraries);
            if (!Files.isRegularFile(jar) || !verified(jar, artifact)) {
                Files.deleteIfExists(jar);
                download(artifact, jar, log);
            }
            // The driver loader delegates to this class's loader, so classes that both share
            // resolve from the parent.
            return new URLClassLoader(
                    new URL[] {jar.toUri().toURL()}, DriverLoader.class.getClassLoader());
        } catch (IOException cause) {
            throw new StorageException(
                    "The " + artifact.artifact() + " driver is not on the classpath and could not be downloaded to "
                            + jar + ". Check the connection to " + MAVEN_CENTRAL + ".",
                    cause);
        }
    }

    /**
     * Loads the class without initializing it. A LinkageError counts as absent, so a driver that
     * fails to link sends ensure down the download path.
     */
    static boolean isPresent(String driverClass) {
        try {
            Class.forName(driverClass, false, DriverLoader.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Streams the file in 64 KiB chunks and returns the digest as lowercase hex. Callers compare
     * it against checksums without regard to case.
     */
    static String sha1Of(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException cause) {
            throw new IllegalStateException("SHA-1 is not available.", cause);
        }
    }

    /**
     * Accepts a jar only when the marker that download writes exists and its trimmed content
     * equals the jar's current SHA-1.
     */
    private static boolean verified(Path jar, Artifact artifact) throws IOException {
        Path marker = jar.resolveSibling(artifact.fileName() + ".sha1");
        if (!Files.isRegularFile(marker)) {
            return false;
        }
        return sha1Of(jar).equalsIgnoreCase(Files.readString(marker).trim());
    }

    private static void download(Artifact artifact, Path jar, Logger logger) throws IOException {
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // The checksum is fetched before the jar, and only the first whitespace-separated token of
        // the response is kept, so any text after the hash is ignored.
        String expected = fetchText(client, artifact.sha1Uri()).trim().split("\\s+")[0];

        logger.info("Downloading the " + artifact.artifact() + " driver from Maven Central.");
        // Downloading into a .part file keeps an incomplete or mismatched body from ever sitting
        // at the jar path.
        Path temp = jar.resolveSibling(artifact.fileName() + ".part");
        HttpResponse<InputStream> response = send(client,
                HttpRequest.newBuilder(artifact.jarUri()).timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream body = response.body()) {
            Files.copy(body, temp, StandardCopyOption.REPLACE_EXISTING);
        }

        if (!sha1Of(temp).equalsIgnoreCase(expected)) {
            Files.deleteIfExists(temp);
            throw new IOException("The downloaded " + artifact.fileName() + " does not match its published SHA-1.");
        }
        // The marker is written only after the jar is in place. If the process stops in between,
        // the next verification finds no marker and downloads again.
        Files.move(temp, jar, StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(jar.resolveSibling(artifact.fileName() + ".sha1"), expected);
    }

    private static String fetchText(HttpClient client, URI uri) throws IOException {
        return send(client,
                HttpRequest.newBuilder(uri).timeout(TIMEOUT).GET().build(),
                HttpResponse.BodyHandlers.ofString()).body();
    }

    /**
     * Any status other than 200 becomes an IOException. On interruption, the thread's interrupt
     * flag is set again before the exception is wrapped, so callers can still see it.
     */
    private static <T> HttpResponse<T> send(HttpClient client, HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException {
        try {
            HttpResponse<T> response = client.send(request, handler);
            if (response.statusCode() != 200) {
                throw new IOException("HTTP " + response.statusCode() + " for " + request.uri());
            }
            return response;
        } catch (InterruptedException cause) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while downloading " + request.uri(), cause);
        }
    }
}
