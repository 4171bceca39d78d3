/*
 * Keeps the current activity lifecycle state and the two before it, all starting as E_AS_NONE and
 * shifting back one slot on each SetCurrentState.
 */
package org.libsdl.app;

class ActivityFiniteStateMachine {

	private EActivityState mCurrentState;
	private EActivityState m1stRecentState;
	private EActivityState m2ndRecentState;

	ActivityFiniteStateMachine() {
		mCurrentState   = EActivityState.E_AS_NONE;
		m1stRecentState = EActivityState.E_AS_NONE;
		m2ndRecentState = EActivityState.E_AS_NONE;
	}

	public EActivityState GetCurrentState() {
		return mCurrentState;
	}

	public EActivityState Get1stRecentState() {
		return m1stRecentState;
	}

	public EActivityState Get2ndRecentState() {
		return m2ndRecentState;
	}

	/**
	 * The oldest slot is filled first, so each value moves back one place before the new state is
	 * stored.
	 */
	public void SetCurrentState(EActivityState current) {
		m2ndRecentState = m1stRecentState;
		m1stRecentState = mCurrentState;
		mCurrentState   = current;
	}

}
