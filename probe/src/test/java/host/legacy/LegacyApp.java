package host.legacy;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/** Runs a class compiled for Java 1.4, found in the folder given as first argument. */
public class LegacyApp {

    public static void main(String[] args) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { new File(args[0]).toURI().toURL() });
        Class<?> old = loader.loadClass("legacy.Old");
        System.out.println(old.getMethod("hello").invoke(null));
        System.out.println(old.getMethod("hello").invoke(null));
    }
}
