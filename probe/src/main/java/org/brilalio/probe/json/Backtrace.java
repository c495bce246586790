/*
 * Holds one stack sample parsed from a transaction's JSON line: a timestamp and an ordered list of
 * calls, each with a file, function and line. It has no setters, so the parser fills the fields
 * directly, and Listener reads them through the getters and turns each call into a stack frame.
 */
package org.brilalio.probe.json;

import java.util.List;

public class Backtrace {

    private long timestamp;

    private List<Call> calls;

    public class Call {
        private String file;
        private String function;
        private int line;

        public String getFile() {
            return file;
        }

        public String getFunction() {
            return function;
        }

        public int getLine() {
            return line;
        }

        @Override
        public String toString() {
            return "file:" + file + ";function:" + function + ";line:" + line;
        }
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<Call> getCalls() {
        return calls;
    }

    @Override
    public String toString() {
        // Absent calls show as null.
        return timestamp + ":" + calls;
    }
}
