/*
 * Tracks the device through five states and drives owner callbacks on each change. Each event
 * method checks the current state; when the event applies, it runs the old state's exit callback,
 * sets the new state, runs the transition's own callback, then the new state's enter callback.
 * Otherwise it does nothing. The test cycle goes NotConnected, ConnectedNotTesting,
 * ConnectedAndTesting, ConnectedRecovery and back to ConnectedNotTesting. Three sleep or loss
 * events send any other state to NotAdvertising.
 */
package com.sytabex.breeze.statemap;

import com.sytabex.breeze.MERDevice;

/**
 * The Breeze's state machine. A transition leaves the current state, changes
 * state, runs its action and enters the new state; an event the current state
 * does not define is ignored.
 */
public class MERDeviceContext {

    public enum MERDevice_fsm {
        NotAdvertising,
        NotConnected,
        ConnectedNotTesting,
        ConnectedAndTesting,
        ConnectedRecovery
    }

    /**
     * Receives every exit, transition and enter callback.
     */
    private final MERDevice owner;
    private MERDevice_fsm state;

    public MERDeviceContext(MERDevice owner) {
        this.owner = owner;
    }

    public MERDevice_fsm getState() {
        return state;
    }

    /**
     * Must run before any event, since state starts null and the events that only exclude
     * NotAdvertising would reach leave with no state. No exit callback fires here.
     */
    public void enterStartState() {
        state = MERDevice_fsm.NotAdvertising;
        enter();
    }

    public void wakeup() {
        // From any other state wakeup is ignored, so a second call after waking does nothing.
        if (state == MERDevice_fsm.NotAdvertising) {
            leave(MERDevice_fsm.NotConnected);
            owner.awakened();
            enter();
        }
    }

    public void connect() {
        if (state == MERDevice_fsm.NotConnected) {
            leave(MERDevice_fsm.ConnectedNotTesting);
            owner.connectionEstablished();
            enter();
        }
    }

    public void startTest() {
        if (state == MERDevice_fsm.ConnectedNotTesting) {
            leave(MERDevice_fsm.ConnectedAndTesting);
            owner.testStarted();
            enter();
        }
    }

    public void stopTest() {
        if (state == MERDevice_fsm.ConnectedAndTesting) {
            leave(MERDevice_fsm.ConnectedRecovery);
            owner.testStopped();
            enter();
        }
    }

    /**
     * Moves testing to recovery like stopTest, differing only in the owner callback.
     */
    public void noBLowTimeout() {
        if (state == MERDevice_fsm.ConnectedAndTesting) {
            leave(MERDevice_fsm.ConnectedRecovery);
            owner.noBlowTimedOut();
            enter();
        }
    }

    public void finishRecovery() {
        // Returns to ConnectedNotTesting, so another startTest can follow.
        if (state == MERDevice_fsm.ConnectedRecovery) {
            leave(MERDevice_fsm.ConnectedNotTesting);
            owner.recoveryFinished();
            enter();
        }
    }

    public void suspendConnection() {
        // This event and the two below accept every state but NotAdvertising, so even NotConnected
        // goes through exit and enter. A repeat call once asleep does nothing.
        if (state != MERDevice_fsm.NotAdvertising) {
            leave(MERDevice_fsm.NotAdvertising);
            owner.lostConnection();
            enter();
        }
    }

    public void fallAsleep() {
        if (state != MERDevice_fsm.NotAdvertising) {
            leave(MERDevice_fsm.NotAdvertising);
            owner.fellAsleep();
            enter();
        }
    }

    public void forceSleep() {
        if (state != MERDevice_fsm.NotAdvertising) {
            leave(MERDevice_fsm.NotAdvertising);
            owner.forcedToSleep();
            enter();
        }
    }

    /**
     * No state acts on a button press.
     */
    public void buttonPress() {
    }

    private void leave(MERDevice_fsm next) {
        switch (state) {
            // Runs before state changes, so getState still gives the old state inside the exit
            // callback.
            case NotAdvertising: owner.didExitNotAdvertisingState(); break;
            case NotConnected: owner.didExitNotConnectedState(); break;
            case ConnectedNotTesting: owner.didExitConnectedNotTestingState(); break;
            case ConnectedAndTesting: owner.didExitConnectedAndTestingState(); break;
            case ConnectedRecovery: owner.didExitConnectedRecoveryState(); break;
        }
        // Set before the transition callback, so that callback already sees the new state.
        state = next;
    }

    private void enter() {
        switch (state) {
            case NotAdvertising: owner.didEnterNotAdvertisingState(); break;
            case NotConnected: owner.didEnterNotConnectedState(); break;
            case ConnectedNotTesting: owner.didEnterConnectedNotTestingState(); break;
            case ConnectedAndTesting: owner.didEnterConnectedAndTestingState(); break;
            case ConnectedRecovery: owner.didEnterConnectedRecoveryState(); break;
        }
    }
}
