/*
 * Fills a transaction builder from probe events and keeps side indexes so that repeated input
 * updates existing entries instead of adding duplicates. Extended codes are stored once per key
 * and, depending on the key prefix, are also copied into typed transaction fields such as headers,
 * parameters, status and method. Layers are kept per name. Each layer keeps its call details per
 * minute bucket, code and valid extended codes. A call recorded on a detail is also added to its
 * layer's totals.
 */
package org.brilalio.probe.events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.util.Checker;
import org.brilalio.probe.util.RawdataUtil;

public class ProtocolFacadeImpl implements ProtocolFacade {

    private final RawDataProtocol.Transaction.Builder tx;
    /**
     * Header names already copied into the request header list; only the first value seen for a
     * name is added there.
     */
    private final Set<String> requestHeaders;
    private final Set<String> responseHeaders;
    private final Map<String, LayerBuilderImpl> layers;
    private final Set<String> endUserTimings;
    /**
     * One key-value entry per extended code key; a later value for the same key overwrites that
     * entry's value rather than adding a second entry.
     */
    private final Map<String, RawDataProtocol.KeyValue.Builder> extendedCodes;

    public ProtocolFacadeImpl(RawDataProtocol.Transaction.Builder tx) {
        Checker.checkArgument(null != tx);
        this.tx = tx;
        this.requestHeaders = new HashSet<>();
        this.responseHeaders = new HashSet<>();
        this.endUserTimings = new HashSet<>();
        this.layers = new HashMap<>();
        this.extendedCodes = new HashMap<>();
    }

    /**
     * The first code set is used as the code and URL of the transaction.
     */
    @Override
    public ProtocolFacade setCode(String code) {
        if (!tx.hasCode()) {
            tx.setUrl(code);
            tx.setCode(code);
        }
        return this;
    }

    @Override
    public ProtocolFacade addExtendedCode(ExtendedCode extendedCode) {
        return addExtendedCode(extendedCode.getKey(), extendedCode.getValue());
    }

    /**
     * Convenient API: if the key or the value is null, the code is ignored instead of throwing an exception.
     *
     * @param key item name
     * @param value value of item
     */
    private ProtocolFacade addExtendedCode(final String key, final String value) {
        if (null == key || null == value) {
            return this;
        }

        RawDataProtocol.KeyValue.Builder builder = extendedCodes.get(key);
        if (null == builder) {
            builder = tx.addExtendedCodesBuilder().setKey(key);
            extendedCodes.put(key, builder);
        }
        // The value is set on every call, so the extended code carries the latest value even where
        // a typed field below keeps the first one.
        builder.setValue(value);

        // Besides the generic entry, certain keys are mirrored into typed fields; User-Agent is
        // matched before the general request header prefix, so it goes to the user agent field and
        // not to the header list.
        if (key.equals("http.request.header.User-Agent")) {
            tx.setUserAgent(value);
        } else if (key.startsWith("http.request.header")) {
            // The +1 skips the separator after the prefix, e.g. 'http.request.header.Accept' gives
            // header 'Accept'.
            String header = key.substring("http.request.header".length() + 1); // extract header key
            if (!requestHeaders.contains(header)) {
                tx.addReqHeadersBuilder().setKey(header).setValue(value);
                requestHeaders.add(header);
            }
        } else if (key.startsWith("http.response.header")) {
            String header = key.substring("http.response.header".length() + 1); // extract header key
            if (!responseHeaders.contains(header)) {
                tx.addHeadersBuilder().setKey(header).setValue(value);
                responseHeaders.add(header);
            }
        } else if (key.startsWith("http.param")) {
            String param = key.substring("http.param".length() + 1); // extract param key
            // Parameters are not deduplicated: each call with an 'http.param.' key adds another
            // parameter entry, even for a repeated name.
            tx.addParamsBuilder().setKey(param).setValue(value);
        } else if (key.equals("http.session")) {
            tx.setSessionId(value);
        } else if (key.equals("http.status")) {
            tx.setRespStatusCode(Integer.valueOf(value));
        } else if (key.equals("http.method")) {
            RawDataProtocol.Transaction.ReqMethod reqMethod = null;
            // A method name that matches no ReqMethod constant (the match is case-sensitive)
            // throws here and is swallowed, leaving the request method as it was.
            try {
                reqMethod = RawDataProtocol.Transaction.ReqMethod.valueOf(value);
            } catch (IllegalArgumentException e) {
            }
            if (null != reqMethod) {
                tx.setReqMethod(reqMethod);
            }
        } else if (key.equals("http.clientip")) {
            tx.setUserIp(value);
        }

        return this;
    }

