package io.corefactory.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The version of a resource pack CoreFactory serves, plus the {@link #build} number that orders
 * two packs with the same {@link #version}. It is stored inside the pack's zip under
 * {@link #ENTRY}.
 */
public record PackVersion(String version, long build) implements Comparable<PackVersion> {

    /** The name of the version stamp kept inside a generated resource pack. */
    public static final String ENTRY = "corefactory-pack.properties";

    /**
     * @param version dotted numeric version, such as {@code 1.0.0}
     * @param build   the non-negative build number
     */
    public PackVersion {
        // Only digits joined by single dots pass, so "1..0", "1." and "v1" are rejected. compareTo
        // relies on every segment being numeric.
        if (version == null || !version.matches("\\d+(\\.\\d+)*")) {
            throw new IllegalArgumentException("A pack version is dotted digits, such as 1.0.0: " + version);
        }
        if (build < 0) {
            throw new IllegalArgumentException("A pack build number cannot be negative: " + build);
        }
    }

    /**
     * Gets the properties text a pack build carries under {@link #ENTRY}.
     *
     * @param version    the version
     * @param build      the build number
     * @param packFormat the pack format
     * @return the stamp to write into the built pack
     */
    public static String properties(String version, long build, int packFormat) {
        // Writes the keys that parse reads back. pack-format is written here but parse never reads
        // it.
        return "version=" + version + "\nbuild=" + build + "\npack-format=" + packFormat + "\n";
    }

    /**
     * Reads the version a pack zip carries under {@link #ENTRY}.
     *
     * @param zip the bytes of a resource pack
     * @return the stamped version, or empty when the pack carries no well-formed stamp
     */
    public static Optional<PackVersion> read(byte[] zip) {
        // Stops at the first entry named ENTRY. Bytes that are not a zip or are corrupt yield
        // empty rather than an exception.
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            ZipEntry entry = in.getNextEntry();
            while (entry != null) {
                if (ENTRY.equals(entry.getName())) {
                    return parse(readText(in));
                }
                entry = in.getNextEntry();
            }
            return Optional.empty();
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    /**
     * A missing build defaults to -1, which the constructor rejects, so a stamp needs both keys. A
     * missing version makes trim() throw NullPointerException. A non-numeric build throws
     * NumberFormatException, which is an IllegalArgumentException. All of these give empty.
     */
    static Optional<PackVersion> parse(String text) {
        Properties properties = new Properties();
        try {
            properties.load(new StringReader(text));
            String version = properties.getProperty("version");
            long build = Long.parseLong(properties.getProperty("build", "-1").trim());
            return Optional.of(new PackVersion(version.trim(), build));
        } catch (IOException | IllegalArgumentException | NullPointerException ex) {
            return Optional.empty();
        }
    }

    @Override
    public int compareTo(PackVersion other) {
        // Segments compare numerically and missing ones count as 0. So 1.0 equals 1.0.0, 1.10
        // sorts after 1.9, and only then does build break the tie.
        String[] mine = version.split("\\.");
        String[] theirs = other.version.split("\\.");
        for (int i = 0; i < Math.max(mine.length, theirs.length); i++) {
            int a = i < mine.length ? Integer.parseInt(mine[i]) : 0;
            int b = i < theirs.length ? Integer.parseInt(theirs[i]) : 0;
            if (a != b) {
                return Integer.compare(a, b);
            }
        }
        return Long.compare(build, other.build);
    }

    @Override
    public String toString() {
        return version + " (build " + build + ")";
    }

    /**
     * Reads only the current entry, because ZipInputStream reports end of stream at the end of
     * that entry.
     */
    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
