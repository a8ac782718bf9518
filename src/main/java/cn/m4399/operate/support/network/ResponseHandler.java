package cn.m4399.operate.support.network;

import org.json.JSONObject;

/**
 * Turns the JSON answer of an HttpRequest into data. Implementations need a no-arg constructor.
 */
public interface ResponseHandler {
    /** Whether the answer, with its HTTP status, counts as a success. */
    boolean isSuccess(int statusCode, JSONObject body);

    /** Reads the "result" object of the answer, or the whole answer when there is none. */
    void parse(JSONObject content);
}
