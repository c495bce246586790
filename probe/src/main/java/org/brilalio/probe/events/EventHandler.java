package org.brilalio.probe.events;

/**
 * Interface for handler <br/>
 * 
 * Extension point for custom logging <br/>
 * onEntering and onExiting are called when entering and exiting an instrumented method <br/>
 */
public interface EventHandler {

	/**
	 * Called once on entry and once on exit of each instrumented method.
	 */
	void onEntering(final EventContext context);

	void onExiting(final EventContext context);
	
}
