/*
 * A static, app-wide list of DeviceItem pairs, each an id and a display name fixed at
 * construction.
 */
package ru.privonor.trackme.trackme;

import java.util.ArrayList;
import java.util.List;

/**
 * The devices of the account, as the server lists them: id (the device's install id or name) and
 * the description shown to the user.
 */
public class DeviceRequest {

    /**
     * The list the device list starts with, before the server answers.
     */
    public static final List<DeviceItem> items = new ArrayList<>();

    public static class DeviceItem {
        public final String id;
        public final String name;

        public DeviceItem(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
