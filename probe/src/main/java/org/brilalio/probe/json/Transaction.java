/*
 * Holds one transaction decoded from a JSON line. Listener reads it only through the getters and
 * maps it into the collector's protocol records. The parser sets the fields directly, so under its
 * default naming the field names double as the JSON keys. Absent lists, maps and strings stay
 * null, and Listener null-checks the lists, params and eum. Absent numbers stay 0.
 */
package org.brilalio.probe.json;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Transaction {

    private String url;

    private long start;

    private long end;

    private List<SqlRequest> sqlrequests;

    private List<WSRequest> wsrequests;

    /**
     * Exposed as a plain Map, and Listener writes each value as a param through String.valueOf.
     */
    private HashMap<String, Object> params;

    private List<Backtrace> backtraces;

    private String uuid;

    private String eum;

    private String useragent;

    private String ip;

    /**
     * Left at 0 when absent, which Listener counts as OK since it is below 400.
     */
    private int responsecode;

    @Override
    public String toString() {
        return "[url: " + url + "\n start: " + start + "\n end: " + end + "\n req: " + sqlrequests + "\n ws: " + wsrequests + "\n params: " + params + "\n traces: " + backtraces + "\n uuid: "
                + uuid + "\n eum: " + eum + "\n useragent: " + useragent + "\n ip: " + ip + "\n resp: " + responsecode + "]";
    }

    public List<SqlRequest> getSqlRequests() {
        return sqlrequests;
    }

    public List<WSRequest> getWsRequests() {
        return wsrequests;
    }

    public String getUseragent() {
        return useragent;
    }

    public String getIp() {
        return ip;
    }

    public String getUuid() {
        return uuid;
    }

    public String getEum() {
        return eum;
    }

    public List<Backtrace> getBacktraces() {
        return backtraces;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getUrl() {
        return url;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getResponsecode() {
        return responsecode;
    }
}
