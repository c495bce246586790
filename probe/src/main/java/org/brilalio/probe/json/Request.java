/*
 * Holds a code string, and toString returns it as is, null unless set.
 */
package org.brilalio.probe.json;

public class Request {

	private String code;

	public Request() {
		super();
	}

	public String toString() {
		return code;
	}
}
