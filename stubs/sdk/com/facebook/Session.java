/*
 * Stand-in for the Facebook SDK 3 Session (a sign-in service that can't be had here). It holds the
 * one active session and its state, and tells its callbacks when that state changes. No network.
 */
package com.facebook;

import java.util.ArrayList;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	public void addCallback(StatusCallback callback) {
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	/** What a completed Facebook login does: the session opens and its callbacks are told. */
	public void open() {
		setState(SessionState.OPENED);
	}

	public void close() {
		setState(SessionState.CLOSED);
	}

	private void setState(SessionState newState) {
		state = newState;
		for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
			callback.call(this, state, null);
		}
	}
}