    @Override
    public ProtocolFacade setEndUserTiming(String userTiming) {
        if (null != userTiming) {
            // Timings are only collected here and read back through getEndUserTimings; duplicates
            // collapse in the set.
            endUserTimings.add(userTiming);
        }
        return this;
    }


    /**
     * The methodName
     *
     * @param name signature of the method
     */
    @Override
    public ProtocolFacade setMethodname(String name) {
        if (null != name) {
            tx.setMethodName(name);
        }
        return this;
    }

    @Override
    public ProtocolFacade setException(Throwable exception) {
        if (null != exception) {
            tx.setStatus(RawDataProtocol.Transaction.Status.KO);
            RawdataUtil.writeException(exception, tx);
        }
        return this;
    }

    @Override
    public ProtocolFacade setError(String msg, long time) {
        // The status becomes KO even when msg is null; a message is only needed for the error
        // entry, which takes msg as its code and time as its start.
        tx.setStatus(RawDataProtocol.Transaction.Status.KO);
        if (null != msg) {
            RawDataProtocol.Error.Builder error = RawDataProtocol.Error.newBuilder().setCode(msg).setStartTime(time);
            tx.addErrors(error);
        }
        return this;
    }

    @Override
    public ProtocolFacade setType(String type) {
        if (!tx.hasTxType()) {
            tx.setTxType(type);
        }
        return this;
    }

    @Override
    public LayerBuilder createOrUpdateLayerItem(long startTime, String layer, String code, ExtendedCode... extendedCodes) {
        // Resolves or creates the named layer, then the detail item for this minute, code and
        // extended codes; the returned item also feeds the layer's totals.
        return internalCreateOrUpdateLayer(layer).getOrCreateLayerItem(startTime, code, extendedCodes);
    }

    public Set<String> getEndUserTimings() {
        return endUserTimings;
    }

    /**
     * Wraps one call detail of a layer, holding its builder and the parent layer that every
     * recorded call is forwarded to.
     */
    private static class LayerItemBuilderImpl implements LayerBuilder {

        private final RawDataProtocol.LayerDetail.Builder builder;

        private final ProtocolFacade.LayerBuilder layer;

        public LayerItemBuilderImpl(RawDataProtocol.LayerDetail.Builder builder, ProtocolFacade.LayerBuilder layer) {
            this.builder = builder;
            this.layer = layer;
        }

        @Override
        public LayerBuilder addCall(long time, boolean isError) {
            Checker.checkArgument(time >= 0);
            // Count, total time and error count accumulate per call, e.g. calls of 5 and 7 ms, the
            // second failing, give count 2, time 12 and errors 1; each time is also kept in the
            // values list.
            builder.setCount(builder.getCount() + 1);
            builder.setTime(builder.getTime() + time);
            if (isError) {
                builder.setErrors(builder.getErrors() + 1);
            }
            layer.addCall(time, isError);
            builder.addValues(time);
            return this;
        }

        @Override
        public LayerBuilder addCall(EventContext c) {
            InstrumentationPoint ip = c.getInstrumentationPoint();
            addCall(ip.getTotalTime(), c.hasThrownException());
            int correlationId = ip.getCorrelationId();
            // Negative correlation ids are treated as absent and are not recorded, while the call
            // itself is still counted.
            if (correlationId >= 0) {
                builder.addCorrelationIds(ip.getCorrelationId());
            }
            return this;
        }
    }

    @Override
    public LayerBuilder createOrUpdateLayer(String layer) {
       return internalCreateOrUpdateLayer(layer);
    }

    @Override
    public ProtocolFacade setUpstreamToken(String nudgeToken) {
        if (null != nudgeToken) {
            // The token must have three comma-separated parts with a numeric third part, or parse
            // throws IllegalArgumentException out of this method; a null token is ignored.
            XAppToken token = XAppToken.parse(nudgeToken);
            tx.setUpstreamAgentId(token.getAgentId());
            tx.setUpstreamTxId(token.getTxId());
            tx.setUpstreamCorrelationId(token.getCorrelationId());
        }
        return this;
    }

    private LayerBuilderImpl internalCreateOrUpdateLayer(String layer) {
        Checker.checkArgument(null != layer && layer.length() > 0);
        LayerBuilderImpl result = layers.get(layer);
        if (null == result) {
            // The layer entry is added to the transaction once per name; the cache keeps later
            // calls pointing at that same entry.
            result = new LayerBuilderImpl(tx.addLayersBuilder().setLayerName(layer));
            layers.put(layer, result);
        }
        return result;
    }

