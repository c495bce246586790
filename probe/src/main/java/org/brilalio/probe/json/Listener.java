/*
 * Runs a TCP server on the loopback address that reads one JSON transaction per line, converts
 * each into the collector's protocol records and sends them, until a client sends the stop
 * message. start builds a collector and a batch orchestrator, then accepts connections on port
 * 5555. It serves each connection on its own daemon thread, and all threads share that collector
 * and the static Gson instance. stop is the client side of shutdown: the handler that gets its
 * message replies, sets the static end flag and closes the server socket, so the blocked accept
 * throws and start can stop the orchestrator.
 */
package org.brilalio.probe.json;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;

import org.brilalio.dependency.cgg.Gson;
import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.Configuration;
import org.brilalio.probe.collector.CollectorImpl;
import org.brilalio.probe.collector.NudgeConnector;
import org.brilalio.probe.collector.Orchestrator;
import org.brilalio.probe.jvm.JvmInfo;
import org.brilalio.probe.log.Logger;

public class Listener {

    private static final Logger log = Logger.getLogger(Configuration.DEFAULT_LOGGER_NAME);
    private static final int portNumber = 5555;

    private static Gson gson = new Gson();
    /**
     * Only a line exactly equal to this shuts the server down, with no surrounding spaces allowed,
     * and the handler answers with stopResponse.
     */
    private static final String stopMessage = "FINITO!";
    private static final String stopResponse = "!OK_ENDED";
    /**
     * Set by the handler that receives the stop message, but the accept loop checks it only after
     * accept returns, so closing the socket is what ends the wait.
     */
    private static boolean end = false;

