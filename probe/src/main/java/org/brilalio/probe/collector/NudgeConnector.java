/*
 * Sends serialized raw data and files to a list of collector servers and, depending on the
 * configured handlers, also dumps raw data to a local directory. Each payload is first written to
 * a temporary file, LZ4-compressed when configured, so that requestWithFallback can replay the
 * same bytes to several servers. requestWithFallback rotates through the server list, and its
 * current-server index and success counter are shared by all requests of the instance. A failed
 * raw-data send is kept in a disk-fallback directory, and the next successful send replays those
 * files. Both local directories are trimmed to a size limit before a new file is added.
 */
package org.brilalio.probe.collector;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.dependency.oaci.FileUtils;
import org.brilalio.dependency.oaci.IOUtils;
import org.brilalio.dependency.oaci.comparator.LastModifiedFileComparator;
import org.brilalio.dependency.oaci.filefilter.PrefixFileFilter;
import org.brilalio.dependency.oaci.output.CountingOutputStream;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.CurrentTime;
import org.brilalio.probe.Util;
import org.brilalio.probe.log.Logger;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.util.Lz4;

public class NudgeConnector {
  private static final Logger LOG = Logger.getLogger(null);

  private static final String ERROR_FILE_PREFIX = "networkError";
  private static final String DUMP_FILE_PREFIX = "rawdata";
  private static final String UNCOMPRESSED_FILE_EXTENSION = "log";
  private static final String HANDLER_HTTP = "http";
  private static final String HANDLER_FILE = "file";
  private static final int RESPONSE_MSG_MAX_LENGTH = 200;
  /**
   * Orders files by last-modified time and then by name, so files with equal timestamps still get
   * a stable order.
   */
  private static final Comparator<File> RAWDATA_COMPARATOR = new RawdataComparator();

  public static final int DEFAULT_SERVER_RETRY = 50;
  private final FileFilter diskFallbackToSendFilter;
  private static final FileFilter FALLBACK_FILTER = new PrefixFileFilter(ERROR_FILE_PREFIX);
  private static final FileFilter DUMP_FILTER = new PrefixFileFilter(DUMP_FILE_PREFIX);
  /**
   * Static, so the last configuration hash seen from a server is shared by every instance in the
   * process; a response header with a different value triggers a configuration fetch.
   */
  private static String knownNudgeConfigHash = "unknownn";
  private final HttpConnector connector;
  private final Configuration config;
  private final boolean dumpToDisk;
  private final CurrentTime time;
  private final Map<String,String> headers;
  /**
   * Index into config.getServerUrls() of the server tried first; it moves forward on each failure
   * and wraps around.
   */
  private int currentServer = 0;
  /**
   * Counts requests since the last server change; when a success on a non-primary server pushes it
   * past DEFAULT_SERVER_RETRY, currentServer is reset to 0.
   */
  private int currentServerSuccessCount = 0;

  public NudgeConnector(Configuration config, HttpConnector connector) {
    // HTTP sending is enabled only when the handlers contain "http", because a null connector is
    // passed otherwise; disk dumping is enabled when they contain "file".
    this(config, (config.getHandlers().contains(HANDLER_HTTP)) ? connector : null, config.getHandlers().contains(HANDLER_FILE), Util.getSystemTime());
  }

  NudgeConnector(Configuration config, HttpConnector connector, boolean dumpToDisk, CurrentTime time) {
    Checker.checkArgument(null != config);
    this.config = config;
    this.dumpToDisk = dumpToDisk;
    this.connector = connector;
    this.time = time;
    diskFallbackToSendFilter = new DiskFallbackFilefilter(config, time);
    headers = new HashMap<String, String>();
    // Every request made through requestWithFallback carries this User-Agent, built from the probe
    // version and the running JVM version.
    headers.put(HttpConnector.USER_AGENT, String.format("nudge/%s java/%s", config.getVersion(), System.getProperty("java.version")));
  }

  public void sendRawdata(final RawDataProtocol.RawData rawdata) throws IOException {
    WriteTo dumpData = new WriteTo() {
      public void writeTo(OutputStream out) throws IOException {
        rawdata.writeTo(out);
      }
    };

    // Sending happens before dumping; if sending throws, the disk dump is skipped for this
    // rawdata.
    if (null != connector)
      sendToNudge(dumpData);

    if (dumpToDisk)
      dumpToDisk(dumpData);
  }

