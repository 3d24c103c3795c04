// Stand-in for the app's server (NOT the real server): one call's context (body, state, account, answer status).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One call: the parsed body, the shared state, the caller's account (null when logged out). */
final class Ctx {
    /** A server method; org.json's exceptions are checked on Android. */
    interface Method {
        JSONObject call(Ctx c) throws JSONException;
    }

    static final String EXPIRED = "Your session has expired. Please log in again.";

    State st;
    JSONObject body;
    String authKey = "";
    State.Account acct;
    int recordId;
    String statusText = "Success";

    /** The named object of the body, or an empty one. */
    JSONObject obj(String key) {
        JSONObject o = body.optJSONObject(key);
        return o == null ? new JSONObject() : o;
    }

    State.Account account() {
        if (acct == null) throw new Fail(2, EXPIRED);
        return acct;
    }

    static String str(JSONObject o, String key) {
        return raw(o, key).trim();
    }

    /** The value as text, untrimmed (passwords). */
    static String raw(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v);
    }

    static int integer(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        if (v instanceof Number) return ((Number) v).intValue();
        try {
            return (int) Math.round(Double.parseDouble(String.valueOf(v).trim()));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static double num(JSONObject o, String key, double def) {
        Object v = o == null ? null : o.opt(key);
        if (v instanceof Number) return ((Number) v).doubleValue();
        try {
            return Double.parseDouble(String.valueOf(v).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static boolean bool(JSONObject o, String key) {
        Object v = o == null ? null : o.opt(key);
        return v instanceof Boolean ? (Boolean) v : "true".equalsIgnoreCase(String.valueOf(v).trim());
    }

    static JSONArray arr(JSONObject o, String key) {
        JSONArray a = o == null ? null : o.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }
}
