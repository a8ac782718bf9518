/*
 * Collects named fields into a JSON object through chained setters and sends it with the event
 * name on commit. EventReporter turns the data into text at once, so later changes do not affect
 * an event already committed, and calling commit again sends the data again.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A statistics event, built in a chain and handed to EventReporter by commit().
 */
public class StatEvent {
    private final JSONObject data = new JSONObject();
    private String name;

    public StatEvent name(String name) {
        this.name = name;
        return this;
    }

    public StatEvent url(String url) {
        return put("url", url);
    }

    public StatEvent userAgent(String userAgent) {
        return put("user_agent", userAgent);
    }

    public StatEvent content(String content) {
        return put("content", content);
    }

    public StatEvent code(int code) {
        return put("code", code);
    }

    public StatEvent activity(Activity activity) {
        return put("activity", activity == null ? null : activity.getClass().getName());
    }

    public StatEvent intent(Intent intent) {
        return put("intent", intent == null ? null : intent.toUri(0));
    }

    private StatEvent put(String key, Object value) {
        try {
            // JSONObject.put with a null value removes the key, so activity(null) or intent(null)
            // leaves that field out.
            data.put(key, value);
        } catch (JSONException e) {
            Logger.w("stat event %s: %s", key, e);
        }
        return this;
    }

    public void commit() {
        EventReporter.report(name, data);
    }
}
