/*
 * A Quartz job that prints the name of its job key and counts down a shared latch, so the
 * scheduling code can wait for two runs.
 */
package host.services;

import java.util.concurrent.CountDownLatch;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/** A Quartz job. */
public class ReportJob implements Job {

    /**
     * Static because Quartz makes a new job instance for each run; it starts at 2 for the two jobs
     * scheduled.
     */
    static final CountDownLatch DONE = new CountDownLatch(2);

    public void execute(JobExecutionContext context) {
        System.out.println("report " + context.getJobDetail().getKey().getName());
        DONE.countDown();
    }
}
