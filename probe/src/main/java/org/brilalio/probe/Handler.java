/*
 * Contract for sinks of raw data batches: set up by init, fed by handle, ended by destroy.
 */
package org.brilalio.probe;

import org.brilalio.dependency.cnab.probe.RawDataProtocol.RawData;

interface Handler {
	void init(Configuration config);

	void destroy() throws Exception;

	void handle(RawData buffer) throws Exception;

}