    /**
     * Blocks the caller until the server socket closes or an IOException ends the loop, then stops
     * the orchestrator, which was started before binding.
     */
    public static void start(final Configuration config, final NudgeConnector connector) throws Exception {
        final CollectorImpl collector = new CollectorImpl(config, new JvmInfo(config), connector);
        // batch mode flushes on its interval and once more when stopped, as for the Apache log import
        final Orchestrator orchestrator = Orchestrator.batchMode(config, collector);
        orchestrator.start();
        try {
            // Backlog of 100 pending connections, bound to the loopback address that
            // getByName(null) returns, so only local clients can connect.
            final ServerSocket sock = new ServerSocket(portNumber, 100, InetAddress.getByName(null));
            while (!end) {
                // Once a handler closes the server socket, this throws SocketException, which the
                // catch below absorbs.
                final Socket clientSocket = sock.accept();
                // A client silent for 10 seconds gets the reply "Timed out", and its connection is
                // closed.
                clientSocket.setSoTimeout(10000);

                Thread t = new Thread(new Runnable() {

                    public void run() {
                        try {
                            PrintWriter out = new PrintWriter(clientSocket.getOutputStream(), true);
                            BufferedReader in = new BufferedReader(
                                    new InputStreamReader(
                                            clientSocket.getInputStream()));
                            String inputLine;
                            try {
                                // Each line must hold one complete JSON transaction, and the loop
                                // ends when the client closes its side.
                                while ((inputLine = in.readLine()) != null) {
                                    // The reply goes out before end is set and the socket is
                                    // closed, and the return still passes through the finally
                                    // block, which closes this client.
                                    if (stopMessage.equals(inputLine)) {
                                        out.println(stopResponse);
                                        out.flush();
                                        end = true;
                                        sock.close();
                                        return;
                                    }
                                    // A line that fails to parse ends this connection: later lines
                                    // from the client are not read, and the finally block closes
                                    // the socket.
                                    Transaction tr = parseTransactionFromJson(inputLine);
                                    if (tr == null)
                                        return;

                                    log.fine(tr.toString());

                                    RawDataProtocol.Transaction.Builder builder = RawDataProtocol.Transaction.newBuilder();
                                    builder.setUrl(tr.getUrl());
                                    // the collector takes no transaction without a code
                                    builder.setCode(tr.getUrl());
                                    builder.setStartTime(tr.getStart());
                                    builder.setEndTime(tr.getEnd());
                                    builder.setUuid(tr.getUuid());
                                    builder.setUserAgent(tr.getUseragent());
                                    builder.setUserIp(tr.getIp());
                                    builder.setRespStatusCode(tr.getResponsecode());
                                    // Codes below 400 count as OK: 302 gives OK, 404 and 500 give
                                    // KO, and a missing code, left at 0, gives OK.
                                    if (tr.getResponsecode() < 400)
                                        builder.setStatus(RawDataProtocol.Transaction.Status.OK);
                                    else
                                        builder.setStatus(RawDataProtocol.Transaction.Status.KO);

                                    // End-user timing goes to the collector on its own, ahead of
                                    // the transaction, and only when present and non-empty.
                                    if (tr.getEum() != null && !"".equals(tr.getEum())) {
                                        collector.sendEndUserTiming(tr.getEum());
                                    }

                                    // A transaction without a params object has no params.
                                    if (tr.getParams() != null) {
                                        for (Map.Entry<String, Object> e : tr.getParams().entrySet()) {
                                            RawDataProtocol.Param.Builder p = RawDataProtocol.Param.newBuilder();
                                            p.setKey(e.getKey());
                                            // Values become text through String.valueOf, so a null
                                            // value becomes the string "null".
                                            p.setValue(String.valueOf(e.getValue()));
                                            builder.addParams(p);
                                        }
                                    }
                                    if (tr.getSqlRequests() != null) {

                                        // Running totals for the summary fields. min starts at
                                        // Long.MAX_VALUE so the first elapsed time always replaces
                                        // it.
                                        long cum = 0;
                                        long max = 0;
                                        long min = Long.MAX_VALUE;

                                        for (SqlRequest sql : tr.getSqlRequests()) {
                                            // Elapsed time is end minus start, in whatever unit
                                            // the client sent, and an end before its start yields
                                            // a negative value.
                                            long elapse = sql.getEnd() - sql.getStart();
                                            cum += elapse;
                                            max = Math.max(max, elapse);
                                            min = Math.min(min, elapse);

                                            RawDataProtocol.SqlRequest.Builder s = RawDataProtocol.SqlRequest.newBuilder();
                                            // Each query is reported as a single JDBC call to a
                                            // fixed server name, because SqlRequest carries no
                                            // database details.
                                            s.setCount(1);
                                            s.setStartTime(sql.getStart());
                                            s.setEndTime(sql.getEnd());
                                            s.setRequestType(RawDataProtocol.SqlRequest.RequestType.JDBC);
                                            s.setServerUrl("Database");
                                            s.setSql(sql.getCode());
                                            builder.addSqlRequests(s);
                                        }

                                        // Integer average: elapsed times 10 and 15 give cum 25 and
                                        // an average of 12, and an empty list reports 0 instead of
                                        // dividing by zero.
                                        if (tr.getSqlRequests().size() > 0)
                                            builder.setDbQueryAvg(cum / tr.getSqlRequests().size());
                                        else
                                            builder.setDbQueryAvg(0);
                                        builder.setDbQueryCount(tr.getSqlRequests().size());
                                        builder.setDbQueryMax(max);
                                        // An empty list would leave min at Long.MAX_VALUE, so 0 is
                                        // reported instead.
                                        builder.setDbQueryMin(tr.getSqlRequests().size() > 0 ? min : 0L);

                                    }

                                    if (tr.getWsRequests() != null) {

                                        long cum = 0;
                                        long max = 0;
                                        long min = Long.MAX_VALUE;

                                        // Same summary as for SQL, with each call tagged REST, and
                                        // a present but empty list gives count 0 and all times 0.
                                        for (WSRequest ws : tr.getWsRequests()) {
                                            long elapse = ws.getEnd() - ws.getStart();
                                            cum += elapse;
                                            max = Math.max(max, elapse);
                                            min = Math.min(min, elapse);

                                            RawDataProtocol.WSRequest.Builder s = RawDataProtocol.WSRequest.newBuilder();
                                            s.setStartTime(ws.getStart());
                                            s.setEndTime(ws.getEnd());
                                            s.setUrl(ws.getUrl());
                                            s.setWsType(RawDataProtocol.WSRequest.WSType.REST);

                                            builder.addWsRequests(s);
                                        }

                                        if (tr.getWsRequests().size() > 0)
                                            builder.setWsAvg(cum / tr.getWsRequests().size());
                                        else
                                            builder.setWsAvg(0);
                                        builder.setWsCount(tr.getWsRequests().size());
                                        builder.setWsMax(max);
                                        builder.setWsMin(tr.getWsRequests().size() > 0 ? min : 0L);
                                    }

                                    // Any exception here is printed and the connection keeps
                                    // reading, but if it comes before the final send, this
                                    // transaction is not sent.
                                    try {
                                        if (tr.getBacktraces() != null) {

                                            for (Backtrace b : tr.getBacktraces()) {
                                                // Backtraces with an empty call list are skipped,
                                                // while one whose calls are absent throws here and
                                                // lands in the catch below.
                                                if (b.getCalls().size() > 0) {
                                                    RawDataProtocol.ThreadInfo.Builder tib = RawDataProtocol.ThreadInfo.newBuilder();
                                                    tib.setState(RawDataProtocol.ThreadInfo.State.RUNNABLE);
                                                    tib.setTimeStamp(b.getTimestamp());
                                                    tib.setUuid(builder.getUuid());
                                                    // Labelled by the first call: file "index" with
                                                    // function "main" gives "index.main".
                                                    tib.setUrl(b.getCalls().get(0).getFile() + "." + b.getCalls().get(0).getFunction());
                                                    for (Backtrace.Call c : b.getCalls()) {

                                                        RawDataProtocol.ThreadInfo.StackTraceElement.Builder steb =
                                                                RawDataProtocol.ThreadInfo.StackTraceElement.newBuilder();

                                                        steb.setClassName(c.getFile());
                                                        steb.setMethodName(c.getFunction());
                                                        steb.setLineNumber(c.getLine());

                                                        // Inserting at index 0 reverses the order, so calls
                                                        // A, B, C become frames C, B, A.
                                                        tib.addFrames(0, steb);


                                                    }

                                                    // Each stack sample is sent before the transaction
                                                    // it belongs to.
                                                    collector.send(tib);
                                                }
                                            }
                                        }

                                        collector.send(builder);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            } catch (SocketTimeoutException ste) {
                                out.println("Timed out");
                                out.flush();
                                System.err.println("Timed out socket");
                            } finally {
                                in.close();
                                out.close();
                                clientSocket.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    // Returns null instead of throwing when parsing fails, after printing the
                    // offending line and the error.
                    private Transaction parseTransactionFromJson(String inputLine) {
                        try {
                            return gson.fromJson(inputLine, Transaction.class);
                        } catch (Exception e) {
                            System.err.println("Failed to parse " + inputLine + "\nError : " + e.getMessage());
                        }
                        return null;
                    }
                });
                // Daemon threads do not keep the JVM alive after start returns.
                t.setDaemon(true);
                t.start();
            }

            sock.close();
        } catch (SocketException e) {
            // server socket closed by the stop message
        } catch (IOException e) {
            e.printStackTrace();
        }
        orchestrator.stop();
    }

    /**
     * Client side of shutdown: connects to the local listener, sends the stop message, then waits
     * without a timeout for one reply line.
     */
    public static void stop() {
        try {

            // With no listener on the port this throws an IOException, which is printed below.
            Socket sock = new Socket(InetAddress.getByName(null), portNumber);
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(sock.getInputStream()));
            PrintWriter out = new PrintWriter(sock.getOutputStream());

            out.println(stopMessage);
            out.flush();

            // Any other reply, including end of stream, counts as failure.
            if (stopResponse.equals(in.readLine())) {
                log.severe("Service ended successfully");
            } else {
                System.err.println("Failed to stop service");
            }
            out.close();
            in.close();
            sock.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
