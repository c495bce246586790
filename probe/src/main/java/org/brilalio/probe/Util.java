package org.brilalio.probe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.StandardMBean;

import org.brilalio.probe.log.Logger;

/**
 * Helpers shared by the agent, the collector and the handlers.
 */
public class Util {

    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);

    /**
     * One shared instance with no state, backed by the system clocks.
     */
    private static final CurrentTime SYSTEM_TIME = new CurrentTime() {
        public long currentTimeMillis() {
            return System.currentTimeMillis();
        }

        public long nanoTime() {
            return System.nanoTime();
        }
    };

    /**
     * Class.forName cannot load primitive names such as "int", so they are looked up here first.
     */
    private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();

    static {
        for (Class<?> type : new Class<?>[] { boolean.class, byte.class, char.class, short.class, int.class,
                long.class, float.class, double.class }) {
            PRIMITIVES.put(type.getName(), type);
        }
    }

    private Util() {
    }

    public static CurrentTime getSystemTime() {
        return SYSTEM_TIME;
    }

    /**
     * Registers the bean under the given object name through its management interface; a failure,
     * such as a name already taken, is logged and the bean stays unregistered.
     */
    public static <T> void registerJmxBean(MBeanServer mbs, T bean, Class<T> type, String name) {
        try {
            mbs.registerMBean(new StandardMBean(bean, type), new ObjectName(name));
        } catch (JMException e) {
            log.warning("unable to register MBean %s : %s", name, e.toString());
        }
    }

    /**
     * @throws IllegalArgumentException when the text is not a URL
     */
    public static URL createUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException("invalid URL : " + url, e);
        }
    }

    /**
     * Finds a method from the signature the weavers give, e.g. "a.b.C.run(int,java.lang.String[])",
     * in the named class or its superclasses.
     *
     * @return the method, or null when the class or the method cannot be found from the loader
     */
    public static Method getMethod(String signature, ClassLoader cl) {
        // For "a.b.C.run(int,java.lang.String[])" the class is "a.b.C", the method "run" and the
        // parameters "int,java.lang.String[]". Without '(' the substring calls throw
        // StringIndexOutOfBoundsException, which is not caught.
        int paren = signature.indexOf('(');
        int dot = signature.lastIndexOf('.', paren);
        String className = signature.substring(0, dot);
        String methodName = signature.substring(dot + 1, paren);
        String params = signature.substring(paren + 1, signature.indexOf(')', paren));
        try {
            // Splitting an empty string gives one empty name, so the case with no parameters is
            // handled apart.
            String[] names = params.length() == 0 ? new String[0] : params.split(",");
            Class<?>[] types = new Class<?>[names.length];
            for (int i = 0; i < names.length; i++) {
                // Trimmed, so "int, long" also works. Names must be binary names, as "a.B$C" for a
                // nested class.
                types[i] = toClass(names[i].trim(), cl);
            }
            // The class is loaded without running its static initializers. Only superclasses are
            // searched, so methods known only from interfaces are not found.
            for (Class<?> type = Class.forName(className, false, cl); null != type; type = type.getSuperclass()) {
                try {
                    return type.getDeclaredMethod(methodName, types);
                } catch (NoSuchMethodException e) {
                    // look in the superclass
                }
            }
        } catch (ClassNotFoundException e) {
            log.fine("method not found : %s", signature);
        }
        return null;
    }

    private static Class<?> toClass(String name, ClassLoader cl) throws ClassNotFoundException {
        // Each "[]" adds one array level, so "int[][]" gives int[][].class.
        if (name.endsWith("[]")) {
            Class<?> component = toClass(name.substring(0, name.length() - 2), cl);
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        Class<?> primitive = PRIMITIVES.get(name);
        return null != primitive ? primitive : Class.forName(name, false, cl);
    }

    /**
     * Keeps the path of a URL: the query string, the fragment and path parameters such as
     * ";jsessionid=..." are cut, e.g. "/shop/cart;jsessionid=A1?id=3" gives "/shop/cart".
     */
    public static String simplifyUrl(String url) {
        if (null == url) {
            return null;
        }
        int end = url.length();
        for (char c : new char[] { '?', '#', ';' }) {
            int i = url.indexOf(c);
            if (i >= 0 && i < end) {
                end = i;
            }
        }
        return url.substring(0, end);
    }

    /**
     * @return true for a whole number written in decimal digits, with an optional minus sign
     */
    public static boolean isNumeric(String s) {
        if (null == s) {
            return false;
        }
        // A lone "-" and a leading "+" both give false. Character.isDigit also accepts non-ASCII
        // digits, and the length is not limited, so the value may not fit in a long.
        int start = s.startsWith("-") ? 1 : 0;
        if (s.length() == start) {
            return false;
        }
        for (int i = start; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Writes a dump of every thread of this JVM to a new file "threaddump-TIME.txt" of the
     * directory.
     */
    public static void dumpThreads(String directory) {
        // The name has millisecond precision, so two dumps in the same millisecond to one
        // directory write the same file.
        File file = new File(directory, String.format("threaddump-%d.txt", System.currentTimeMillis()));
        PrintWriter out = null;
        try {
            out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            // The two true flags include locked monitors and synchronizers in each thread's info.
            for (java.lang.management.ThreadInfo info : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                out.print(info.toString());
            }
            log.info("thread dump written to %s", file.getAbsolutePath());
        } catch (IOException e) {
            log.severe(e, "unable to write thread dump %s", file.getAbsolutePath());
        } finally {
            if (null != out) {
                // PrintWriter does not throw on write errors, so the catch only sees a failure to
                // open the file.
                out.close();
            }
        }
    }
}
