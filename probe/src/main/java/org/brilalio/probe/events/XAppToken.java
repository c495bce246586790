/*
 * Immutable value holding an agent id, a transaction id and a correlation id, written by value()
 * as 'agent,tx,correlation' and read back by parse.
 */
package org.brilalio.probe.events;

import org.brilalio.probe.Util;

public class XAppToken {

    private final int correlationId;

    private final String agentId;

    private final String txId;

    public XAppToken(String agentId, String txId, int correlationId) {
        this.agentId = agentId;
        this.txId = txId;
        this.correlationId = correlationId;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getTxId() {
        return txId;
    }

    public int getCorrelationId() {
        return correlationId;
    }

    public String value() {
        return String.format("%s,%s,%d", agentId, txId, correlationId);
    }

    @Override
    public String toString() {
        return value();
    }

    /**
     * Splits on commas and requires exactly three parts, with a third part that Util.isNumeric
     * accepts, e.g. 'a1,t9,4' gives agent a1, tx t9 and correlation 4; anything else throws
     * IllegalArgumentException.
     */
    public static XAppToken parse(String s) {
        String[] parts = s.split(",");
        if (parts.length != 3 || !Util.isNumeric(parts[2])) {
            throw new IllegalArgumentException("invalid x-app token " + s);
        }
        return new XAppToken(parts[0], parts[1], Integer.parseInt(parts[2]));
    }

}
