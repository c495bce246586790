/*
 * Unit checks of helper methods: URL path simplification, parsing of the upstream token, lookup of
 * a method from a weaver's signature string, and URL creation.
 */
package org.brilalio.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.brilalio.probe.events.XAppToken;
import org.junit.Test;

public class UtilTest {

    @Test
    public void simplifyUrlKeepsThePath() {
        // Path parameters, query and fragment are all dropped, and null gives null.
        assertEquals("/shop/cart", Util.simplifyUrl("/shop/cart;jsessionid=A1?id=3#top"));
        assertEquals("/shop", Util.simplifyUrl("/shop"));
        assertNull(Util.simplifyUrl(null));
    }

    @Test
    public void upstreamTokenNeedsANumericCorrelationId() {
        assertEquals(-1, XAppToken.parse("agent,tx,-1").getCorrelationId());
        assertEquals(12, XAppToken.parse("agent,tx,12").getCorrelationId());
        // Each of these has an empty, sign-only or non-numeric third part, or no third part at
        // all.
        for (String bad : Arrays.asList("agent,tx,", "agent,tx,-", "agent,tx,1a", "agent,tx")) {
            try {
                XAppToken.parse(bad);
                throw new AssertionError("accepted " + bad);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    @Test
    public void getMethodResolvesTheWeaversSignature() throws Exception {
        Method m = Util.getMethod("java.util.ArrayList.toArray(java.lang.Object[])", getClass().getClassLoader());
        assertEquals(ArrayList_toArray(), m);
        // wait is declared on Object, so lookup through ArrayList must find inherited methods; a
        // null loader still resolves a JDK class.
        assertEquals(Object.class.getDeclaredMethod("wait", long.class, int.class),
                Util.getMethod("java.util.ArrayList.wait(long,int)", null));
        // An unknown method or an unknown class gives null instead of throwing.
        assertNull(Util.getMethod("java.util.ArrayList.nothing()", null));
        assertNull(Util.getMethod("no.Such.run()", null));
    }

    /**
     * The reflected declared method, compared with what getMethod returned.
     */
    private static Method ArrayList_toArray() throws NoSuchMethodException {
        return java.util.ArrayList.class.getDeclaredMethod("toArray", Object[].class);
    }

    @Test(expected = IllegalArgumentException.class)
    public void createUrlRejectsText() {
        Util.createUrl("no url");
    }
}
