/*
 * Builds a jar in a temporary folder with a manifest and a Maven pom.properties entry, then checks
 * that JarInfo reports its SHA-1, file name, manifest attribute and exactly one set of Maven
 * coordinates.
 */
package org.brilalio.probe.libscan;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarInfoTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void readsShaManifestAndMavenCoordinates() throws Exception {
        File file = dir.newFile("lib-1.2.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_TITLE, "lib");
        // The manifest is written as the jar's first entry when the stream is created.
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        // Maven's path layout, with the group and then the artifact under META-INF/maven.
        out.putNextEntry(new JarEntry("META-INF/maven/org.example/lib/pom.properties"));
        out.write("groupId=org.example\nartifactId=lib\nversion=1.2\n".getBytes("UTF-8"));
        out.close();

        JarInfo info = JarInfo.fromJar(file.getAbsolutePath());

        StringBuilder sha = new StringBuilder();
        // The digest covers the closed file's bytes; %02x on a byte adds 256 to negative values,
        // so -1 prints ff and 10 prints 0a.
        for (byte b : MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(file.toPath()))) {
            sha.append(String.format("%02x", b));
        }
        assertEquals(sha.toString(), info.getSha1());
        assertEquals("lib-1.2.jar", info.getFileName());
        assertEquals("lib", info.getManifest().get("Implementation-Title"));
        assertEquals(1, info.getMaven().size());
        JarInfo.MavenGAV gav = info.getMaven().get(0);
        assertEquals("org.example:lib:1.2", gav.getGroupId() + ":" + gav.getArtifactId() + ":" + gav.getVersion());
    }
}
