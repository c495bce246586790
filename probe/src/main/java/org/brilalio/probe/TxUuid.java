package org.brilalio.probe;

/**
 * Per-thread transaction identifier, bracketed by startMethod and endMethod on the same thread.
 */
public interface TxUuid {

	/**
	 * getter
	 * 
	 * @return the current value of the UUID
	 */
	String get();

	/**
	 * starts a UUID for a caller method
	 * 
	 * @param method
	 *            the calling method
	 */
	void startMethod(String method);

	/**
	 * starts a UUID for a caller method, using the provided value as initial value
	 * 
	 * @param method
	 *            the calling method
	 * @param uuid
	 *            the initial UUID value
	 */
	void startMethod(String method, String uuid);

	/**
	 * unregisters current ID
	 */
	void endMethod();

	/**
	 * retrieves information on another thread
	 * 
	 * @param threadId
	 *            the thread ID to lookup
	 * @return <code>null</code> if there is no information on this thread, the details otherwise
	 */
	TxThread getThreadState(final long threadId);

	/**
	 * what a thread is running : the method and its transaction UUID
	 */
	interface TxThread {

		String getMethod();

		String getUuid();
	}
}
