/*
 * Models one frame in a chain of instrumented calls, where each frame links to its caller through
 * previous, or null for the outermost frame. A new frame takes its State from its caller's, which
 * marks its position relative to the transaction definer and the output frame. makeDefineTx,
 * makeDefineOutput and makeNotOutput rewrite the states of ancestor frames so that the chain keeps
 * the right definer and output. Tokens and the transaction definer are found by walking previous
 * links. Span state may be set only on a transaction definer.
 */
package org.brilalio.probe.events;

import org.brilalio.probe.util.Checker;

public class InstrumentationPoint {

	/**
	 * States along a chain run from the outside in: frames before the transaction, the definer,
	 * frames within it, the output frame, and frames beyond the output.
	 */
	public static enum State {
		BEFORE_TX, DEFINE_TX, WITHIN_TX, DEFINE_OUTPUT, BEYOND_OUTPUT;

		public boolean inTx() {
			return this == DEFINE_TX || this == WITHIN_TX || this == DEFINE_OUTPUT;
		}

		public boolean outputOrBeyond() {
			return this == DEFINE_OUTPUT || this == BEYOND_OUTPUT;
		}

		public boolean belowTx() {
			return this == WITHIN_TX || this == DEFINE_OUTPUT || this == BEYOND_OUTPUT;
		}
	}

	private static enum SpanState {
		START_OR_CONTINUE, END
	}

	/**
	 * Marks a frame that has no generated token; makeNotOutput also resets frames to it.
	 */
	private static final int INVALID_OUTPUT_CORRELATION_ID = -1; 
	
	private final XApp xApps;

	private final String method;

	private final String type;

	private final InstrumentationPoint previous;

	private final long startTime;

	private State state;

	private SpanState spanState;

	/**
	 * Zero means not yet set; setEndTime accepts only one value while it is zero.
	 */
	private long endTime;

	private String alias;

	private int correlationId = INVALID_OUTPUT_CORRELATION_ID;

	private String downstreamToken;

	private String upstreamToken;

	private EventHandler handler;

	public InstrumentationPoint(XApp xApps, InstrumentationPoint previous, 
			String method, String type, long startTime) {

		Checker.checkArgument(null != xApps);
		this.xApps = xApps;

		Checker.checkArgument(null != method && method.length() > 0);
		this.method = method;

		Checker.checkArgument(null != type && type.length() > 0);
		this.type = type;

		Checker.checkArgument(0L <= startTime);
		this.previous = previous;
		this.startTime = startTime;

		// Example: a root frame is DEFINE_TX, its child is WITHIN_TX, and a child of a
		// DEFINE_OUTPUT frame is BEYOND_OUTPUT. A child of a BEFORE_TX frame becomes the definer.
		if (null != previous) {
			switch (previous.state) {
			case BEFORE_TX:
				this.state = State.DEFINE_TX;
				break;
			case DEFINE_TX:
			case WITHIN_TX:
				this.state = State.WITHIN_TX;
				break;
			case DEFINE_OUTPUT:
			case BEYOND_OUTPUT:
				this.state = State.BEYOND_OUTPUT;
				break;
			default:
				throw new IllegalStateException("unknown state : " + previous.state);
			}
			// The caller's token is copied once at construction, so later changes to the caller
			// are not seen here.
			this.upstreamToken = previous.upstreamToken;
		} else {
			this.state = State.DEFINE_TX;
		}
	}

	public String getMethod() {
		return method;
	}

	public String getType() {
		return type;
	}

	public InstrumentationPoint getPrevious() {
		return previous;
	}