  private void sendToNudge(WriteTo dumpData) throws IOException {
    final boolean compressed = config.isCompressed();
    // The payload is written to a temp file first, compressed when configured, because
    // requestWithFallback may write the body once per server tried, and the file can be copied
    // again each time.
    final File tempFile = compressed ? compressToTempFile(dumpData, config.getLogDirectory()) : dumpToTempFile(dumpData);

    try {
      WriteData data = new WriteData() {
        public void writeTo(OutputStream out) throws IOException {
          CountingOutputStream countingOutput = new CountingOutputStream(out);
          FileUtils.copyFile(tempFile, countingOutput);
          LOG.fine("%s sent to nudge platform", FileUtils.byteCountToDisplaySize(countingOutput.getByteCount()));
        }

        public String getContentType() {
          return compressed ? Lz4.LZ4_MIME_TYPE : null;
        }

        public long getContentLength() {
          return tempFile.length();
        }
      };

      String responseMsg = null;
      HttpConnectorResponse response = requestWithFallback(HttpConnector.PUT, getRawDataUrl(), data);

      // The body is read only for a non-200 status and is cut to its first 200 characters, so the
      // log line stays short.
      if (response.getStatus() != HttpConnector.HTTP_OK && null != response.getBody()) {
        responseMsg = IOUtils.toString(response.getBody());
        if (responseMsg.length() > RESPONSE_MSG_MAX_LENGTH) {
          responseMsg = responseMsg.substring(0, RESPONSE_MSG_MAX_LENGTH);
        }
      }

      // Only an outcome other than 200 or 400 keeps the data: a 400 is only logged, so that
      // payload is not stored for a later retry.
      switch (response.getStatus()) {
        case HttpConnector.HTTP_OK:
          // A success is the point at which stored fallback files are replayed, so they are
          // retried only while a server is reachable.
          int sentCount = sendDiskFiles();
          if (sentCount > 0)
            LOG.info("%d disk fallback file(s) sent", sentCount);
          break;
        case HttpConnector.BAD_REQUEST:
          LOG.severe("bad request %s : %s", response.getStatus(), responseMsg);
          break;
        default:
          LOG.severe("unable to send data : %s %s %s", response.getUrl(), response.getStatus(), responseMsg);
          // The temp file is copied rather than moved, because the finally block deletes it
          // afterwards.
          writeToDiskFallback(tempFile);
      }

      // Responses built without headers carry an empty map, so the lookup yields null and no
      // configuration fetch happens.
      String respConfigHash = response.getHeaders().get("Nudge-Config-Hash");
      if (respConfigHash != null ) {
        if (!respConfigHash.equals(knownNudgeConfigHash)) {
          // The previously known hash is sent as the If-None-Match value, and afterwards the
          // stored hash is replaced with the server's, whether or not the fetch succeeded.
          updateControllerConfiguration(knownNudgeConfigHash);
          knownNudgeConfigHash = respConfigHash;
        }
      }
    } finally {
      FileUtils.deleteQuietly(tempFile);
    }
  }

  /**
   * Fetches the application properties from the servers in the same rotating order as
   * requestWithFallback, sharing its server index and counter. The method is synchronized, so two
   * callers do not update the index at the same time. On a 200, the body is written to the
   * controller properties file in the disk dump directory and then applied through
   * config.applyControllerConfig().
   */
  private synchronized void updateControllerConfiguration(String hash) {
    boolean responseOk = false;
    HttpConnectorResponse response = null;
    int serverCount = config.getServerUrls().size();
    for (int i = 0; !responseOk && i < serverCount; i++) {
      String serverUrl = getCurrentServerUrl();
      URL url = Util.createUrl(serverUrl + "/api/config/" + config.getAppId() + "/properties");
      try {
        response = connector.request(HttpConnector.GET, url, null, Collections.singletonMap("If-None-Match", "\"" + hash + "\""));
        responseOk = response.getStatus() == HttpConnector.HTTP_OK;
        currentServerSuccessCount++;
        if (responseOk) {
          File controllerConfigFile = new File(config.getDiskDumpDirectory(), Configuration.CONTROLLER_PROPERTIES);
          FileUtils.copyInputStreamToFile(response.getBody(), controllerConfigFile);
          config.applyControllerConfig();
        }
      } catch (IOException e) {
        // A thrown IOException becomes a failed response with status -1, so the finally block can
        // log it and move on to the next server.
        response = new HttpConnectorResponse(url, e);
      } finally {
        if (!responseOk) {
          LOG.fine("unable to receive config from %s", response);
          currentServer = (currentServer + 1) % serverCount;
          currentServerSuccessCount = 0;
        } else {
          LOG.fine("config received from GET %s", url);
          if (currentServer > 0 && currentServerSuccessCount > DEFAULT_SERVER_RETRY) {
            // trying to go back to primary server
            currentServer = 0;
            currentServerSuccessCount = 0;
          }
        }
      }
    }
  }

