/*
 * Receives connectivity broadcasts, keeps the last known connected state, and passes it to every
 * registered listener after each broadcast and to a listener as soon as it is added.
 */
package ru.privonor.trackme.trackme;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnected();
        void onDisconnected();
    }

    protected Set<ConnectivityListener> listeners = new HashSet<>();

    /**
     * Stays null until a broadcast settles the state, and while it is null no listener is called.
     */
    protected Boolean connected = null;

    private void notifyListeners() {
        for (ConnectivityListener listener: listeners) {
            notifyListener(listener);
        }
    }

    private void notifyListener(ConnectivityListener listener) {
        if (connected != null && listener != null) {
            if (connected) listener.onConnected();
            else listener.onDisconnected();
        }
    }

    public void addListener(ConnectivityListener listener) {
        listeners.add(listener);
        // A newly added listener gets the current state at once instead of waiting for the next
        // broadcast.
        notifyListener(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without extras are ignored and leave the state unchanged.
        if(null == intent || null == intent.getExtras())
            return;

        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            connected = true;
        } else if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE)) {
            connected = false;
        }

        notifyListeners();
    }
}
