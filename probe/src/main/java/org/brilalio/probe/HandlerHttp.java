/*
 * Sends each raw data batch to the collect server by HTTP PUT, trying up to 13 URLs before giving
 * up. handle picks each URL and send performs one upload. When all tries fail, the batch is saved
 * to a "networkerror" file in the log directory. Instance state links the calls: lastUrl keeps the
 * URL that last worked, networkFailureStartTime marks the start of an outage, and
 * filesWaitingToBeSent records that saved files remain. After the next successful upload,
 * sendRawDataFiles replays the saved files through handle, oldest first.
 */
package org.brilalio.probe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.SocketAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;

import org.brilalio.dependency.cnab.probe.RawDataProtocol.RawData;
import org.brilalio.dependency.nj.lz4.LZ4BlockOutputStream;
import org.brilalio.dependency.nj.lz4.LZ4Factory;
import org.brilalio.probe.util.Logger;

class HandlerHttp implements Handler {

	private static final Logger log = Logger.getLogger("org.brilalio");
	
	private Configuration config;
	/**
	 * Base URL of the last successful send. Any failed try clears it, so only the first try of a
	 * call can reuse it.
	 */
	private String lastUrl;
	
	/**
	 * Time in ms of the first fully failed call of the current outage; 0 means no outage. Any
	 * successful send resets it.
	 */
	private long networkFailureStartTime;
	private boolean filesWaitingToBeSent = false;

	public void init(Configuration config) {
		this.config = config;

	}

	public void destroy() throws Exception {
	}

	public void handle(RawData msg) throws Exception {
		// Tries 1 to 3 reuse the last working URL or the configured one; tries 4 to 13 rewrite
		// ".brilalio.org" to a numbered host, e.g. try 4 gives "1.brilalio.org" and try 13 gives
		// "10.brilalio.org".
		int i = 1;
		while (true) {
			StringBuffer buf = new StringBuffer();
			String url;
			if (i > 3)
				url = config.getServerUrl().replace(".brilalio.org", (i - 3) + ".brilalio.org");
			else {
				if (lastUrl != null)
					url = lastUrl;
				else
					url = config.getServerUrl();
			}
			buf.append(url);
			buf.append("/collect/rawdata/");
			buf.append(config.getAppId());

			try {
				send(msg, new URL(buf.toString()));
				networkFailureStartTime = 0;
				lastUrl = url;
				break;
			} catch (MalformedURLException mue) {
				throw mue;
			} catch (Exception e) {
				// Because this is cleared on the first failure, tries 2 and 3 use the configured
				// server URL.
				lastUrl = null;
				if (i < 13) {
					i++;
					continue;
				}
				// authorize network fail
				// for ten minutes
				if (networkFailureStartTime == 0) {
					networkFailureStartTime = System.currentTimeMillis();
					saveToFile(msg, "networkerror");
					filesWaitingToBeSent = true;
				} 
				else if (System.currentTimeMillis() - networkFailureStartTime > 10*60*1000) {
						// More than ten minutes into the outage the batch is no longer saved; the
						// error is still rethrown below.
						;
				}else {
					saveToFile(msg, "networkerror");
				}
				throw e;
			}

		}		
		// networkFailureStartTime is always 0 after a success, so saved files are replayed once
		// the server answers again.
		if (filesWaitingToBeSent && networkFailureStartTime == 0)
			sendRawDataFiles();
		
	}


