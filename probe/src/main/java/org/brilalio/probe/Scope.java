/*
 * Two scope values: TRANSACTION and LAYER.
 */
package org.brilalio.probe;

public enum Scope {
	TRANSACTION, LAYER;
}
