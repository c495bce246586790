/*
 * Declares one accessor through which an implementing object exposes its string identifier.
 */
package org.brilalio.dependency.oah5.core5.util;

public interface Identifiable {

    String getId();

}
