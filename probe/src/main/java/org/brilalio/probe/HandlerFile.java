package org.brilalio.probe;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.brilalio.dependency.cnab.probe.RawDataProtocol.RawData;
import org.brilalio.probe.util.Logger;

/**
 * Writes each RawData batch to its own file in the configured log directory.
 */
class HandlerFile implements Handler {
	private static final Logger log = Logger.getLogger("org.brilalio");

	private Configuration config;

	public void init(Configuration config) {
		this.config = config;

	}

	public void destroy() throws Exception {
	}

	public void handle(RawData buffer) throws Exception {
		saveNotZipped(buffer);
	}

	private void saveNotZipped(RawData buffer) throws Exception {

		String folderName = config.getLogDirectory();
		// The millisecond timestamp keeps names distinct; a batch of a millisecond that already has
		// its file takes the next free one.
		long time = System.currentTimeMillis();
	    File file;
	    while ((file = new File(folderName + File.separatorChar + "rawdata" + time + ".log")).exists()) {
	    	time++;
	    }
	    
	    try {
	    	FileOutputStream stream = new FileOutputStream(file);	    
	    	try {
	    	    // The stream is closed in finally even when the write fails; IO errors are logged,
	    	    // then rethrown to the caller.
	    	    buffer.writeTo(stream);
	    	} finally {
	    	    stream.close();
	    	}
		}
		catch(FileNotFoundException e) {
			log.severe("[org.brilalio.probe.HandlerFile] error : "+e.getMessage());
			throw e;
		} catch (IOException e) {
			log.severe("[org.brilalio.probe.HandlerFile] error : "+e.getMessage());
			throw e;
		}

		
	}

}