  /**
   * Stores a copy of the failed payload under the disk fallback directory, first trimming fallback
   * files so the new one fits the size limit; any IOException is only logged, and the partly
   * written copy is removed.
   */
  private void writeToDiskFallback(File tempFile) {
    File file = null;
    try {
      File directory = config.getDiskFallbackDirectory();
      enforceStorageLimitAndCleanup(directory, FALLBACK_FILTER, config.getDiskFallbackMaxSize(), tempFile.length());

      String extension = config.isCompressed() ? Lz4.LZ4_FILE_EXTENSION : UNCOMPRESSED_FILE_EXTENSION;
      file = getNewFile(directory, ERROR_FILE_PREFIX, extension);
      FileUtils.copyFile(tempFile, file);
    } catch (IOException e) {
      LOG.fine(e, "unable to store to disk fallback");
      FileUtils.deleteQuietly(file);
    }
  }

  /**
   * Writes the rawdata uncompressed to a temp file, trims the dump directory to make room, then
   * moves the temp file into place under a fresh name. A failure removes the target file and is
   * rethrown wrapped in NudgeConnectorException; the cleanup in the finally block only finds
   * something to delete if the move did not happen.
   */
  private void dumpToDisk(WriteTo dumpData) throws IOException {
    File dumpFile = null;
    File uncompressedDump = null;

    try {
      uncompressedDump = dumpToTempFile(dumpData);
      File directory = config.getDiskDumpDirectory();
      enforceStorageLimitAndCleanup(directory, DUMP_FILTER, config.getDiskDumpMaxSize(), uncompressedDump.length());

      dumpFile = getNewFile(directory, DUMP_FILE_PREFIX, UNCOMPRESSED_FILE_EXTENSION);
      FileUtils.moveFile(uncompressedDump, dumpFile);
    } catch (IOException e) {
      FileUtils.deleteQuietly(dumpFile);
      throw new NudgeConnectorException(e);
    } finally {
      FileUtils.deleteQuietly(uncompressedDump);
    }
  }

  /**
   * Deletes empty matching files, then deletes files from the start of the sorted list until the
   * remaining total plus newFileSize fits within limit. Example: with limit 100, newFileSize 30
   * and files of 40 and 50 bytes, the total of 90 exceeds 70, so the first file (40 bytes) is
   * deleted; the 50 left ends the loop.
   */
  private void enforceStorageLimitAndCleanup(File directory, FileFilter filter, long limit, long newFileSize) {
    // 0 (or negative) limit means no limit
    if (limit <= 0)
      return;

    List<File> files = new ArrayList<File>();
    long totalSize = 0;

    for (File file : listFiles(directory, filter)) {
      long fileSize = file.length();
      if (0 == fileSize) {
        LOG.fine("delete empty file : %s", file);
        FileUtils.deleteQuietly(file);
      } else {
        files.add(file);
        totalSize += fileSize;
      }
    }

    // If newFileSize alone exceeds limit, the bound is negative and every listed file can be
    // deleted.
    for (int i = 0; i < files.size() && totalSize > (limit - newFileSize); i++) {
      File f = files.get(i);
      long size = f.length();
      // The total only shrinks when the delete succeeded, so a file that cannot be deleted sends
      // the loop on to the next one.
      if (FileUtils.deleteQuietly(f))
        totalSize -= size;
    }
  }

