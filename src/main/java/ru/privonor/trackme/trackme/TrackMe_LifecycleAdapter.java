/*
 * Routes process lifecycle events to TrackMe: ON_START calls onMoveToForeground, ON_STOP calls
 * onMoveToBackground, and other events do nothing. When a logger is supplied it must approve each
 * call; with no logger the call is made directly.
 */
package ru.privonor.trackme.trackme;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class TrackMe_LifecycleAdapter implements GeneratedAdapter {
    final TrackMe app;

    TrackMe_LifecycleAdapter(TrackMe app) {
        this.app = app;
    }


    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No handler exists for the any-event case, so those dispatches are ignored.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                app.onMoveToForeground();
            }
            // Returns so the ON_START path never reaches the ON_STOP check.
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                app.onMoveToBackground();
            }
        }
    }
}
