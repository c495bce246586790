/*
 * Empty configuration class with no fields, constructors or methods.
 */
package org.brilalio.probe.conf;

public class LogConfig {
}
