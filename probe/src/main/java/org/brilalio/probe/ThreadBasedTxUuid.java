/*
 * Keeps one transaction id per thread in an InheritableThreadLocal. It also keeps a concurrent map
 * from thread id to the running method and its id, so other threads can read it. On a thread,
 * startMethod must be followed by endMethod, and starting twice without ending fails the state
 * check. A thread created while its parent is active gets the parent's base id plus "#" and a
 * fresh random UUID. getThreadState drops map entries for threads that are gone or terminated.
 */
package org.brilalio.probe;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.brilalio.probe.util.Checker;

/**
 * Retrieves the transaction ID from the current thread / call stack
 * 
 */
public class ThreadBasedTxUuid implements TxUuid {

	/**
	 * Shared inactive state with a null id. startMethod tests it by identity to mean no id has
	 * been assigned yet.
	 */
	private static final State EMPTY_STATE = new State(null);
	
	/**
	 * Filled by startMethod and emptied by endMethod, or by getThreadState once the thread has
	 * ended.
	 */
	private final Map<Long, TxThread> threadStates = new ConcurrentHashMap<>();
	
	/**
	 * transaction state of the current thread, inherited by child threads
	 */
	private final InheritableThreadLocal<State> TID = new InheritableThreadLocal<State>() {
		@Override
		protected State initialValue() {
			// never null : an inactive empty state by default
			return EMPTY_STATE;
		}
		@Override
		protected State childValue(State parentId) {
			// A thread created while no method runs in its parent starts empty.
			if (!parentId.isActive()) {
				return EMPTY_STATE;
			}
			// append a new child id
			String id = parentId.id;
			// A parent id of "abc#123" becomes "abc#<new uuid>", so an id never carries more than
			// one suffix. A '#' at index 0 is not stripped.
			final int idx = id.indexOf('#');
			if (idx > 0) {
				// remove previous suffix
				id = id.substring(0, idx);
			}
			return new State(id + "#" + UUID.randomUUID().toString());
		}
	};

	@Override
	public void startMethod(final String method) {
		startMethod(method, UUID.randomUUID().toString());
	}

	@Override
	public void startMethod(final String method, final String incomingUuid) {
		Checker.checkArgument(null != method && method.length() > 0);
		Checker.checkArgument(null != incomingUuid && incomingUuid.length() > 0);
		State state = TID.get();
		Checker.checkState(!state.isActive(), "method already started in this thread");
		// Only an empty state takes incomingUuid. An inherited child state keeps its own id and
		// ignores the argument.
		if (EMPTY_STATE == state) {
			state = new State(incomingUuid);
			TID.set(state);
		}
		state.activate();
		final String effectiveUuid = state.id;
		// The entry keeps the id actually in use, which for a child thread may differ from
		// incomingUuid.
		threadStates.put(Thread.currentThread().getId(), new TxThread() {
			@Override
			public String getMethod() {
				return method;
			}
			@Override
			public String getUuid() {
				return effectiveUuid;
			}
		});
	}

	@Override
	public String get() {
		final State state = TID.get();
		// Returns null when no method is running on this thread.
		return state.isActive() ? state.id : null;
	}

	@Override
	public void endMethod() {
		State state = TID.get();
		Checker.checkState(state.isActive(), "method not started");
		// Resetting to EMPTY_STATE makes the next startMethod take a new id instead of reusing
		// this one.
		TID.set(EMPTY_STATE);
		// update other threads - do remove the entry to avoid memory leaks
		final long threadId = Thread.currentThread().getId();
		final TxThread removed = threadStates.remove(threadId);
		// Checks that the map entry belongs to the id that just ended.
		Checker.checkState(removed.getUuid().equals(state.id));
	}

	@Override
	public TxThread getThreadState(final long threadId) {
		final TxThread txt = threadStates.get(Long.valueOf(threadId));
		// we need to cleanup if required
		if (null == txt) {
			return null;
		}
		// Cleanup is the default: the entry is removed if there is no ThreadMXBean, if the thread
		// is unknown, or if it has terminated. Only a live thread keeps its entry.
		boolean doCleanup = true;
		final ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
		if (null != threadMXBean) {
			final ThreadInfo threadInfo = threadMXBean.getThreadInfo(threadId);
			if (null != threadInfo && Thread.State.TERMINATED != threadInfo.getThreadState()) {
				doCleanup = false;
			}
		}
		if (doCleanup) {
			threadStates.remove(Long.valueOf(threadId));
			return null;
		}
		return txt;
	}

	/**
	 * The id never changes, and active only goes from false to true. Ending a method replaces the
	 * State rather than deactivating it.
	 */
	private static class State {
		private final String id;
		private boolean active;

		State(final String id) {
			this.id = id;
		}

		void activate() {
			// A null id is rejected, so the shared EMPTY_STATE can never be activated.
			Checker.checkState(null != id && !active);
			active = true;
		}
		
		boolean isActive() {
			return active && null != id;
		}
	}
}
