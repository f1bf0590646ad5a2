package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (push delivery needs Google Play services,
 * which this host lacks): a message as the host delivers it, a Bundle of the message's fields.
 * "from" is the sender; keys starting with "google." or "gcm.", and "from", "message_type" and
 * "collapse_key", are fields of the message; every other string is the data payload.
 * Build one with {@code new RemoteMessage.Builder(to).addData(key, value).build()}, or from the
 * Bundle the host would deliver.
 */
public final class RemoteMessage {
    /**
     * Only the sender and data payload can be read here; Firebase's RemoteMessage also gives the
     * message id, notification and priority.
     */
    private final Bundle bundle;
    private Map<String, String> data;

    public RemoteMessage(Bundle bundle) {
        this.bundle = new Bundle(bundle);
    }

    /** The sender, or null if the message has none (as for one made with Builder). */
    public String getFrom() {
        return bundle.getString("from");
    }

    /** The data payload. */
    public Map<String, String> getData() {
        if (data == null) {
            data = new HashMap<>();
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (value instanceof String && !key.startsWith("google.") && !key.startsWith("gcm.")
                        && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
                    data.put(key, (String) value);
                }
            }
        }
        return data;
    }

    /** Composes a message to send to the given recipient. */
    public static class Builder {
        private final String to;
        private final Map<String, String> data = new LinkedHashMap<>();

        public Builder(String to) {
            if (to == null || to.isEmpty()) {
                throw new IllegalArgumentException("Invalid to: " + to);
            }
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        /** Replaces the data payload. */
        public Builder setData(Map<String, String> data) {
            this.data.clear();
            this.data.putAll(data);
            return this;
        }

        public RemoteMessage build() {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            bundle.putString("google.to", to);
            return new RemoteMessage(bundle);
        }
    }
}
