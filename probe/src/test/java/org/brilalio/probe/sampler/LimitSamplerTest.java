package org.brilalio.probe.sampler;

import static org.junit.Assert.assertEquals;

import org.brilalio.probe.CurrentTime;
import org.junit.Test;

/**
 * A sample that takes longer than its limit makes the sampler sample only one call in ten, until a
 * sample is fast again.
 */
public class LimitSamplerTest {

    private long now;
    private long sampleDuration;
    private int samples;

    private final LimitSampler sampler = new LimitSampler("test", new CurrentTime() {
        public long currentTimeMillis() {
            return now;
        }

        public long nanoTime() {
            // nanoTime follows the same counter, so either clock measures each sample's duration.
            return now * 1000000L;
        }
    }, true) {
        @Override
        public int getSampleInterval() {
            return 1000;
        }

        @Override
        protected int getMaxSampleTime() {
            // Samples longer than 10 ms make the sampler thin its calls.
            return 10;
        }

        @Override
        protected void sample() {
            samples++;
            now += sampleDuration;
        }
    };

    /**
     * samples restarts at zero on each run, but the sampler's call count carries on between runs.
     * The call numbers below count from the first run.
     */
    private int run(int calls) {
        samples = 0;
        for (int i = 0; i < calls; i++) {
            sampler.run();
        }
        return samples;
    }

    @Test
    public void slowSamplesAreThinnedUntilOneIsFast() {
        sampleDuration = 5;
        // 5 ms is under the 10 ms limit, so every call samples.
        assertEquals(3, run(3));
        sampleDuration = 50;
        // the slow 4th call sets the limit; of calls 5 to 20 only 10 and 20 sample
        assertEquals(3, run(17));
        sampleDuration = 1;
        // call 30 samples, fast: the limit is lifted for the calls after it
        assertEquals(1 + 3, run(13));
    }
}
