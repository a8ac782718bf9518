/*
 * Fetches the logged-in user's anti-addiction state and shows its prompt. check posts the session
 * state and device to the server; on success the answer's JSON goes to show. show builds the
 * "popups" map and the "prompt" object, picking the info type from each object's "type" field, and
 * hands them to AntiDialogController. When no live activity exists, the state waits in pending
 * until showPending is called; closePopup drops it and dismisses what dialogs shows. The
 * controller is a single shared instance, so pending and dialogs are shared by all callers.
 */
package cn.m4399.operate.addiction.anti;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import cn.m4399.operate.ActionEntity;
import cn.m4399.operate.ActivityUtils;
import cn.m4399.operate.ApiResponse;
import cn.m4399.operate.ApiResult;
import cn.m4399.operate.BubbleInfo;
import cn.m4399.operate.ButtonInfo;
import cn.m4399.operate.DeviceEncoder;
import cn.m4399.operate.DialogInfo;
import cn.m4399.operate.Logger;
import cn.m4399.operate.PopupAction;
import cn.m4399.operate.PopupInfo;
import cn.m4399.operate.ResultCallback;
import cn.m4399.operate.VisitorInfo;
import cn.m4399.operate.support.network.HttpRequest;

/**
 * Asks the server for the logged-in user's anti-addiction state and shows its prompt: a dialog, a
 * popup or a bubble, with the prompts that NEW_POPUPS buttons open.
 */
public class AntiController {
    private static final String STATE_URL = "https://m.sdkapi.example/openapiv2/anti-state.html";
    private static final AntiController instance = new AntiController();

    /**
     * Owns whatever is on screen; closePopup dismisses through it.
     */
    private final AntiDialogController dialogs = new AntiDialogController(this);
    /**
     * Holds only the newest state that arrived without a live activity, or null.
     */
    private JSONObject pending;

    public static AntiController getInstance() {
        return instance;
    }

    /**
     * Requests the state of the logged-in user and shows it.
     */
    public void check() {
        DeviceEncoder encoder = DeviceEncoder.getInstance();
        HttpRequest.post().url(STATE_URL).form("state", encoder.authSession().state).form("device", encoder.device())
                .execute(ApiResponse.class, new ResultCallback<ApiResponse>() {
                    @Override
                    public void onResult(ApiResult<ApiResponse> result) {
                        if (result.isSuccess()) {
                            // A failed request is only logged, so nothing new appears on screen.
                            show(result.getData().getJson());
                        } else {
                            Logger.w("anti-addiction state: %s", result.getMessage());
                        }
                    }
                });
    }

    /**
     * Shows the "prompt" of the state; "popups" maps the keys of NEW_POPUPS buttons to prompts. With
     * no live activity (the login page finishing) it waits for the next resumed one.
     */
    void show(JSONObject state) {
        // One assignment serves both cases. A live activity clears any older pending state before
        // showing; a dead one replaces it, so showPending later replays only the latest state.
        pending = ActivityUtils.isAlive(DeviceEncoder.getInstance().getActivity()) ? null : state;
        if (pending != null) {
            return;
        }
        Map<String, Object> popups = new HashMap<>();
        JSONObject more = state.optJSONObject("popups");
        if (more != null) {
            // Each key gets its parsed prompt. A key whose object has an unknown type, or is not
            // an object, maps to null.
            for (Iterator<String> keys = more.keys(); keys.hasNext(); ) {
                String key = keys.next();
                popups.put(key, parse(more.optJSONObject(key)));
            }
        }
        Object prompt = parse(state.optJSONObject("prompt"));
        // Only dialog, popup and bubble prompts reach the screen from here; a "visitor" prompt or
        // one of unknown type shows nothing.
        if (prompt instanceof DialogInfo) {
            dialogs.showDialog((DialogInfo) prompt);
        } else if (prompt instanceof PopupInfo) {
            dialogs.showPopup((PopupInfo) prompt, popups);
        } else if (prompt instanceof BubbleInfo) {
            dialogs.showBubble((BubbleInfo) prompt);
        }
    }

    /**
     * Shows the state that came while no activity could show it; called when an activity resumes.
     */
    public void showPending() {
        if (pending != null) {
            show(pending);
        }
    }

    /**
     * Closes what is shown: on a CLOSE_POPUP button, and on a logout.
     */
    public void closePopup() {
        // Cleared first, so a later resume cannot reopen a state the user or a logout has closed.
        pending = null;
        dialogs.dismiss();
    }

    private static Object parse(JSONObject json) {
        if (json == null) {
            return null;
        }
        // optString gives "" for a missing "type", which falls to the default and yields null.
        switch (json.optString("type")) {
            case "dialog":
                DialogInfo dialog = new DialogInfo();
                dialog.content = json.optString("content");
                dialog.url = json.optString("url");
                dialog.link = action(json.optJSONObject("link"));
                dialog.buttons = buttons(json.optJSONArray("buttons"));
                return dialog;
            case "popup":
                PopupInfo popup = new PopupInfo();
                popup.title = json.optString("title");
                popup.content = json.optString("content");
                popup.primaryButton = button(json.optJSONObject("primary"));
                popup.secondaryButton = button(json.optJSONObject("secondary"));
                popup.link = action(json.optJSONObject("link"));
                return popup;
            case "bubble":
                BubbleInfo bubble = new BubbleInfo();
                bubble.text = json.optString("text");
                bubble.action = action(json.optJSONObject("action"));
                // optInt gives 0 for a missing duration.
                bubble.duration = json.optInt("duration");
                bubble.countdownText = json.optString("countdown_text");
                return bubble;
            case "visitor":
                VisitorInfo visitor = new VisitorInfo();
                visitor.title = json.optString("title");
                visitor.content = json.optString("content");
                visitor.buttons = buttons(json.optJSONArray("buttons"));
                return visitor;
            default:
                return null;
        }
    }

    /**
     * Never null: an absent link gives empty fields.
     */
    private static ActionEntity action(JSONObject json) {
        // Always returns an object. A missing link leaves the fields at their defaults, so callers
        // can read them without null checks.
        ActionEntity action = new ActionEntity();
        if (json != null) {
            action.text = json.optString("text");
            action.url = json.optString("url");
            action.routeId = json.optInt("route_id");
            action.extra = json.optString("extra");
        }
        return action;
    }

    private static ButtonInfo button(JSONObject json) {
        if (json == null) {
            return null;
        }
        ButtonInfo button = new ButtonInfo();
        button.text = json.optString("text");
        // The "action" text must exactly match a PopupAction constant name. Enum.valueOf throws
        // IllegalArgumentException otherwise, including for a missing key, which optString turns
        // into "".
        button.action = PopupAction.valueOf(json.optString("action"));
        button.next = json.optString("next");
        return button;
    }

    private static ButtonInfo[] buttons(JSONArray json) {
        // A missing array gives an empty array. An element that is not an object becomes a null
        // entry, because button returns null for it.
        ButtonInfo[] buttons = new ButtonInfo[json == null ? 0 : json.length()];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = button(json.optJSONObject(i));
        }
        return buttons;
    }
}