	public boolean isDefineTx() {
		return state == State.DEFINE_TX;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	public void setEndTime(long endTime) {
		Checker.checkArgument(this.startTime <= endTime);
		Checker.checkState(0 == this.endTime);
		this.endTime = endTime;
	}

	public long getTotalTime() {
		// Requires the end time to be set at or after the start. For example, start 100 and end
		// 250 give 150.
		Checker.checkState(this.endTime >= this.startTime);
		return endTime - startTime;
	}

	public int getDepth() {
		// Counts this frame and every ancestor, so a root has depth 1 and a root with two nested
		// frames gives 3.
		int i = 1;
		for (InstrumentationPoint ip = previous; null != ip; ip = ip.previous) {
			i++;
		}
		return i;
	}

	public void setAlias(String alias) {
		Checker.checkState(null == this.alias);
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public String toString() {
		String previousString = ((null != previous) ? " <- " + previous.toString() : "");
		return "{" + "type='" + type + '\'' + ", method='" + method + '\'' + '}' + previousString;
	}

	/**
	 * Marks this step as the transaction definer; the enclosing steps which
	 * were in the transaction are moved before the transaction.
	 */
	public void makeDefineTx() {
		// Example: for A(DEFINE_TX) <- B(WITHIN_TX) <- C, calling C.makeDefineTx sets B and A to
		// BEFORE_TX and C to DEFINE_TX. The walk stops at the first ancestor that is outside the
		// transaction.
		Checker.checkState(isInTx(), "can not take tx ownership when outside tx");
		if (state == State.DEFINE_TX) {
			return;
		}

		for (InstrumentationPoint ip = previous; null != ip && ip.isInTx(); ip = ip.previous) {
			ip.state = State.BEFORE_TX;
		}
		state = State.DEFINE_TX;
	}

	public void makeNotDefineTx() {
		// Changes only this frame; its descendants keep their existing states.
		Checker.checkState(state == State.DEFINE_TX, "moving before tx only allowed when defining transaction");
		state = State.BEFORE_TX;
	}

	public boolean isInTx() {
		return state.inTx();
	}

	/**
	 * Marks this step as an output.
	 * @param generateXAppsToken true if an XApps token should be generated
	 */
	public void makeDefineOutput(boolean generateXAppsToken) {
		// The correlation id and downstream token are filled only when a token is requested;
		// otherwise the correlation id stays at -1.
		if (generateXAppsToken){
			XAppToken token = xApps.createToken();
			this.correlationId = token.getCorrelationId();
			this.downstreamToken = token.value();
		}
		doMakeDefineOutput();
	}

	public String getDownstreamToken() {

		// Returns the token of the nearest DEFINE_OUTPUT frame at or above this one. Frames above
		// the output have none.
		if (state == State.BEYOND_OUTPUT || state == State.DEFINE_OUTPUT) {
			InstrumentationPoint ip = this;
			while (null != ip && ip.state != State.DEFINE_OUTPUT) {
				ip = ip.previous;
			}
			return (null != ip) ? ip.downstreamToken : null;
		} else {
			return null;
		}
	}

	public void makeDefineOutput() {
		makeDefineOutput(false);
	}

	private boolean defineOrBeyondOuput() {
		return state == State.DEFINE_OUTPUT || state == State.BEYOND_OUTPUT;
	}

	public void makeNotOutput() {
		Checker.checkState(defineOrBeyondOuput());
		// Walks up from this frame, turning each output or beyond-output frame back into WITHIN_TX
		// and clearing its token. It stops at the first frame outside that range.
		for (InstrumentationPoint ip = this; null != ip && ip.defineOrBeyondOuput(); ip = ip.previous) {
			ip.state = State.WITHIN_TX;
			ip.correlationId = INVALID_OUTPUT_CORRELATION_ID;
			ip.downstreamToken = null;
		}
	}

	private void doMakeDefineOutput() {
		// An output must lie strictly inside a transaction, below its definer.
		Checker.checkState(state.belowTx(), "output must be within transaction or beyond output");
		Checker.checkState(state != State.DEFINE_TX, "output must be beyond transaction bound");
		// Keeps at most one output per chain. For A(DEFINE_TX) <- B(DEFINE_OUTPUT) <-
		// C(BEYOND_OUTPUT), calling C.makeDefineOutput resets B to WITHIN_TX, stops at A, and then
		// marks C as DEFINE_OUTPUT.
		if (null != previous && previous.state.outputOrBeyond()) {
			previous.makeNotOutput();
		}
		state = State.DEFINE_OUTPUT;
	}

	public boolean isDefineOutput() {
		return state == State.DEFINE_OUTPUT;
	}

	public int getCorrelationId() {
		return correlationId;
	}

	public boolean isBeyondOutput() {
		return state == State.BEYOND_OUTPUT;
	}

	public State getState() {
		return state;
	}

	/**
	 * set the upstream token for the enclosing tx
	 * 
	 * @param token the upstream token, ignored when null
	 */
	public void setUpstreamToken(String token) {
		if (null != token) {
			this.upstreamToken = token;
		}
	}

	/**
	 * @return the upstream token of the tx definer, or null if there is none
	 */
	public String getUpstreamToken() {

		InstrumentationPoint ip = this;
		// Reads the token from the nearest DEFINE_TX frame, which may be this one.
		while (null != ip && ip.state != State.DEFINE_TX) {
			ip = ip.previous;
		}

		return (null == ip) ? null : ip.upstreamToken;
	}

	/**
	 * @return the tx definer or null if not in tx
	 */
	public InstrumentationPoint getTxDefiner() {

		InstrumentationPoint ip = this;
		// Frames before the transaction or beyond the output have no definer.
		if (!isInTx())
			return null;

		while (null != ip && !ip.isDefineTx()) {
			ip = ip.previous;
		}

		return ip;
	}

	public boolean isTxSpanStartOrContinue() {
		return this.spanState == SpanState.START_OR_CONTINUE;
	}

	public boolean isTxSpanEnd() {
		return this.spanState == SpanState.END;
	}

	public void makeTxSpanStartOrContinue() {
		setSpanState(SpanState.START_OR_CONTINUE);
	}

	public void makeTxSpanEnd() {
		setSpanState(SpanState.END);
	}

	private void setSpanState(SpanState spanState) {
		// only a tx definer can have a span
		Checker.checkState(null != spanState);
		// Span markers are accepted only while this frame is the transaction definer.
		Checker.checkState(State.DEFINE_TX == this.state);
		this.spanState = spanState;
	}

	/**
	 * Package-private handler slot that is stored on the frame and not interpreted by it.
	 */
	EventHandler getHandler() {
		return handler;
	}

    void setHandler(EventHandler handler) {
        this.handler = handler;
    }
}
