/*
 * Stand-in for the Facebook SDK 3 SessionState (a sign-in service that can't be had here).
 */
package com.facebook;

public enum SessionState {
	CREATED, OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED;
	}
}