	/**
	 * One upload with a 1 s connect timeout and a 5 s read timeout, and redirects are not
	 * followed. Any code other than 200, a redirect included, throws, and handle moves on to its
	 * next try.
	 */
	public void send(RawData msg, URL url) throws Exception {
		HttpURLConnection connection = null;
		OutputStream os = null;
		try {
			if (config.useProxy()) {
				SocketAddress addr = new InetSocketAddress(config.getProxyHost(), config.getProxyPort());
				Proxy proxy = new Proxy(config.getProxyType(), addr);
				connection = (HttpURLConnection) url.openConnection(proxy);
			} else
				connection = (HttpURLConnection) url.openConnection();

			connection.setRequestMethod("PUT");

			connection.setDoOutput(true);
			connection.setConnectTimeout(1000);
			connection.setReadTimeout(5000);
			connection.setInstanceFollowRedirects(false);
			if (config.isCompressed()) {
				connection.setRequestProperty("Content-Type", "application/x-lz4-compressed");
			} else 
				connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
			connection.connect();

			if (config.isCompressed()) {
				// Writes LZ4 blocks of 64 KiB. Closing the stream below writes the last block
				// before the response code is read.
				os = new LZ4BlockOutputStream(connection.getOutputStream(), 64 * 1024, LZ4Factory.fastestJavaInstance()
						.fastCompressor());
			} else
				os = connection.getOutputStream();
			msg.writeTo(os);
			if (!config.isCompressed())
				os.flush();
			os.close();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("Retour KO erreur pendant l'envoi des rawdata (code retour:"
						+ connection.getResponseCode() + ")");
			}

			// lecture de la reponse
			BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			// The response body is read to its end and discarded.
			while ((line = rd.readLine()) != null) {
				line.length();
			}
			rd.close();
		} finally {
			// The connection is disconnected on success and on failure alike.
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The file name is the prefix plus the current millisecond. Write errors are logged and
	 * swallowed, so handle still rethrows the network error.
	 */
	public void saveToFile(RawData buffer, String filePrefix) {
		String folderName = config.getLogDirectory();
		String fileName = folderName + File.separatorChar + filePrefix + System.currentTimeMillis() + ".log";
		
	    File file = new File(fileName);
	    
	    try {
	    	OutputStream stream=null;
	    	try {
	    		stream = new FileOutputStream(file);	    
	    	    buffer.writeTo(stream);
	    	}finally {
		    	if (stream!=null) stream.close();
	    	}
		}
		catch(FileNotFoundException e) {
			log.severe("[org.brilalio.probe.HandlerHttp] error : "+e.getMessage());
		} catch (IOException e) {
			log.severe("[org.brilalio.probe.HandlerHttp] error : "+e.getMessage());
		}
	}
	
	private void sendRawDataFiles()  {
		// Cleared first, then set again below when files remain or a replay fails.
		filesWaitingToBeSent = false;
		String folderName = config.getLogDirectory();
		File folder = new File(folderName);
		File[] files = folder.listFiles(new FilenameFilter() {
		    public boolean accept(File dir, String name) {
		        return name.startsWith("networkerror");
		    }
		});
		
		// listFiles gives null when the directory is missing or cannot be read; the flag then
		// stays false.
		if (files==null) return;
		
		// Sorts the files oldest first by last-modified time.
		Arrays.sort(files,new Comparator<File>() {
	        public int compare(File o1, File o2) {
	        	if (o1.lastModified()>o2.lastModified()) return 1;
	        	else if (o1.lastModified()<o2.lastModified()) return -1;
	        	else return 0;
	        }});
		
		int recycledFiles=0;
		for (File file:files) {
			recycledFiles++;
			// Replays at most 50 files per call. The 51st sets the flag and stops, which leaves
			// the rest for the replay after a later successful send.
			if (recycledFiles>50) {
				filesWaitingToBeSent = true;
				return;
			}
			try {
				RawData buffer;
				InputStream fis = new FileInputStream(file);
				try {
					buffer = RawData.parseFrom(fis);
				} finally {
					fis.close();
				}
				// handle saves the batch again when the network fails once more and restarts the
				// outage clock, so the file is deleted first and the replay stops there.
				file.delete();
				handle(buffer);
			}catch(Exception e) {
				// A file that fails to parse is not deleted, and the loop goes on. If instead the
				// network failed again (start time set), the replay stops.
				filesWaitingToBeSent = true;
				if (networkFailureStartTime != 0) return;
			}
		}
	}

}
