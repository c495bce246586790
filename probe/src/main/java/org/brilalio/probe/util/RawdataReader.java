/*
 * Reads protobuf rawdata files and prints them as text or turns them into trace spans.
 * applyDictionary is the shared step: on a builder copy it replaces numeric ids with names from
 * each dictionary the message carries. printAppRawdata prints that result. convertToDatadogTraces
 * makes one root span per transaction plus one span per repetition of each recorded call, and
 * writes all traces as MessagePack or JSON. printSysRawdata parses the other message type,
 * SystemRawData, and prints it with no dictionary step.
 */
package org.brilalio.probe.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.brilalio.dependency.cgg.Gson;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.Dictionary;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.Dictionary.DictionaryEntry;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.JMSMessage;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.KeyValue;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.Layer;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.LayerDetail;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.MBean;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.MBeanAttributeInfo;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.RawData;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.SqlRequest;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.ThreadInfo;
import org.brilalio.dependency.cnab.probe.RawDataProtocol.Transaction;
import org.brilalio.dependency.cnab.probe.SystemRawdataProtocol.SystemRawData;
import org.brilalio.dependency.om.core.MessagePack;
import org.brilalio.dependency.om.core.MessagePacker;

/**
 * This program is for previewing the contents of binary
 * protobuf rawdata files. Pass in the file as the first argument.
 */
public class RawdataReader {

    /**
     * Extended-code keys whose values, when present, become the transaction span's trace id and
     * parent id, parsed as decimal BigInteger.
     */
    private static final String DATADOG_TRACE_HEADER = "http.request.header.x-ddtrace-parent_trace_id";
    private static final String DATADOG_SPAN_HEADER = "http.request.header.x-ddtrace-parent_span_id";

    /**
     * Prints the content of a rawdata file.
     *
     * @param args the first argument is the rawdata file; with any further argument
     *             the file is read as system rawdata
     * @throws IOException if the file can't be read
     */
    public static void main(String[] args) throws IOException {
        // Only the argument count picks the mode: none prints usage, one reads application
        // rawdata, and two or more read system rawdata whatever the extra values.
        if (args.length < 1) {
            System.out.println("use first argument to specify which rawdata file should be parsed and printed");
        }
        else if (args.length > 1) {
            printSysRawdata(args[0]);
        }
        else {
            printAppRawdata(args[0]);
        }
   }

    // convert segment names, jms queue and url names
    // convert sql queries
    // convert client user agent
    // convert mbean names, types, descriptions
    // convert class+method names for thread dumps
    public static RawData applyDictionary(RawData source) {

        // Protobuf messages are immutable, so the work is done on a builder copy, the source is
        // left unchanged and a new message is built at the end.
        RawData.Builder rawdata = source.toBuilder();

        // apply dictionary on segments
        if (rawdata.hasSegmentDictionary()) {
            // Each block runs only when its dictionary is present, and an id missing from a
            // dictionary leaves its field as it was.
            Map<Integer, String> segmentDict = getMapByDict(rawdata.getSegmentDictionary());
            for (Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
                String name = segmentDict.get(tr.getUrlID());
                if (name != null) {
                    tr.setUrl(name);
                }
            }
        }

        // apply dictionary on JMS
        if (rawdata.hasJmsDictionary()) {
            Map<Integer, String> jmsDict = getMapByDict(rawdata.getJmsDictionary());
            for (Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
                // Consumed and produced messages are treated alike: queue id and url id both
                // resolve against the one JMS dictionary.
                for (JMSMessage.Builder j : tr.getConsumedJMSBuilderList()) {
                    String queue = jmsDict.get(j.getQueueId());
                    if (queue != null) {
                        j.setQueueName(queue);
                    }
                    String url = jmsDict.get(j.getUrlId());
                    if (url != null) {
                        j.setUrlName(url);
                    }
                }
                for (JMSMessage.Builder j : tr.getProducedJMSBuilderList()) {
                    String queue = jmsDict.get(j.getQueueId());
                    if (queue != null) {
                        j.setQueueName(queue);
                    }
                    String url = jmsDict.get(j.getUrlId());
                    if (url != null) {
                        j.setUrlName(url);
                    }
                }
            }
        }

        // apply dictionary on query
        if (rawdata.hasQueryDictionary()) {
            // SQL text and server URL share the query dictionary.
            Map<Integer, String> qryDict = getMapByDict(rawdata.getQueryDictionary());
            for (Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
                for (SqlRequest.Builder sql : tr.getSqlRequestsBuilderList()) {
                    String query = qryDict.get(sql.getSqlId());
                    if (query != null) {
                        sql.setSql(query);
                    }
                    String url = qryDict.get(sql.getUrlId());
                    if (url != null) {
                        sql.setServerUrl(url);
                    }
                }
            }
        }

        // apply dictionary on User Agent
        if (rawdata.hasUserAgent()) {
            Map<Integer, String> agentDict = getMapByDict(rawdata.getUserAgent());
            for (Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
                String agent = agentDict.get(tr.getUseragentID());
                if (agent != null) {
                    tr.setUserAgent(agent);
                }
            }
        }

        // apply dictionary on MBeans
        if (rawdata.hasMbeanDictionary()) {
            Map<Integer, String> mbeanDict = getMapByDict(rawdata.getMbeanDictionary());
            for (MBean.Builder mb : rawdata.getMBeanBuilderList()) {
                for (MBeanAttributeInfo.Builder mba : mb.getAttributeInfoBuilderList()) {
                    // Name, type and description ids all resolve against the single MBean
                    // dictionary.
                    String name = mbeanDict.get(mba.getNameId());
                    if (name != null) {
                        mba.setName(name);
                    }
                    String type = mbeanDict.get(mba.getTypeId());
                    if (type != null) {
                        mba.setType(type);
                    }
                    String desc = mbeanDict.get(mba.getDescriptionId());
                    if (desc != null) {
                        mba.setDescription(desc);
                    }
                }
            }
        }

        // apply dictionary on thread dumps
        if (rawdata.hasClassDictionary()) {
            Map<Integer, String> classDict = getMapByDict(rawdata.getClassDictionary());
            // The method dictionary is read only when a class dictionary exists. If it is unset,
            // the protobuf getter returns an empty default, so method ids stay unresolved.
            Map<Integer, String> methodDict = getMapByDict(rawdata.getMethodDictionary());
            for (ThreadInfo.Builder info : rawdata.getThreadInfosBuilderList()) {
                for (ThreadInfo.StackTraceElement.Builder ste : info.getFramesBuilderList()) {
                    String className = classDict.get(ste.getClassNameId());
                    if (className != null) {
                        ste.setClassName(className);
                    }
                    String method = methodDict.get(ste.getMethodNameId());
                    if (method != null) {
                        ste.setMethodName(method);
                    }
                }
            }
        }

        return rawdata.build();
    }

