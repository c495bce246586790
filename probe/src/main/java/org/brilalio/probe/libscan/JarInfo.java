package org.brilalio.probe.libscan;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * What a component jar of the host application tells about itself: its SHA-1, its manifest's main
 * attributes, and the Maven coordinates of the pom.properties files it holds.
 */
public class JarInfo {

    private final String fileName;
    private final String sha1;
    private final Map<String, String> manifest;
    private final List<MavenGAV> maven;

    private JarInfo(String fileName, String sha1, Map<String, String> manifest, List<MavenGAV> maven) {
        this.fileName = fileName;
        this.sha1 = sha1;
        this.manifest = manifest;
        this.maven = maven;
    }

    /**
     * A file that is not a readable jar throws IOException; the hash is taken from a second read
     * after the jar closes.
     */
    public static JarInfo fromJar(String path) throws IOException {
        File file = new File(path);
        Map<String, String> manifest = new LinkedHashMap<String, String>();
        List<MavenGAV> maven = new ArrayList<MavenGAV>();
        JarFile jar = new JarFile(file);
        try {
            Manifest mf = jar.getManifest();
            if (null != mf) {
                for (Map.Entry<Object, Object> e : mf.getMainAttributes().entrySet()) {
                    // Main attribute keys are Attributes.Name, whose toString gives the header
                    // name, e.g. "Implementation-Version".
                    manifest.put(((Attributes.Name) e.getKey()).toString(), String.valueOf(e.getValue()));
                }
            }
            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                // Matches at any depth under META-INF/maven/, e.g.
                // "META-INF/maven/g/a/pom.properties"; a jar holding several artifacts yields one
                // entry each.
                if (entry.getName().startsWith("META-INF/maven/") && entry.getName().endsWith("/pom.properties")) {
                    Properties pom = new Properties();
                    InputStream in = jar.getInputStream(entry);
                    try {
                        pom.load(in);
                    } finally {
                        in.close();
                    }
                    // A missing coordinate becomes an empty string, never null.
                    maven.add(new MavenGAV(pom.getProperty("groupId", ""), pom.getProperty("artifactId", ""),
                            pom.getProperty("version", "")));
                }
            }
        } finally {
            jar.close();
        }
        return new JarInfo(file.getName(), sha1(file), manifest, maven);
    }

    private static String sha1(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is a required algorithm on every Java platform, so this is not expected to
            // happen.
            throw new IllegalStateException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int n;
            // With a non-empty buffer, read returns at least one byte or -1 at the end, so > 0
            // ends the loop only at end of file.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Two lowercase hex digits per byte, so the 20-byte digest gives a 40-character
            // string; a byte 0x0a becomes "0a".
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public String getFileName() {
        return fileName;
    }

    public String getSha1() {
        return sha1;
    }

    public Map<String, String> getManifest() {
        return manifest;
    }

    public List<MavenGAV> getMaven() {
        return maven;
    }

    /** Maven coordinates: group, artifact and version. */
    public static class MavenGAV {

        private final String groupId;
        private final String artifactId;
        private final String version;

        MavenGAV(String groupId, String artifactId, String version) {
            this.groupId = groupId;
            this.artifactId = artifactId;
            this.version = version;
        }

        public String getGroupId() {
            return groupId;
        }

        public String getArtifactId() {
            return artifactId;
        }

        public String getVersion() {
            return version;
        }
    }
}
