/*
 * Checks two app-wide pieces: ConnectivityReceiver turning connectivity broadcasts into listener
 * calls, and Glide handing out the app's own request manager and builder types. The receiver is
 * driven by hand. Before each onReceive call, the shadow ConnectivityManager's active network is
 * set to match the broadcast, so the receiver sees a consistent state.
 */
package ru.privonor.trackme.trackme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.Glide;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BaseLayerTest {

    @Test
    public void connectivityReceiverTellsListenersOnceTheStateIsKnown() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        List<String> heard = new ArrayList<>();
        ConnectivityReceiver receiver = new ConnectivityReceiver();
        receiver.addListener(new ConnectivityReceiver.ConnectivityListener() {
            @Override public void onConnected() { heard.add("connected"); }
            @Override public void onDisconnected() { heard.add("disconnected"); }
        });
        // Adding a listener alone triggers no call; listeners hear only once a broadcast has
        // arrived.
        assertTrue(heard.isEmpty());

        Intent broadcast = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A null active network together with EXTRA_NO_CONNECTIVITY describes the disconnected
        // state.
        shadowOf(cm).setActiveNetworkInfo(null);
        broadcast.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
        receiver.onReceive(context, broadcast);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The second broadcast has no no-connectivity extra and a connected Wi-Fi network, so the
        // listeners must hear disconnected first and then connected.
        receiver.onReceive(context, new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkType", 1));
        assertEquals(List.of("disconnected", "connected"), heard);
    }

    @Test
    public void glideHandsOutTheAppsRequestManagerAndBuilder() {
        Object manager = Glide.with(RuntimeEnvironment.getApplication());
        // The instanceof checks show that Glide.with returns the app's own manager type, so the
        // casts that follow hold.
        assertTrue(manager instanceof AppRequestManager);
        assertTrue(((AppRequestManager) manager).load("file:///nothing.jpg") instanceof AppRequestBuilder);
        // An auto-cloning builder loads into a copy: that copy, with the model, comes back.
        AppRequestBuilder<Drawable> autoCloned = (AppRequestBuilder<Drawable>) ((AppRequestManager) manager).asDrawable().autoClone();
        // Requests are compared by equality, not identity. The auto-cloned builder's load must
        // equal one built fresh from the manager, for both the String and the Object overloads.
        assertEquals(((AppRequestManager) manager).asDrawable().load("file:///a.jpg"), autoCloned.load("file:///a.jpg"));
        assertEquals(((AppRequestManager) manager).asDrawable().load((Object) "file:///b.jpg"), autoCloned.load((Object) "file:///b.jpg"));
    }
}
