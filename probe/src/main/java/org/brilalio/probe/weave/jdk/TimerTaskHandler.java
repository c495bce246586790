/*
 * Handler for TimerTask events that keeps BaseEventHandler's behaviour unchanged.
 */
package org.brilalio.probe.weave.jdk;

import org.brilalio.probe.events.BaseEventHandler;

public class TimerTaskHandler extends BaseEventHandler {
}
