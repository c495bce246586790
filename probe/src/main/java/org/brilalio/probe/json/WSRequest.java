package org.brilalio.probe.json;

/**
 * A web service call of a JSON transaction: its URL, start and end in ms.
 */
public class WSRequest {

    private String url;

    private long start;

    private long end;

    /**
     * A null url prints as "null"; a url "/a" with 5 and 9 gives "/a|5|9".
     */
    @Override
    public String toString() {
        return url + '|' + start + '|' + end;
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
}
