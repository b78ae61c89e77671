/*
 * Static helpers that build a JSONObject of event properties and pass it to the application's
 * Mixpanel field. The overloads differ only in the kind of the single property value.
 */
package com.midafen.midafen;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static front for MidaFenApplication.Mixpanel. Every call does nothing while Mixpanel is null.
 */
public final class UsageAnalytics {
    /**
     * The class is never meant to be instantiated; the error catches even reflective attempts.
     */
    private UsageAnalytics() {
        throw new AssertionError("Instantiating utility class UsageAnalytics");
    }

    public static void track(String event) {
        // An event without properties still sends an empty object rather than null.
        track(event, new JSONObject());
    }

    public static void track(String event, String property, String value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(property, value);
        } catch (JSONException e) {
            // Only a null property name fails; the event is sent without it
        }
        track(event, properties);
    }

    public static void track(String event, String property, int value) {
        JSONObject properties = new JSONObject();
        try {
            properties.put(property, value);
        } catch (JSONException e) {
            // Only a null property name fails; the event is sent without it
        }
        track(event, properties);
    }

    public static void track(String event, JSONObject properties) {
        // The field is read on every call, so events sent while it is null are dropped, not
        // queued.
        if (MidaFenApplication.Mixpanel != null) {
            MidaFenApplication.Mixpanel.track(event, properties);
        }
    }
}
