/*
 * Replacement of the Farmpilot backend for local runs: the one JSON reply to a request body
 * (succeeded, retry, statusCodes as JSON strings, resultList, eventResult).
 */
package de.garbenor.farmpilot.server;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashSet;
import java.util.Set;

public class Reply {

    public boolean succeeded = true;
    public boolean retry;
    public final Set<String> statusCodes = new LinkedHashSet<>();
    public final JsonArray resultList = new JsonArray();
    /** May be set to null: the app then sees no eventResult at all. */
    public JsonArray eventResult = new JsonArray();

    /** Marks the reply failed with a status code (e.g. "3" access denied, "8" server error). */
    public Reply fail(String code) {
        succeeded = false;
        statusCodes.add(code);
        return this;
    }

    public Reply code(String code) {
        statusCodes.add(code);
        return this;
    }

    public Reply result(JsonElement element) {
        resultList.add(element);
        return this;
    }

    /** Replaces eventResult with the given values (strings, numbers, JSON elements or null). */
    public Reply event(Object... values) {
        eventResult = new JsonArray();
        for (Object value : values) {
            eventResult.add(toJson(value));
        }
        return this;
    }

    static JsonElement toJson(Object value) {
        if (value == null) {
            return com.google.gson.JsonNull.INSTANCE;
        } else if (value instanceof JsonElement) {
            return (JsonElement) value;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        return new JsonPrimitive(value.toString());
    }

    public String toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("succeeded", succeeded);
        json.addProperty("retry", retry);
        JsonArray codes = new JsonArray();
        if (statusCodes.isEmpty()) {
            codes.add("0");
        }
        for (String code : statusCodes) {
            codes.add(code);
        }
        json.add("statusCodes", codes);
        json.add("resultList", resultList);
        json.add("eventResult", eventResult == null ? com.google.gson.JsonNull.INSTANCE : eventResult);
        return new GsonBuilder().disableHtmlEscaping().serializeNulls().create().toJson(json);
    }
}
