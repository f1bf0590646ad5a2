package example.server;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The endpoints of the app's API under /track/api.php/api/ and the state they keep, in memory.
 * Users are known once a Registration point came for them; tracks are the sessions points were
 * stored under. A request names its user by "username" (the account's e-mail); an unknown user,
 * device or track answers 404, an act on someone else's track 403, missing or bad params 400.
 * Every answer is computed from what was stored. One call at a time: the methods lock.
 */
final class Api implements ServerState {

    private static final String DATE = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";
    private static final String[] NUMBERS =
            {"latitude", "longitude", "speed", "distance", "accuracy", "extrainfo", "direction"};

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Track> tracks = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> lastRequests = new LinkedHashMap<>();

    /** A refused request: its HTTP status and a short reason. */
    static final class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private static final class User {
        final int id;
        final String name;
        final Map<String, Device> devices = new LinkedHashMap<>();

        User(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static final class Device {
        String descr;
        String pushToken;

        Device(String descr) {
            this.descr = descr;
        }
    }

    /** A share's setting; the stand-in sends no push messages, so allow_notify_owner is not kept. */
    private static final class Share {
        final int letComment;

        Share(int letComment) {
            this.letComment = letComment;
        }
    }

    private static final class Track {
        final String id;
        final User owner;
        String descr = "";
        final List<Map<String, String>> points = new ArrayList<>();
        final Map<String, Share> shares = new LinkedHashMap<>();
        Share publicShare;
        final Set<String> subscribers = new HashSet<>();
        final List<Map<String, Object>> comments = new ArrayList<>();

        Track(String id, User owner) {
            this.id = id;
            this.owner = owner;
        }

        /** The share that lets a user other than the owner see the track, or null. */
        Share shareFor(User user) {
            Share share = shares.get(user.name);
            return share != null ? share : publicShare;
        }

        String firstDate() {
            return points.get(0).get("date");
        }

        String lastDate() {
            return points.get(points.size() - 1).get("date");
        }
    }

    /** Answers one request; path is the part after /track/api.php/api/. */
    synchronized Object answer(String method, String path, Map<String, String> params) {
        Map<String, String> logged = new LinkedHashMap<>();
        logged.put("method", method);
        logged.putAll(params);
        lastRequests.put(path, logged);

        int slash = path.indexOf('/');
        String endpoint = slash < 0 ? path : path.substring(0, slash);
        String id = slash < 0 ? "" : path.substring(slash + 1);
        switch (endpoint) {
            case "location":
                return upload(params);
            case "fcmtoken":
                device(user(params), params.get("phonenumber")).pushToken = required(params, "fcmtoken");
                return map("phonenumber", params.get("phonenumber"), "fcmtoken", params.get("fcmtoken"));
            case "mydevices":
                return id.isEmpty() ? devices(user(params)) : renameDevice(user(params), id, params);
            case "deldevice":
                return deleteDevice(user(params), id);
            case "routes":
                return id.isEmpty() ? routes(user(params)) : renameTrack(ownTrack(params, id), params);
            case "deleteroute":
                tracks.remove(ownTrack(params, id).id);
                return map("deleted", id);
            case "shareroute":
                return id.isEmpty() ? sharedWith(user(params)) : share(ownTrack(params, id), params);
            case "getpublicroutes":
                return publicTracks(user(params));
            case "routesformap":
                return trackPoints(visibleTrack(params, id));
            case "comments":
                return id.isEmpty() ? comments(params) : addComment(params, id);
            case "subscriberoute":
                return subscribe(params, id);
            default:
                throw new Refusal(404, "no such API: " + path);
        }
    }

    // A point: stored under its user and session. A Registration point registers the user and
    // the device instead (phonenumber = the app's install id); it is no point of a track.
    private Object upload(Map<String, String> params) {
        String userName = required(params, "username");
        String phonenumber = params.getOrDefault("phonenumber", "");
        if ("Registration".equals(params.get("locationmethod"))) {
            User user = users.get(userName);
            if (user == null) {
                user = new User(users.size() + 1, userName);
                users.put(userName, user);
            }
            user.devices.putIfAbsent(phonenumber, new Device(phonenumber));
            return map("userName", userName, "phonenumber", phonenumber, "devices", user.devices.size());
        }
        User user = user(params);
        device(user, phonenumber);
        String sessionId = required(params, "sessionid");
        Map<String, String> point = new LinkedHashMap<>(params);
        // The app URL-encodes the date before the form encoding: decode it once more.
        point.put("date", URLDecoder.decode(required(params, "date"), StandardCharsets.UTF_8));
        if (!point.get("date").matches(DATE)) {
            throw new Refusal(400, "date is not yyyy-MM-dd HH:mm:ss: " + point.get("date"));
        }
        for (String name : NUMBERS) {
            number(params, name);
        }
        Track track = tracks.get(sessionId);
        if (track == null) {
            track = new Track(sessionId, user);
            tracks.put(sessionId, track);
        } else if (track.owner != user) {
            throw new Refusal(403, "session of another user: " + sessionId);
        }
        track.points.add(point);
        track.points.sort(Comparator.comparing(p -> p.get("date")));
        return map("sessionID", sessionId, "points", track.points.size());
    }

    private Object devices(User user) {
        List<Object> results = new ArrayList<>();
        for (Map.Entry<String, Device> device : user.devices.entrySet()) {
            results.add(map("phonenumber", device.getKey(), "descr", device.getValue().descr));
        }
        return results(results);
    }

    // The app names the device by its description (which starts as the install id).
    private String deviceNamed(User user, String name) {
        for (Map.Entry<String, Device> device : user.devices.entrySet()) {
            if (device.getValue().descr.equals(name)) {
                return device.getKey();
            }
        }
        if (user.devices.containsKey(name)) {
            return name;
        }
        throw new Refusal(404, "unknown device: " + name);
    }

    private Object renameDevice(User user, String name, Map<String, String> params) {
        String phonenumber = deviceNamed(user, name);
        String descr = required(params, "descr");
        user.devices.get(phonenumber).descr = descr;
        return map("phonenumber", phonenumber, "descr", descr);
    }

    private Object deleteDevice(User user, String name) {
        String phonenumber = deviceNamed(user, name);
        user.devices.remove(phonenumber);
        return map("deleted", phonenumber);
    }

    // Lists of tracks: newest first, in the one item shape of every list.
    private Object trackList(User user, List<Track> list) {
        list.sort(Comparator.comparing(Track::lastDate).reversed());
        List<Object> results = new ArrayList<>();
        for (Track track : list) {
            Share share = track.owner == user ? null : track.shareFor(user);
            results.add(map("times", track.firstDate() + " - " + track.lastDate(),
                    "sessionID", track.id,
                    "descr", track.descr,
                    "userName", track.owner.name,
                    "letComment", share == null ? 1 : share.letComment,
                    "subscribe", track.subscribers.contains(user.name) ? 1 : 0));
        }
        return results(results);
    }

    private Object routes(User user) {
        List<Track> own = new ArrayList<>();
        for (Track track : tracks.values()) {
            if (track.owner == user) {
                own.add(track);
            }
        }
        return trackList(user, own);
    }

    private Object renameTrack(Track track, Map<String, String> params) {
        if (!params.containsKey("descr")) {
            throw new Refusal(400, "missing descr");
        }
        track.descr = params.get("descr");
        return trackList(track.owner, new ArrayList<>(List.of(track)));
    }

    // With an "email" the track is shared with that account, without one it is made public.
    private Object share(Track track, Map<String, String> params) {
        Share share = new Share(flag(params, "letcomment"));
        String email = params.get("email");
        if (email == null) {
            track.publicShare = share;
            return map("sessionID", track.id, "public", 1);
        }
        if (email.trim().isEmpty()) {
            throw new Refusal(400, "empty email");
        }
        track.shares.put(email.trim(), share);
        return map("sessionID", track.id, "email", email.trim());
    }

    private Object sharedWith(User user) {
        List<Track> list = new ArrayList<>();
        for (Track track : tracks.values()) {
            if (track.shares.containsKey(user.name)) {
                list.add(track);
            }
        }
        return trackList(user, list);
    }

    private Object publicTracks(User user) {
        List<Track> list = new ArrayList<>();
        for (Track track : tracks.values()) {
            if (track.publicShare != null) {
                list.add(track);
            }
        }
        return trackList(user, list);
    }

    private Object trackPoints(Track track) {
        List<Object> results = new ArrayList<>();
        for (Map<String, String> point : track.points) {
            results.add(map("latitude", Double.valueOf(point.get("latitude")),
                    "longitude", Double.valueOf(point.get("longitude")),
                    "speed", Double.valueOf(point.get("speed")),
                    "distance", Double.valueOf(point.get("distance")),
                    "extraInfo", Double.valueOf(point.get("extrainfo")),
                    "heartrate", null,
                    "pedometer", null,
                    "direction", Double.valueOf(point.get("direction")),
                    "accuracy", Double.valueOf(point.get("accuracy")),
                    "gpsTime", point.get("date")));
        }
        return results(results);
    }

    private Object comments(Map<String, String> params) {
        Track track = visibleTrack(params, required(params, "id"));
        int start = (int) number(params, "start");
        int limit = (int) number(params, "limit");
        List<Map<String, Object>> all = track.comments;
        int from = Math.max(0, Math.min(start, all.size()));
        return results(new ArrayList<Object>(all.subList(from, Math.min(all.size(), from + Math.max(0, limit)))));
    }

    // The text is kept as the app sent it (URL-encoded); the app decodes it when it lists them.
    private Object addComment(Map<String, String> params, String id) {
        Track track = visibleTrack(params, id);
        User user = user(params);
        Share share = track.owner == user ? null : track.shareFor(user);
        if (share != null && share.letComment == 0) {
            throw new Refusal(403, "comments are not allowed on " + id);
        }
        Map<String, Object> comment = map("text", required(params, "text"), "userID", user.id,
                "last_mod_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()),
                "userName", user.name);
        track.comments.add(comment);
        return comment;
    }

    private Object subscribe(Map<String, String> params, String id) {
        Track track = visibleTrack(params, id);
        String status = params.getOrDefault("status", "");
        if (status.equals("on")) {
            track.subscribers.add(user(params).name);
        } else if (status.equals("off")) {
            track.subscribers.remove(user(params).name);
        } else {
            throw new Refusal(400, "status is on or off");
        }
        return map("sessionID", id, "subscribe", status.equals("on") ? 1 : 0);
    }

    // --- who and what a request names

    private User user(Map<String, String> params) {
        User user = users.get(params.getOrDefault("username", ""));
        if (user == null) {
            throw new Refusal(404, "unknown user: " + params.get("username"));
        }
        return user;
    }

    private static Device device(User user, String phonenumber) {
        Device device = user.devices.get(phonenumber == null ? "" : phonenumber);
        if (device == null) {
            throw new Refusal(404, "unknown device of " + user.name + ": " + phonenumber);
        }
        return device;
    }

    private Track track(String id) {
        Track track = tracks.get(id);
        if (track == null) {
            throw new Refusal(404, "unknown track: " + id);
        }
        return track;
    }

    private Track ownTrack(Map<String, String> params, String id) {
        User user = user(params);
        Track track = track(id);
        if (track.owner != user) {
            throw new Refusal(403, "track " + id + " is not " + user.name + "'s");
        }
        return track;
    }

    // The owner's track, or one shared with the user or made public.
    private Track visibleTrack(Map<String, String> params, String id) {
        User user = user(params);
        Track track = track(id);
        if (track.owner != user && track.shareFor(user) == null) {
            throw new Refusal(403, "track " + id + " is not shared with " + user.name);
        }
        return track;
    }

    private static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refusal(400, "missing " + name);
        }
        return value;
    }

    private static double number(Map<String, String> params, String name) {
        try {
            double value = Double.parseDouble(required(params, name));
            if (Double.isFinite(value)) {
                return value;
            }
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refusal(400, name + " is not a number: " + params.get(name));
    }

    private static int flag(Map<String, String> params, String name) {
        return params.containsKey(name) && number(params, name) != 0 ? 1 : 0;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static Object results(List<Object> results) {
        return map("results", results);
    }

    // --- ServerState

    @Override
    public synchronized List<Map<String, String>> points(String userName, String sessionId) {
        Track track = tracks.get(sessionId);
        List<Map<String, String>> points = new ArrayList<>();
        if (track != null && track.owner.name.equals(userName)) {
            for (Map<String, String> point : track.points) {
                points.add(new LinkedHashMap<>(point));
            }
        }
        return points;
    }

    @Override
    public synchronized Map<String, String> devices(String userName) {
        Map<String, String> devices = new LinkedHashMap<>();
        User user = users.get(userName);
        if (user != null) {
            user.devices.forEach((phonenumber, device) -> devices.put(phonenumber, device.descr));
        }
        return devices;
    }

    @Override
    public synchronized String pushToken(String userName, String phonenumber) {
        User user = users.get(userName);
        Device device = user == null ? null : user.devices.get(phonenumber);
        return device == null ? null : device.pushToken;
    }

    @Override
    public synchronized List<Map<String, String>> comments(String trackId) {
        List<Map<String, String>> comments = new ArrayList<>();
        Track track = tracks.get(trackId);
        if (track != null) {
            for (Map<String, Object> comment : track.comments) {
                comments.add(Map.of("userName", (String) comment.get("userName"),
                        "text", (String) comment.get("text"),
                        "last_mod_date", (String) comment.get("last_mod_date")));
            }
        }
        return comments;
    }

    @Override
    public synchronized Map<String, String> lastRequest(String path) {
        Map<String, String> request = lastRequests.get(path);
        return request == null ? null : new LinkedHashMap<>(request);
    }
}
