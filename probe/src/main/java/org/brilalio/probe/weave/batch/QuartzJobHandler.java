/*
 * Event handler for Quartz job runs. Its exit-as-transaction step only delegates to
 * BaseEventHandler's implementation.
 */
package org.brilalio.probe.weave.batch;

import org.brilalio.probe.events.BaseEventHandler;
import org.brilalio.probe.events.EventContext;

/**
 * Nudge handler for Quartz jobs.
 * 
 */
public class QuartzJobHandler extends BaseEventHandler {

  @Override
  protected void exitAsTransaction(EventContext context) {
    super.exitAsTransaction(context);
  }

}
