/*
 * Records a Throwable as the error of a protocol transaction and marks that transaction KO. A
 * transaction keeps only its first error.
 */
package org.brilalio.probe.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;

/**
 * Utility class for manipulating raw data
 */
public class RawdataUtil {

    private RawdataUtil() {
    }

    /**
     * Build an error from the exception, unless the transaction already has one
     *
     * @param throwable the exception to log
     * @param  transaction the transaction to whom add the error
     */
    public static void writeException(Throwable throwable, RawDataProtocol.Transaction.Builder transaction) {
        // Only the first error is kept. Once the transaction holds one, later calls return without
        // changing the error list or the status.
        if (transaction.getErrorsCount() != 0) {
            return;
        }
        RawDataProtocol.Error.Builder error = RawDataProtocol.Error.newBuilder();
        String name = throwable.getClass().getSimpleName();
        error.setCode(name);

        String msg = throwable.getMessage();
        error.setMessage(msg != null ? msg : "");

        // The compact trace keeps at most 26 frames, because i runs 0 to 25 before the break.
        // Frames are joined by '#' and each is written as class.method (line). For example, two
        // frames give "a.B.m (10)#a.C.n (20)".
        StringBuffer buf = new StringBuffer(500);
        int i = 0;
        for (StackTraceElement ste : throwable.getStackTrace()) {
            if (i > 25) {
                break;
            }
            if (i > 0) {
                buf.append("#");
            }
            buf.append(ste.getClassName());
            buf.append(".");
            buf.append(ste.getMethodName());
            buf.append(" (");
            buf.append(ste.getLineNumber());
            buf.append(")");
            i++;
        }
        error.setStacktrace(buf.toString());


        // The full JVM trace from printStackTrace is stored as well, with no frame limit, next to
        // the capped one.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        throwable.printStackTrace(pw);
        error.setJvmStacktrace(sw.toString());
        error.setStartTime(System.currentTimeMillis());
        transaction.addErrors(error);
        transaction.setStatus(RawDataProtocol.Transaction.Status.KO);
    }
}