  private static class RawdataComparator extends LastModifiedFileComparator {
    @Override
    public int compare(File file1, File file2) {
      int diff = super.compare(file1, file2);
      if (diff == 0)
        diff = file1.getName().compareTo(file2.getName());

      return diff;
    }
  }

  /**
   * Uploads one file to the upload path for this application and host; nothing is sent when HTTP
   * is disabled. The input is copied into a temp file, compressed if configured, because the body
   * may be written once per server tried. A missing file raises IllegalArgumentException.
   */
  public void uploadFile(final File file, String path) throws IOException {

    if (null == connector)
      return;

    HttpConnectorResponse response = null;
    final FileInputStream input;

    try {
      input = new FileInputStream(file);
    } catch (FileNotFoundException e) {
      throw new IllegalArgumentException("file should exist : " + file);
    }

    WriteTo dumpFile = new WriteTo() {
      public void writeTo(OutputStream out) throws IOException {
        IOUtils.copy(input, out);
      }
    };

    File tempFile = null;
    try {

      tempFile = config.isCompressed() ? compressToTempFile(dumpFile, config.getLogDirectory()) : dumpToTempFile(dumpFile);
      final File finalTempFile = tempFile;

      response = requestWithFallback(
        HttpConnector.PUT,
        getUploadUrl(path), new WriteData() {
        public void writeTo(OutputStream out) throws IOException {
          FileUtils.copyFile(finalTempFile, out);
        }

        public String getContentType() {
          return config.isCompressed() ? Lz4.LZ4_MIME_TYPE : null;
        }

        public long getContentLength() {
          return finalTempFile.length();
        }
      }
      );
      // every server refused it or failed: the caller learns that the upload did not happen
      if (response.getStatus() != HttpConnector.HTTP_OK) {
        throw new IOException("unable to upload " + path + " : " + response);
      }
    } finally {
      // The temp file and the source stream are released whether the upload succeeded or threw.
      FileUtils.deleteQuietly(tempFile);
      IOUtils.closeQuietly(input);
    }

  }

  /**
   * Requires an HTTP connector, otherwise the state check fails. Sends a GET to the root path. An
   * exception outcome takes precedence over the status code, and a 200 is reported as success. Any
   * other status is reported with the response body, which stays null if it could not be read.
   */
  public ConnectorStatus testConnection() {
    Checker.checkState(null != connector, "no http connector available, unable to test connection, please check probe configuration");
    HttpConnectorResponse response = requestWithFallback(HttpConnector.GET, "/", null);

    int code = response.getStatus();

    String responseBody = null;
    if (null != response.getBody())
      try {
        responseBody = IOUtils.toString(response.getBody());
      } catch (IOException e) {
        // responseBody == null
      }

    if (null != response.getThrownException())
      return new ConnectorStatus(response.getThrownException());
    else if (HttpConnector.HTTP_OK == code) {
      return new ConnectorStatus(String.format("Connection to %s successful", response.getUrl()), true);
    }

    return new ConnectorStatus(String.format("Error while connecting to %s, code: %d, response body: \n%s", response.getUrl(), code, responseBody), false);
  }

  /**
   * Tries each configured server at most once, starting from currentServer, until one answers 200,
   * and returns the last response; an IOException gives a failed response with status -1. Example
   * with three servers and currentServer 1: if server 1 fails, the index becomes 2 and server 2 is
   * tried; if it answers 200, the loop stops with currentServer at 2.
   */
  private HttpConnectorResponse requestWithFallback(String method, String path, WriteData body) {
    boolean responseOk = false;
    HttpConnectorResponse response = null;
    int serverCount = config.getServerUrls().size();

    for (int i = 0; !responseOk && i < serverCount; i++) {
      String serverUrl = getCurrentServerUrl();
      URL url = Util.createUrl(serverUrl + path);
      try {
        response = connector.request(method, url, body, headers);
        responseOk = response.getStatus() == HttpConnector.HTTP_OK;
        // Incremented for any request that did not throw; a non-200 answer resets it to 0 in the
        // finally block.
        currentServerSuccessCount++;
      } catch (IOException e) {
        response = new HttpConnectorResponse(url, e);
      } finally {
        if (!responseOk) {
          LOG.fine("unable to send request to server %s", response);
          currentServer = (currentServer + 1) % serverCount;
          currentServerSuccessCount = 0;
        } else {
          LOG.fine("data sent to %s %s", method, url);
          // Example: the 51st success in a row on server 2 raises the counter to 51, which exceeds
          // DEFAULT_SERVER_RETRY, so the next request goes to server 0.
          if (currentServer > 0 && currentServerSuccessCount > DEFAULT_SERVER_RETRY) {
            // trying to go back to primary server
            currentServer = 0;
            currentServerSuccessCount = 0;
          }
        }
      }
    }

    return response;
  }

