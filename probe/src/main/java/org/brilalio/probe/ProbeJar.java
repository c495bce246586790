/*
 * Finds the JAR that holds this class from the system class loader's resource URL, reads
 * Implementation-Version, Implementation-Scm-Id and Boot-Class-Path from its manifest, and exposes
 * the first two plus the path through the MBean getters. fromPackaging builds a populated
 * instance, while notAvailable builds one with every field null. On a populated instance,
 * checkJarName compares the JAR's file name with the Boot-Class-Path entries and looks for other
 * listed JARs beside it.
 */
package org.brilalio.probe;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Arrays;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ProbeJar implements ProbeJarMBean {

	private final String jarPath;
	private final String version;
	private final String scmId;
	/**
	 * Kept only for checkJarName; the MBean interface does not expose it.
	 */
	private final String bootClassPath;

	private ProbeJar(String jarPath, String version, String scmId, String bootClassPath) {
		this.jarPath = jarPath;
		this.version = version;
		this.scmId = scmId;
		this.bootClassPath = bootClassPath;
	}

	/**
	 * With a null jarPath, checkJarName returns at once and every getter returns null.
	 */
	public static ProbeJar notAvailable() {
		return new ProbeJar(null, null, null, null);
	}

	public static ProbeJar fromPackaging() {
		// look for Implementation-Version
		URL url = ClassLoader.getSystemClassLoader().getResource("org/brilalio/probe/ProbeJar.class");
		if (url == null) {
			throw new IllegalStateException("NUDGE - unable to locate class");
		}
		String jarPath = url.toString();
		// probably jar:file:/.../probe.jar!/org/brilalio/probe/ProbeJar.class
		if (jarPath.indexOf('!') >= 0) {
			// Keeps the text between "file:" and '!', so "jar:file:/opt/a b/probe.jar!/org/..."
			// gives "/opt/a b/probe.jar" once the next line runs.
			jarPath = jarPath.substring(jarPath.indexOf("file:") + 5, jarPath.indexOf('!'));
			// Only %20 is turned back into a space; other percent escapes stay as they are.
			jarPath = jarPath.replace("%20", " ");
		} else {
			throw new IllegalStateException("unable to detect jar location");
		}
		String version = null;
		String scmId = null;
		String bootClassPath = null;
		if (null != jarPath) {
			// The JarFile is closed once its manifest is read.
			try (final JarFile jar = new JarFile(jarPath)) {
				final Manifest manifest = jar.getManifest();
				final Attributes attr = manifest.getMainAttributes();
				// A missing attribute leaves its field null; an IOException leaves all three null
				// while jarPath is still kept.
				version = attr.getValue("Implementation-Version");
				scmId = attr.getValue("Implementation-Scm-Id");
				bootClassPath = attr.getValue("Boot-Class-Path");
			} catch (IOException e) {
				// manifest info stays unknown
			}
		}
		return new ProbeJar(jarPath, version, scmId, bootClassPath);
	}

	@Override
	public String getJarPath() {
		return jarPath;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public String getScmId() {
		return scmId;
	}

	/**
	 * extra sanity check
	 */
	public void checkJarName() {
		if (null == jarPath) {
			return;
		}
		// bootClassPath comes from the manifest and may be null when jarPath is not: the name
		// cannot be checked then.
		if (null == bootClassPath) {
			throw new IllegalStateException(String.format("no Boot-Class-Path in the manifest of the probe JAR %s", jarPath));
		}
		// Names are separated by single spaces, so "probe.jar probe-x.jar" gives two candidate
		// names.
		final String[] bootJarNames = bootClassPath.split(" ");
		int matchCount = 0;
		for (String bootJarName : bootJarNames) {
			// Only the first name that the path ends with counts as the match. Every other name,
			// whether before or after it, is resolved in the JAR's folder. With "/opt/probe.jar"
			// and names [probe.jar, probe-x.jar], the first matches, and the check then throws if
			// /opt/probe-x.jar exists. A name listed twice resolves to the JAR itself on its
			// second pass and throws.
			if (0 == matchCount && jarPath.endsWith(bootJarName)) {
				matchCount++;
			} else {
				File folder = new File(jarPath).getParentFile();
				final File other = new File(folder, bootJarName);
				if (other.isFile()) {
					throw new IllegalStateException(
							String.format("ambiguous setup, multiple probe JARs found in same folder : %s and %s", jarPath, other.getAbsolutePath()));
				}
			}
		}
		// No listed name matched the end of the path.
		if (0 == matchCount) {
			throw new IllegalStateException(String.format("probe JAR name has been changed, valid names are %s", Arrays.toString(bootJarNames)));
		}
	}
}
