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
import org.brilalio.dependency.cnab.probe.RawDataProtocol;

@SuppressWarnings("all")
public class RawdataReader {
	private static final String DATADOG_TRACE_HEADER = "http.request.header.x-ddtrace-parent_trace_id";
	private static final String DATADOG_SPAN_HEADER = "http.request.header.x-ddtrace-parent_span_id";

	public static void main(String[] argv) throws IOException {
		// One argument prints application rawdata with dictionaries resolved; any extra argument
		// switches to the raw system dump.
		if (argv.length < 1) {
			System.out.println("use first argument to specify which rawdata file should be parsed and printed");
		} else if (argv.length>1) {
			printSysRawdata(argv[0]);
		} else {
			printAppRawdata(argv[0]);
		}
	}

	/**
	 * Replaces numeric ids with names from each embedded dictionary; ids missing from a dictionary
	 * keep their current fields.
	 */
	public static RawDataProtocol.RawData applyDictionary(RawDataProtocol.RawData source) {
		RawDataProtocol.RawData.Builder rawdata = source.toBuilder();
		if (rawdata.hasSegmentDictionary()) {
			Map<Integer, String> segmentDict = getMapByDict(rawdata.getSegmentDictionary());
			for (RawDataProtocol.Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
				String name = segmentDict.get(tr.getUrlID());
				if (name != null) {
					tr.setUrl(name);
				}
			}
		}
		if (rawdata.hasJmsDictionary()) {
			Map<Integer, String> jmsDict = getMapByDict(rawdata.getJmsDictionary());
			for (RawDataProtocol.Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
				for (RawDataProtocol.JMSMessage.Builder j : tr.getConsumedJMSBuilderList()) {
					String queue = jmsDict.get(j.getQueueId());
					if (queue != null) {
						j.setQueueName(queue);
					}
					String url = jmsDict.get(j.getUrlId());
					if (url != null) {
						j.setUrlName(url);
					}
				}
				for (RawDataProtocol.JMSMessage.Builder j : tr.getProducedJMSBuilderList()) {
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
		if (rawdata.hasQueryDictionary()) {
			Map<Integer, String> qryDict = getMapByDict(rawdata.getQueryDictionary());

			for (RawDataProtocol.Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
				for (RawDataProtocol.SqlRequest.Builder sql : tr.getSqlRequestsBuilderList()) {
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
		if (rawdata.hasUserAgent()) {
			Map<Integer, String> agentDict = getMapByDict(rawdata.getUserAgent());

			for (RawDataProtocol.Transaction.Builder tr : rawdata.getTransactionsBuilderList()) {
				String agent = agentDict.get(tr.getUseragentID());
				if (agent != null) {
					tr.setUserAgent(agent);
				}
			}
		}
		if (rawdata.hasMbeanDictionary()) {
			Map<Integer, String> mbeanDict = getMapByDict(rawdata.getMbeanDictionary());

			for (RawDataProtocol.MBean.Builder mb : rawdata.getMBeanBuilderList()) {
				for (RawDataProtocol.MBeanAttributeInfo.Builder mba : mb.getAttributeInfoBuilderList()) {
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
		if (rawdata.hasClassDictionary()) {
			Map<Integer, String> classDict = getMapByDict(rawdata.getClassDictionary());
			// The method dictionary is read only when a class dictionary is present.
			Map<Integer, String> methodDict = getMapByDict(rawdata.getMethodDictionary());

			for (RawDataProtocol.ThreadInfo.Builder info : rawdata.getThreadInfosBuilderList()) {
				for (RawDataProtocol.ThreadInfo.StackTraceElement.Builder ste : info.getFramesBuilderList()) {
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

	/**
	 * A duplicate id keeps the last entry's name.
	 */
	private static Map<Integer, String> getMapByDict(RawDataProtocol.Dictionary segmentDictionary) {
		Map<Integer, String> segmentDict = new HashMap<Integer, String>();
		for (RawDataProtocol.Dictionary.DictionaryEntry d : segmentDictionary.getDictionaryList()) {
			segmentDict.put(d.getId(), d.getName());
		}
		return segmentDict;
	}

	public static void printAppRawdata(String file) throws IOException {
		InputStream is = new FileInputStream(file);
		RawDataProtocol.RawData rawdata = RawDataProtocol.RawData.parseFrom(is);
		is.close();

		rawdata = applyDictionary(rawdata);
		System.out.println(rawdata.toString());
	}

	public static void convertToDatadogTraces(String file, boolean packerFormat, String output) throws IOException {
		PrintStream os = output == null ? System.out : new PrintStream(output);

		InputStream is = new FileInputStream(file);
		RawDataProtocol.RawData rawdata = RawDataProtocol.RawData.parseFrom(is);
		is.close();
		rawdata = applyDictionary(rawdata);


		List<List<Map<String, Object>>> traces = new ArrayList<List<Map<String, Object>>>();
		// Trace ids start at the current time in milliseconds and increment per transaction,
		// unique only within one run.
		long traceId = System.currentTimeMillis();
		long spanId = 0;

		for (RawDataProtocol.Transaction t : rawdata.getTransactionsList()) {
			List<Map<String, Object>> spans = new ArrayList<Map<String, Object>>();
			traceId += 1;

			Map<String, Object> traceMap = new HashMap<String, Object>();
			traceMap.put("service", rawdata.getHostname());
			traceMap.put("resource", t.getCode());
			// Times are in milliseconds and scaled to nanoseconds: 12 ms becomes 12000000.
			traceMap.put("start", t.getStartTime() * 1000000L);
			traceMap.put("duration", (t.getEndTime() - t.getStartTime()) * 1000000L);
			traceMap.put("error", 0);


			Map<String, String> meta = new HashMap<String, String>();
			for (RawDataProtocol.KeyValue extCode : t.getExtendedCodesList()) {
				meta.put(extCode.getKey(), extCode.getValue());
			}

			// An upstream trace id header takes precedence; BigInteger holds ids beyond the signed
			// long range.
			Number mainTraceId = meta.containsKey(DATADOG_TRACE_HEADER) ? new BigInteger(meta.get(DATADOG_TRACE_HEADER)) : Long.valueOf(traceId);
			traceMap.put("trace_id", mainTraceId);
			traceMap.put("parent_id", meta.containsKey(DATADOG_SPAN_HEADER) ? new BigInteger(meta.get(DATADOG_SPAN_HEADER)) : null);

			// The transaction span gets the next id before its children, which use it as
			// parent_id.
			long mainSpanId = ++spanId;
			traceMap.put("span_id", mainSpanId);
			traceMap.put("name", meta.containsKey("http.method") ? meta.get("http.method") + " " + t.getCode()
					: (t.hasMethodName() ? t.getMethodName() : t.hasReqMethod() ? t.getReqMethod() + t.getUrl() : t.getUrl()));
			traceMap.put("meta", meta);

			for (RawDataProtocol.Layer l : t.getLayersList()) {
				// Layers and calls with zero time produce no spans.
				if (l.getTime() == 0) {
					continue;
				}
				String extCodeService = "SQL".equals(l.getLayerName()) ? "jdbc.url" :
						"JMS".equals(l.getLayerName()) ? "jms.destination" :
								"JAX-WS".equals(l.getLayerName()) ? "jaxws.endpoint" : null;
				for (RawDataProtocol.LayerDetail c : l.getCallsList()) {
					if (c.getTime() == 0) {
						continue;
					}
					Map<String, Object> spanMap = new HashMap<String, Object>();
					Map<String, String> extMap = new HashMap<String, String>();
					for (RawDataProtocol.KeyValue extCode : c.getExtCodesList()) {
						extMap.put(extCode.getKey(), extCode.getValue());
					}

					String service = (extCodeService == null) ? l.getLayerName() :
							(extMap.containsKey(extCodeService) ? extMap.get(extCodeService) :
									l.getLayerName());
					// Child spans never start before their transaction.
					long start = Math.max(c.getTimestamp(), t.getStartTime()) * 1000000L;
					// Mean time per call in nanoseconds: time 10 ms over count 4 gives 2500000.
					long meantime = (long) (1000000.0 * c.getTime() / c.getCount());
					spanMap.put("service", service);
					spanMap.put("name", c.getCode().length() < 100 ? c.getCode() : c.getCode().substring(0, 100));
					spanMap.put("resource", c.getCode());
					spanMap.put("trace_id", mainTraceId);
					spanMap.put("duration", meantime);
					spanMap.put("error", 0);
					spanMap.put("parent_id", mainSpanId);
					// One span per call, laid back to back; start advances before use, so the
					// first begins one mean after start.
					for (long i = 0; i< c.getCount(); i++) {
						spanMap.put("span_id", ++spanId);
						spanMap.put("start", (start += meantime));
						// Copy the map because spanMap is reused and changed each iteration.
						spans.add(new HashMap(spanMap));
					}
				}
			}
			// The transaction span is appended after its children within each trace.
			spans.add(traceMap);
			traces.add(spans);
		}

		// packer format output is not written
		if (!packerFormat) {
			List<String> jsonTraces = new ArrayList<String>();
			Gson gson = new Gson();
			for (List<Map<String, Object>> trace : traces) {
				jsonTraces.add(gson.toJson(trace));
			}
			os.println(jsonTraces);
		}

		os.flush();
		// System.out is flushed but only a file stream is closed.
		if (output != null) {
			os.close();
		}
	}

	public static void printSysRawdata(String file) throws IOException {
		InputStream is = new FileInputStream(file);
		RawDataProtocol.RawData rawdata = RawDataProtocol.RawData.parseFrom(is);

		System.out.println(rawdata.toString());
		is.close();
	}

}