  public String getCurrentServerUrl() {
    return config.getServerUrls().get(currentServer);
  }

  private String getRawDataUrl() {
    return String.format("/collect/rawdata/%s", config.getAppId());
  }

  private String getUploadUrl(String path) {
    // The host key is printed as eight uppercase hex digits: appId "app", host key 255 and path
    // "a.log" give "/collect/upload/app/000000FF/a.log".
    return String.format("/collect/upload/%s/%08X/%s", config.getAppId(), Integer.valueOf(config.getHostKey()), path);
  }

  /**
   * Streams the data through a byte counter, the LZ4 compressor and a second counter into a temp
   * file, so the log can report sizes before and after compression. For example, 1000 bytes in and
   * 250 out log a ratio of 4.00:1. On failure the file is deleted, and a NudgeConnectorException
   * naming the file path is thrown.
   */
  private static File compressToTempFile(WriteTo compress, String logDir) throws IOException {
    File compressedFile = null;
    OutputStream compressedOut = null;
    CountingOutputStream afterCompression = null;
    CountingOutputStream beforeCompression = null;
    boolean errorDeleteFile = false;
    try {
      compressedFile = File.createTempFile("nudge-upload", "compressed");
      if (compressedFile == null) {
        compressedFile = new File(logDir + File.separator + "nudge-upload" + UUID.randomUUID() + "compressed");
      }
      afterCompression = new CountingOutputStream(new FileOutputStream(compressedFile));
      compressedOut = Lz4.compressOutputStream(afterCompression);
      beforeCompression = new CountingOutputStream(compressedOut);

      compress.writeTo(beforeCompression);
      // Flushing pushes buffered compressed bytes to the file before the streams are closed.
      compressedOut.flush();
    } catch (IOException e) {
      String filePath = "";
      if (compressedFile != null) {
        filePath = compressedFile.getAbsolutePath();
      }
      LOG.severe(e, "unable to compress to temp file : " + filePath);
      errorDeleteFile = true;
      throw new NudgeConnectorException(e,
        " - File path involved : " + filePath);
    } finally {
      // The compressor is closed before the file stream under it, so it can finish writing before
      // the file is closed.
      IOUtils.closeQuietly(compressedOut);
      IOUtils.closeQuietly(afterCompression);
      IOUtils.closeQuietly(beforeCompression);
      if (errorDeleteFile) {
        FileUtils.deleteQuietly(compressedFile);
      }
    }

    long beforeSize = beforeCompression.getByteCount();
    long afterSize = afterCompression.getByteCount();
    LOG.fine("compression ratio %.02f:1, before: %s, after %s", 1.0 * beforeSize / afterSize, beforeSize, afterSize);

    return compressedFile;
  }

  /**
   * Writes the data unchanged to a new temp file; on failure the file is deleted and the error is
   * rethrown as NudgeConnectorException.
   */
  private static File dumpToTempFile(WriteTo data) throws IOException {
    File dump = File.createTempFile("nudge-upload", "dump");
    FileOutputStream out = new FileOutputStream(dump);
    try {
      data.writeTo(out);
    } catch (IOException e) {
      LOG.severe(e, "unable to compress to temp file");
      FileUtils.deleteQuietly(dump);
      throw new NudgeConnectorException(e);
    } finally {
      IOUtils.closeQuietly(out);
    }

    return dump;
  }

