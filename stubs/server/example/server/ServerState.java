package example.server;

import java.util.List;
import java.util.Map;

/**
 * What a test may read of the server stand-in's state. Only JDK types cross this interface: the
 * server lives once per JVM, while Robolectric loads the test classes again in each sandbox.
 */
public interface ServerState {

    /** The points stored for a user's session (track), oldest first: the fields as the app sent
     *  them, with "date" decoded. Empty when there are none. */
    List<Map<String, String>> points(String userName, String sessionId);

    /** The user's devices: phonenumber (install id) to description. Empty for an unknown user. */
    Map<String, String> devices(String userName);

    /** The push token stored for the user's device, or null. */
    String pushToken(String userName, String phonenumber);

    /** A track's comments, oldest first: userName, text (as the app sent it), last_mod_date. */
    List<Map<String, String>> comments(String trackId);

    /** The params (query and form) of the last request to an API path such as "mydevices/" or
     *  "deleteroute/42", with the HTTP method under "method"; null if none came. */
    Map<String, String> lastRequest(String path);
}
