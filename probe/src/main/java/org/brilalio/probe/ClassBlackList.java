package org.brilalio.probe;

/**
 * Classes the transformer never weaves: the probe's own, and the JVM internals it runs on.
 */
public class ClassBlackList {

    /**
     * Internal names use slashes. The trailing slash matches subpackages, such as
     * java/lang/reflect/, but not a longer name like org/brilalioX.
     */
    private static final String[] PREFIXES = {
            "org/brilalio/",
            "java/lang/",
            "jdk/internal/",
            "sun/reflect/",
            "sun/misc/",
            "sun/instrument/",
    };

    private ClassBlackList() {
    }

    /**
     * @param className internal name, e.g. "java/lang/String"
     */
    public static boolean contains(String className) {
        // A null className throws NullPointerException.
        for (String prefix : PREFIXES) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