  private static List<File> listFiles(File folder, FileFilter filter) {
    Checker.checkArgument(null != folder);
    List<File> files = new ArrayList<File>();
    // File.listFiles returns null when the folder does not exist or cannot be read, which gives an
    // empty list here.
    File[] list = folder.listFiles(filter);
    if (null != list) {
      files.addAll(Arrays.asList(list));
      Collections.sort(files, RAWDATA_COMPARATOR);
    }
    return files;
  }

  /**
   * Accepts fallback files by name prefix, and only while their age in whole seconds is at most
   * the configured ignore threshold; older files are left out of the replay.
   */
  private static class DiskFallbackFilefilter extends PrefixFileFilter {
    private final Configuration config;
    private final CurrentTime time;

    private DiskFallbackFilefilter(Configuration config, CurrentTime time) {
      super(ERROR_FILE_PREFIX);
      this.config = config;
      this.time = time;
    }

    private boolean isNotTooOld(File f) {
      // Example: with the current time at 100000 ms and a file modified at 40000 ms, the age is 60
      // seconds, so the file is accepted when the threshold is 60 or more.
      return ((time.currentTimeMillis() - f.lastModified()) / 1000L) <= config.getDiskFallbackIgnoreThreshold();
    }

    @Override
    public boolean accept(File file) {
      return super.accept(file) && isNotTooOld(file);
    }

    @Override
    public boolean accept(File file, String name) {
      return super.accept(file, name) && isNotTooOld(file);
    }
  }

  /**
   * Replays accepted fallback files in comparator order, at most getDiskFallbackMaxSend of them
   * per call, each through requestWithFallback. A file is deleted only after a 200, so failed ones
   * stay for a later call. Returns how many were sent.
   */
  private int sendDiskFiles() {
    List<File> files = listFiles(config.getDiskFallbackDirectory(), diskFallbackToSendFilter);

    for (File file : files) {
      // Empty files are deleted; they remain in the list, and are skipped below.
      if (file.length() == 0)
        FileUtils.deleteQuietly(file);
    }

    int limit = config.getDiskFallbackMaxSend();

    // Empty files deleted above still count toward this limit, since they are skipped only in the
    // loop below.
    if (files.size() > limit)
      files = files.subList(0, limit);

    int sentCount = 0;
    for (final File file : files) {
      if (!file.exists())
        continue;
      LOG.fine("sending data from disk fallback %s", file);
      // The content type follows the file extension, so compressed and uncompressed fallback files
      // can be mixed in one directory.
      final boolean compressed = file.getName().endsWith("." + Lz4.LZ4_FILE_EXTENSION);
      HttpConnectorResponse response = requestWithFallback(HttpConnector.PUT, getRawDataUrl(), new WriteData() {
        public void writeTo(OutputStream out) throws IOException {
          FileUtils.copyFile(file, out);
        }

        public String getContentType() {
          return compressed ? Lz4.LZ4_MIME_TYPE : null;
        }

        public long getContentLength() {
          return file.length();
        }
      });
      if (response.getStatus() == HttpConnector.HTTP_OK) {
        sentCount++;
        FileUtils.deleteQuietly(file);
      }
    }

    return sentCount;
  }

  /**
   * Builds a new file name from the prefix, the current time and the extension, and adds a counter
   * while the name is taken. With time 1000, if "rawdata-1000.log" exists, "rawdata-1000-1.log" is
   * tried next. The time is read again on each try.
   */
  private File getNewFile(File folder, String prefix, String extension) {
    File file = new File(folder, String.format("%s-%d.%s", prefix, time.currentTimeMillis(), extension));
    int i = 0;
    while (file.exists())
      file = new File(folder, String.format("%s-%d-%d.%s", prefix, time.currentTimeMillis(), ++i, extension));
    return file;
  }

  private interface WriteTo {
    void writeTo(OutputStream out) throws IOException;
  }

  /**
   * Wraps an IOException and keeps it as the cause, optionally adding text after its message, so
   * the original stack stays available through getCause.
   */
  private static class NudgeConnectorException extends IOException {

    private final IOException ioException;

    public NudgeConnectorException(IOException e, String completedMessage) {
      super(e.getMessage() + completedMessage);
      ioException = e;
    }

    public NudgeConnectorException(IOException e) {
      super(e.getMessage());
      ioException = e;
    }

    @Override
    public Throwable getCause() {
      return ioException;
    }
  }
}