    private static Map<Integer, String> getMapByDict(Dictionary segmentDictionary) {
        Map<Integer, String> segmentDict = new HashMap<Integer, String>();
        for (DictionaryEntry d : segmentDictionary.getDictionaryList()) {
            segmentDict.put(d.getId(), d.getName());
        }
        return segmentDict;
    }
    /**
     * The whole stream is parsed as one RawData message, resolved through applyDictionary and
     * printed in protobuf text form.
     */
    public static void printAppRawdata(String file) throws IOException {
        InputStream is = new FileInputStream(file);
        RawData rawdata = RawData.parseFrom(is);
        is.close();

        rawdata = applyDictionary(rawdata);

        System.out.println(rawdata.toString());
    }

    public static void convertToDatadogTraces(String file, boolean packerFormat, String output) throws IOException {
        // With a null output the spans go to standard output. Otherwise PrintStream creates or
        // truncates the named file.
        PrintStream os = (output == null) ? System.out : new PrintStream(output);
        InputStream is = new FileInputStream(file);

        RawData rawdata = RawData.parseFrom(is);
        is.close();

        rawdata = applyDictionary(rawdata);

        List<List<Map<String, Object>>> traces = new ArrayList<List<Map<String, Object>>>();
        // Fallback trace ids start at the current time in milliseconds and rise by one per
        // transaction, so the first gets that time plus one.
        long traceId = System.currentTimeMillis() ;
        // Span ids run from 1 across the whole file, not per trace.
        long spanId = 0L;

        for (Transaction t : rawdata.getTransactionsList()) {
            List<Map<String, Object>> spans = new ArrayList<Map<String, Object>>();
            traceId++;
            // transaction-level span
            Map<String, Object> traceMap = new HashMap<String, Object>();
            traceMap.put("service", rawdata.getHostname());
            traceMap.put("resource", t.getCode());
            // Times are scaled by 1,000,000; start 1500 and end 1750 give start 1,500,000,000 and
            // duration 250,000,000.
            traceMap.put("start", t.getStartTime() * 1000000L);
            traceMap.put("duration", (t.getEndTime() - t.getStartTime()) * 1000000L);
            traceMap.put("error", 0);

            // meta
            Map<String, String> meta = new HashMap<String, String>();
            for (KeyValue extCode : t.getExtendedCodesList()) {
                meta.put(extCode.getKey(), extCode.getValue());
            }

            // datadog trace id and span
            Number mainTraceId = meta.containsKey(DATADOG_TRACE_HEADER) ? new BigInteger(meta.get(DATADOG_TRACE_HEADER)) : (Number) traceId;
            traceMap.put("trace_id", mainTraceId);
            // Null when there is no span header; pack writes it as nil.
            traceMap.put("parent_id", (meta.containsKey(DATADOG_SPAN_HEADER) ? new BigInteger(meta.get(DATADOG_SPAN_HEADER)) : null));
            long mainSpanId = ++spanId;
            traceMap.put("span_id", mainSpanId);
            // The name is chosen in this order: the HTTP method plus the code when meta has
            // "http.method"; else the method name; else the request method joined straight to the
            // url with no space; else the url alone. "GET" with code "/cart" gives "GET /cart".
            traceMap.put("name", meta.containsKey("http.method") ? meta.get("http.method") + " " + t.getCode() : (t.hasMethodName() ? t.getMethodName() : (t.hasReqMethod() ? t.getReqMethod()+t.getUrl() : t.getUrl())));
            traceMap.put("meta", meta);


            // layer spans
            for (Layer l : t.getLayersList()) {
                // Layers and calls with zero time produce no spans.
                if (l.getTime() == 0) continue;

                // ext code holding the service name for this layer type
                String extCodeService =
                        "SQL".equals(l.getLayerName()) ? "jdbc.url" :
                        "JMS".equals(l.getLayerName()) ? "jms.destination" :
                        "JAX-WS".equals(l.getLayerName()) ? "jaxws.endpoint" : null;

                // top calls are grouped by code
                for (LayerDetail c : l.getCallsList()) {
                    if (c.getTime() == 0) continue;

                    Map<String, Object> spanMap = new HashMap<String, Object>();

                    // meta
                    Map<String, String> extMap = new HashMap<String, String>();
                    for (KeyValue extCode : c.getExtCodesList()) {
                        extMap.put(extCode.getKey(), extCode.getValue());
                    }

                    // The service is the layer name unless the layer is SQL, JMS or JAX-WS and the
                    // call carries the matching ext code, in which case that code's value is used.
                    String service = extCodeService == null ? l.getLayerName() : (extMap.containsKey(extCodeService) ? extMap.get(extCodeService) : l.getLayerName());
                    // A call stamped before its transaction started is moved to the transaction
                    // start.
                    long start = Math.max(c.getTimestamp(), t.getStartTime()) * 1000000L;
                    // A call's total time is split evenly over its count: time 30 with count 4
                    // gives 7,500,000 per span after scaling. With count 0 the loop below adds no
                    // span.
                    long meantime = (long) (1000000.0 * c.getTime() / c.getCount());

                    spanMap.put("service", service);
                    // Only the name is cut, to at most 100 characters; resource keeps the full
                    // code.
                    spanMap.put("name", c.getCode().length() < 100 ? c.getCode() : c.getCode().substring(0, 100)); // name truncated to 100 chars
                    spanMap.put("resource", c.getCode());
                    spanMap.put("trace_id", mainTraceId);
                    spanMap.put("duration", meantime);
                    spanMap.put("error", 0);
                    // Every call span is a child of the transaction span.
                    spanMap.put("parent_id", mainSpanId);

                    for (long i = 0; i < c.getCount(); i++) {
                        spanMap.put("span_id", ++spanId);
                        // Spans are laid end to end, and the first one starts at the call's start.
                        spanMap.put("start", start);
                        start += meantime;
                        // spanMap is reused for each repetition, so each span is stored as a copy.
                        // Without the copy, every entry would show the last span_id and start.
                        spans.add(new HashMap<String, Object>(spanMap));
                    }
                }
            }
            // The transaction span is added after its children, so it is last in each trace list.
            spans.add(traceMap);
            traces.add(spans);
        }

        if (packerFormat) {
            // MessagePack, the form the trace agent takes
            MessagePacker packer = MessagePack.newDefaultPacker(os);
            pack(packer, traces);
            // Pushes the packer's buffered bytes into os before os itself is flushed.
            packer.flush();
        } else {
            // Each trace becomes its own JSON string, and the list of strings is printed through
            // List.toString, inside brackets and separated by commas.
            List<String> jsonTraces = new ArrayList<String>();
            Gson gson = new Gson();
            for (List<Map<String, Object>> trace : traces) {
                jsonTraces.add(gson.toJson(trace));
            }
            // print as json
            os.println(jsonTraces);
        }

        os.flush();
        // Only a stream opened here is closed; System.out stays open.
        if (output != null) os.close();
    }

