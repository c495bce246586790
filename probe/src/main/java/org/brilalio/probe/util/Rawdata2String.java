/*
 * Command-line tool that prints one tab-separated line per transaction with a non-empty session
 * id. It reads a single protobuf rawdata file, or every regular file in a directory. Each file is
 * parsed as RawData, and when a segment dictionary is present it supplies the transaction URLs.
 * Columns come in a fixed order, starting with the file name.
 */
package org.brilalio.probe.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.brilalio.dependency.cnab.probe.RawDataProtocol.Dictionary;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.Dictionary.DictionaryEntry;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.RawData;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.RawData.Builder;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.Transaction;

/**
 * This program is for previewing the contents of binary
 * protobuf rawdata files. Pass in the file as the first argument.
 */
public class Rawdata2String {

    private final static char SEPARATOR = '\t';

    /**
     * Prints the transactions having a session id, one tab separated line each.
     *
     * @param args the first argument is the rawdata file or a directory of rawdata files
     * @throws IOException if a file can't be read
     */
    public static void main(String[] args) throws IOException {
        // With no argument it only prints usage and returns normally.
        if (args.length < 1) {
            System.out.println("use first argument to specify which rawdata file should be parsed and printed");
        } else {
            File f = new File(args[0]);
            File[] files;

            if (f.isDirectory()) {
                // listFiles() returns every entry in the directory, subdirectories included; each
                // file is parsed as rawdata.
                files = f.listFiles();
            } else {
                files = new File[1];
                files[0] = f;
            }

            for (File file : files) {
                // Subdirectories are skipped, not descended into.
                if (file.isDirectory()) {
                    continue;
                }
                // parseFrom reads the stream to its end, so the stream can be closed right after
                // parsing.
                InputStream is = new FileInputStream(file);
                // toBuilder gives mutable transaction builders, so URLs can be replaced in place.
                Builder rawdata = RawData.parseFrom(is).toBuilder();
                is.close();

                if (rawdata.hasSegmentDictionary()) {
                    Map<Integer, String> segmentDict = getMapByDict(rawdata.getSegmentDictionary());
                    // A transaction whose url id is not in the dictionary keeps its url. With the
                    // entry 1 -> "/home", id 1 gets "/home" and id 7 is left unchanged.
                    for (Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
                        String name = segmentDict.get(tr.getUrlID());
                        if (name != null) {
                            tr.setUrl(name);
                        }
                    }
                }

                for (Transaction.Builder t : rawdata.getTransactionsBuilderList()) {
                    // A session id that is set but empty is dropped as well; hasSessionId alone
                    // would let it through.
                    if (t.hasSessionId() && !t.getSessionId().equals("")) {
                        // Columns: file name, session id, url, start time, status, user IP,
                        // response status code, request method, method name.
                        StringBuilder b = new StringBuilder();
                        b.append(file.getName());
                        b.append(SEPARATOR);
                        b.append(t.getSessionId());
                        b.append(SEPARATOR);
                        b.append(t.getUrl());
                        b.append(SEPARATOR);
                        b.append(t.getStartTime());
                        b.append(SEPARATOR);
                        b.append(t.getStatus());
                        b.append(SEPARATOR);
                        b.append(t.getUserIp());
                        b.append(SEPARATOR);
                        b.append(t.getRespStatusCode());
                        b.append(SEPARATOR);
                        b.append(t.getReqMethod());
                        b.append(SEPARATOR);
                        b.append(t.getMethodName());

                        System.out.println(b.toString());
                    }
                }
            }
        }
    }

    /**
     * Builds the id-to-name lookup; a repeated id keeps the last entry's name.
     */
    private static Map<Integer, String> getMapByDict(Dictionary segmentDictionary) {
        Map<Integer, String> segmentDict = new HashMap<Integer, String>();
        for (DictionaryEntry d : segmentDictionary.getDictionaryList()) {
            segmentDict.put(d.getId(), d.getName());
        }
        return segmentDict;
    }
}
