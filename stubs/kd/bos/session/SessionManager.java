// Stand-in, not the real class: only what this project calls, with plain defaults.
package kd.bos.session;

public class SessionManager {

    public static String getCSRFTokenValue(Object globalSessionId) {
        return null;
    }
}