    /**
     * Map key for a layer's call details: the minute-rounded timestamp, the code and the valid
     * extended codes in their given order.
     */
    static class LayerCallKey {

        private final long timestamp;

        private final String code;

        private final List<ExtendedCode> extendedCodes;


        LayerCallKey(long timestamp, String code, ExtendedCode... extendedCodes) {
            Checker.checkArgument(null != code && code.length() > 0); // assert != null and length > 0
            // Without extended codes the shared empty list is kept; otherwise only codes whose
            // isValid() holds are copied, so invalid ones neither affect equality nor reach the
            // detail.
            List<ExtendedCode> validList = Collections.emptyList();
            if (extendedCodes.length > 0) {
                validList = new ArrayList<>(extendedCodes.length);
            }
            for (ExtendedCode ec : extendedCodes) {
                if (ec.isValid()) {
                    validList.add(ec);
                }
            }

            this.timestamp = timestamp;
            this.code = code;
            this.extendedCodes = validList;
        }

        public String getCode() {
            return code;
        }

        public List<ExtendedCode> getExtendedCodes() {
            return extendedCodes;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            LayerCallKey that = (LayerCallKey) o;

            if (timestamp != that.timestamp) return false;
            if (!code.equals(that.code)) return false;
            // Extended codes are compared pairwise by position, so the same codes in a different
            // order make a different key.
            if (extendedCodes.size() != that.extendedCodes.size()) return false;
            for (int i = 0; i < extendedCodes.size(); i++) {
                ExtendedCode ec1 = extendedCodes.get(i);
                ExtendedCode ec2 = that.extendedCodes.get(i);
                if (!ec1.equals(ec2))
                    return false;
            }

            return true;
        }

        @Override
        public int hashCode() {
            // Folds the 64-bit timestamp into an int, then mixes in the code and each extended
            // code in order, matching the order-sensitive equals.
            int result = (int) (timestamp ^ (timestamp >>> 32));
            result = 31 * result + code.hashCode();
            for (ExtendedCode ec : extendedCodes) {
                result = 31 * result + ec.hashCode();
            }
            return result;
        }

        @Override
        public String toString() {
            return "LayerCallKey{" +
                    "timestamp=" + timestamp +
                    ", code='" + code + '\'' +
                    ", extendedCodes=" + extendedCodes +
                    '}';
        }

    }

    private static class LayerBuilderImpl implements LayerBuilder {

        private final RawDataProtocol.Layer.Builder builder;

        private final Map<LayerCallKey, LayerItemBuilderImpl> calls;

        public LayerBuilderImpl(RawDataProtocol.Layer.Builder builder) {
            this.builder = builder;
            this.calls = new HashMap<>();
        }

        @Override
        public LayerBuilder addCall(long time, boolean isError) {
            Checker.checkArgument(time >= 0);
            builder.setCount(builder.getCount() + 1);
            builder.setTime(builder.getTime() + time);
            if (isError) {
                builder.setErrors(builder.getErrors() + 1);
            }
            return this;
        }

        @Override
        public LayerBuilder addCall(EventContext c) {
            return addCall(c.getInstrumentationPoint().getTotalTime(), c.hasThrownException());
        }

        /**
         * Rounds startTime down to its 60-second bucket, e.g. 125000 ms becomes 120000, so all
         * calls with the same code and extended codes in that minute share one detail.
         */
        public LayerBuilder getOrCreateLayerItem(long startTime, String code, ExtendedCode... extendedCodes) {
            // create a rounded timestamp from startTime (fixed period 60s)
            long timestamp = startTime - (startTime % 60000L);
            // to fetch existing item
            LayerCallKey key = new LayerCallKey(timestamp, code, extendedCodes);
            LayerItemBuilderImpl call = calls.get(key);
            // if not found the creates a new layer item
            if (null == call) {
                // create the layerDetail and adds it to calls
                RawDataProtocol.LayerDetail.Builder callBuilder = builder.addCallsBuilder().setCode(code).setTimestamp(timestamp);
                // adds extended codes
                for (ExtendedCode ec : key.getExtendedCodes()) {
                    callBuilder.addExtCodesBuilder().setKey(ec.getKey()).setValue(ec.getValue());
                }
                // wrap the layer item and add it to cache
                call = new LayerItemBuilderImpl(callBuilder, this);
                // Caching under the key makes the next call in the same bucket return this item
                // instead of adding another detail.
                calls.put(key, call);
            }
            return call;
        }
    }

}
