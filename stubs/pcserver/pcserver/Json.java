// Stand-in for the PC server (part of the in-process replacement of the desktop companion the app
// pairs with): a JSON object whose put methods do not declare Android's checked JSONException, so
// the server's replies can be built fluently. The JSON is the app's own org.json.
package pcserver;

import org.json.JSONException;
import org.json.JSONObject;

final class Json extends JSONObject {
    @Override
    public Json put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public Json put(String name, double value) {
        return put(name, (Object) value);
    }

    @Override
    public Json put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public Json put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public Json put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    /** The object in `raw`, or null when it is not a JSON object. */
    static JSONObject parse(String raw) {
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }
}