    /**
     * Writes values recursively: lists become arrays, and maps become maps with each key followed
     * by its value. BigInteger is tested before Number, so large trace ids keep full precision.
     * Any other non-null value is written through toString.
     */
    private static void pack(MessagePacker packer, Object value) throws IOException {
        if (value == null) {
            packer.packNil();
        } else if (value instanceof List) {
            packer.packArrayHeader(((List<?>) value).size());
            for (Object item : (List<?>) value) {
                pack(packer, item);
            }
        } else if (value instanceof Map) {
            packer.packMapHeader(((Map<?, ?>) value).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                pack(packer, entry.getKey());
                pack(packer, entry.getValue());
            }
        } else if (value instanceof BigInteger) {
            packer.packBigInteger((BigInteger) value);
        } else if (value instanceof Number) {
            // Other Numbers are written as long, so a fractional value would lose its fraction.
            packer.packLong(((Number) value).longValue());
        } else {
            packer.packString(value.toString());
        }
    }

    /**
     * Parses SystemRawData and prints it as is; unlike printAppRawdata, the stream is closed only
     * after printing.
     */
    public static void printSysRawdata(String file) throws IOException {
        InputStream is = new FileInputStream(file);
        SystemRawData rawdata = SystemRawData.parseFrom(is);

        System.out.println(rawdata.toString());

        is.close();
    }

}
