// Stand-in for the SDK's API servers (not rebuilt): a tiny JSON array (org.json-like) for the stand-in's answers.
package stubs;

import java.util.ArrayList;
import java.util.List;

public final class JSONArray {
    final List<Object> list = new ArrayList<>();

    public JSONArray put(Object value) {
        list.add(value);
        return this;
    }

    public int length() { return list.size(); }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("[");
        for (Object v : list) {
            if (b.length() > 1) b.append(',');
            b.append(JSONObject.write(v));
        }
        return b.append(']').toString();
    }
}
