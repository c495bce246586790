/*
 * One SQL call parsed from transaction JSON, with its text and times. The getters unbox the Long
 * times, so an absent time throws NullPointerException.
 */
package org.brilalio.probe.json;

public class SqlRequest {


    private String code;

    private Long start;

    private Long end;

    @Override
    public String toString() {
        return code + '|' + start + '|' + end;
    }

    public String getCode() {
        return code;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }
}
