/*
 * Persists the signed-in session as one sealed JSON string. read calls load, then calls open on
 * the trimmed blob, parses a JSON object and rebuilds a StoredSession. write builds the same JSON
 * object, passes it through seal and hands the result to store, and clear hands null to store.
 * Storage and sealing are done entirely by the four callbacks given to the constructor.
 */
package com.renvero.remotecontrol.controller;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

/**
 * Reads and writes a StoredSession as JSON, sealed and persisted through
 * caller-supplied callbacks.
 */
public final class SessionStore {
    public static final int $stable = 0;
    private final Function0 load;
    private final Function1 store;
    private final Function1 seal;
    private final Function1 open;

    public SessionStore(Function0 load, Function1 store, Function1 seal, Function1 open) {
        load.getClass();
        store.getClass();
        seal.getClass();
        open.getClass();
        this.load = load;
        this.store = store;
        this.seal = seal;
        this.open = open;
    }

    public final StoredSession read() {
        try {
            String raw = (String) this.load.invoke();
            // A null or blank stored value skips open and leaves map null, so every field falls
            // back to its default and the session is rejected below.
            String inner = (raw == null || StringsKt.isBlank(raw)) ? null : (String) this.open.invoke(StringsKt.trim(raw).toString());
            JsonObject map = null;
            if (inner != null) {
                JsonElement parsed = JsonParser.parseString(inner);
                JsonElement wrapped = parsed instanceof JsonObject ? parsed : null;
                if (wrapped != null) {
                    map = wrapped.getAsJsonObject();
                }
            }
            // Missing fields and non-primitive values read as empty strings, except avatarUrl,
            // which stays null.
            String tokenText = readText(map, "token");
            String token = tokenText == null ? "" : tokenText;
            String emailText = readText(map, "email");
            String email = emailText == null ? "" : emailText;
            String nameText = readText(map, "name");
            String name = nameText == null ? "" : nameText;
            String roleText = readText(map, "role");
            String role = roleText == null ? "" : roleText;
            String avatarUrl = readText(map, "avatarUrl");
            String keyText = readText(map, "key");
            String key = keyText == null ? "" : keyText;
            StoredSession session = new StoredSession(token, email, name, role, avatarUrl, key);
            // A session without a token, without an email, or without a key for which keyBytes()
            // returns non-null is treated as absent. Any exception while loading, opening or
            // parsing also gives null.
            if (session.getToken().length() <= 0 || session.getEmail().length() <= 0 || session.keyBytes() == null) {
                session = null;
            }
            return session;
        } catch (Exception e) {
            return null;
        }
    }

    public final boolean write(StoredSession session) {
        session.getClass();
        try {
            JsonObject obj = new JsonObject();
            obj.addProperty("token", session.getToken());
            obj.addProperty("email", session.getEmail());
            obj.addProperty("name", session.getName());
            obj.addProperty("role", session.getRole());
            String avatarUrl = session.getAvatarUrl();
            // avatarUrl is left out when null, so read gets it back as null rather than as an
            // empty string.
            if (avatarUrl != null) {
                obj.addProperty("avatarUrl", avatarUrl);
            }
            obj.addProperty("key", session.getKey());
            String json = obj.toString();
            String blob = (String) this.seal.invoke(json);
            // If seal returns null, store is not called, the stored value is left unchanged and
            // write reports false.
            if (blob == null) {
                return false;
            }
            this.store.invoke(blob);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void clear() {
        try {
            // Passing null to store is how an empty session is recorded; any exception from the
            // callback is ignored, so clear does not throw it.
            this.store.invoke(null);
        } catch (Exception e) {
        }
    }

    private static final String readText(JsonObject map, String field) {
        JsonElement value = map == null ? null : map.get(field);
        if (value == null) return null;
        JsonPrimitive asLiteral = value instanceof JsonPrimitive ? (JsonPrimitive) value : null;
        if (asLiteral == null) return null;
        return asLiteral.getAsString();
    }
}
