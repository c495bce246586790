/*
 * Trims a batch of transaction builders before a collector flush by a percentage rate. It checks
 * the rate, copies the batch, and then either orders the copy longest first or shuffles it. It
 * keeps the leading share of the copy and logs the rate together with the counts from before the
 * trim. The rum, threads, mbeans, events and system counts are only logged and never used to
 * filter.
 */
package org.brilalio.probe.collector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.brilalio.dependency.cnab.probe.RawDataProtocol;
import org.brilalio.probe.log.Logger;

public class TransactionFilter {

    public enum ReducingType {
        DURATION, RANDOM, NONE;
    }

    /**
     * Returns a view over the leading part of the reordered copy, so the caller's collection is
     * never reordered or shortened. NONE hands back the caller's own collection and skips the log.
     * A null reducingType fails at the switch with a NullPointerException.
     */
    public static Collection<RawDataProtocol.Transaction.Builder> filterTransactions(
        Collection<RawDataProtocol.Transaction.Builder> transactions,
        int flushFilteringRate,
        ReducingType reducingType,
        int rumToFlushSize,
        int threadsToFlushSize,
        int mbeansToFlushSize,
        int eventsToFlushSize,
        int sysMetricsToFlushSize,
        Logger log) {

        validateFlushPercentage(flushFilteringRate, log);
        // Copying means sorting or shuffling never touches the input, which need not be a List and
        // may be unmodifiable.
        List<RawDataProtocol.Transaction.Builder> transactionList = new ArrayList<>(transactions);

        switch (reducingType) {
            case DURATION:
                sortByDuration(transactionList);
                break;
            case RANDOM:
                Collections.shuffle(transactionList);
                break;
            case NONE:
                return transactions;
            default:
                break;
        }

        // RANDOM shuffles the copied list, so the tail it drops is a random one.
        int cutoffIndex = calculateCutoffIndex(transactionList.size(), flushFilteringRate);

        // subList is backed by transactionList, and a cutoff of 0 gives an empty result.
        Collection<RawDataProtocol.Transaction.Builder> filteredTransactions =
            transactionList.subList(0, cutoffIndex);

        // The tx count logged is the size before trimming, not the number kept.
        logTransactionReduction(
            log,
            transactions.size(),
            rumToFlushSize,
            threadsToFlushSize,
            mbeansToFlushSize,
            eventsToFlushSize,
            sysMetricsToFlushSize,
            reducingType,
            flushFilteringRate
        );

        return filteredTransactions;
    }

    private static void sortByDuration(List<RawDataProtocol.Transaction.Builder> transactions) {
        if (transactions.isEmpty()) {
            return;
        }
        // Collections.sort is stable, so transactions of equal duration keep their incoming order.
        Collections.sort(transactions, new Comparator<RawDataProtocol.Transaction.Builder>() {
            @Override
            public int compare(RawDataProtocol.Transaction.Builder t1, RawDataProtocol.Transaction.Builder t2) {
                long duration1 = t1.getEndTime() - t1.getStartTime();
                long duration2 = t2.getEndTime() - t2.getStartTime();
                // The arguments are reversed so the longest duration sorts first and the cutoff
                // drops the shortest ones.
                return Long.compare(duration2, duration1);
            }
        });
    }

    /**
     * Keeps floor(totalSize * (100 - rate) / 100). For example, 7 transactions at rate 30 give
     * about 4.9, which is cast to 4, so 3 are dropped. A batch of 1 at rate 1 keeps none, and rate
     * 0 keeps all.
     */
    private static int calculateCutoffIndex(int totalSize, int flushPercentage) {
        return (int) (totalSize * ((100 - flushPercentage) / 100.0));
    }

    /**
     * Picks the message format by reducingType, and only DURATION and RANDOM include the rate.
     */
    private static void logTransactionReduction(
        Logger log,
        int txCount,
        int rumCount,
        int threadsCount,
        int mbeansCount,
        int eventsCount,
        int sysMetricsCount,
        ReducingType reducingType,
        int flushFilteringRate) {

        switch (reducingType) {
            case DURATION:
                log.info("collector flush Duration reduced by %d%% - tx: %d, rum: %d, threads: %d, mbeans: %d, events: %d, system: %d",
                    flushFilteringRate, txCount, rumCount, threadsCount, mbeansCount, eventsCount, sysMetricsCount);
                break;
            case RANDOM:
                log.info("collector flush randomly reduced by %d%% - tx: %d, rum: %d, threads: %d, mbeans: %d, events: %d, system: %d",
                    flushFilteringRate, txCount, rumCount, threadsCount, mbeansCount, eventsCount, sysMetricsCount);
                break;
            case NONE:
                log.info("collector flush - tx: %d, rum: %d, threads: %d, mbeans: %d, events: %d, system: %d",
                    txCount, rumCount, threadsCount, mbeansCount, eventsCount, sysMetricsCount);
                break;
            default:
                log.info("collector flush - tx: %d, rum: %d, threads: %d, mbeans: %d, events: %d, system: %d",
                    txCount, rumCount, threadsCount, mbeansCount, eventsCount, sysMetricsCount);
                break;
        }
    }

    private static void validateFlushPercentage(int flushPercentage, Logger log) {
        // The accepted range is 0 to 99. A negative rate would put the cutoff past the list size
        // and make subList throw, and 100 would keep nothing.
        if (flushPercentage < 0 || flushPercentage >= 100) {
            log.severe("flush_filtering_rate must be between 0 and 100, using default value of 0. Found: %d", flushPercentage);
            throw new IllegalArgumentException("flush_filtering_rate must be between 0 and 100");
        }
    }
}
