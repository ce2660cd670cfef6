package com.renvero.remotecontrol.controller;

import unnamed.ih0;
import unnamed.mh0;
import unnamed.nb0;
import unnamed.nh0;
import unnamed.o60;
import unnamed.vl1;
import unnamed.z60;

/**
 * Reads and writes a StoredSession as JSON, sealed and persisted through
 * caller-supplied callbacks.
 */
public final class SessionStore {
    public static final int $stable = 0;
    private final o60 load;
    private final z60 store;
    private final z60 seal;
    private final z60 open;

    public SessionStore(o60 load, z60 store, z60 seal, z60 open) {
        load.getClass();
        store.getClass();
        seal.getClass();
        open.getClass();
        this.load = load;
        this.store = store;
        this.seal = seal;
        this.open = open;
    }

    /**
     * Returns null unless the stored blob opens, parses as a JSON object, and has a non-empty
     * token and email plus usable key bytes.
     */
    public final StoredSession read() {
        try {
            String raw = (String) this.load.invoke();
            String str = null;
            // Empty or whitespace-only stored text counts as no session; surrounding whitespace is
            // trimmed before opening.
            String inner = (raw == null || vl1.e0(raw)) ? null : (String) this.open.invoke(vl1.m0(raw).toString());
            mh0 map = null;
            if (inner != null) {
                ih0 parsed = nb0.n(inner);
                ih0 wrapped = true ^ (parsed instanceof mh0) ? null : parsed;
                if (wrapped != null) {
                    map = wrapped.b();
                }
            }
            String readText = readText(map, "token");
            // Missing or non-literal fields become empty strings, except avatarUrl, which stays
            // null.
            String token = readText == null ? "" : readText;
            String readText2 = readText(map, "email");
            String email = readText2 == null ? "" : readText2;
            String readText3 = readText(map, "name");
            String name = readText3 == null ? "" : readText3;
            String readText4 = readText(map, "role");
            String role = readText4 == null ? "" : readText4;
            String readText5 = readText(map, "avatarUrl");
            str = readText(map, "key");
            String key = str == null ? "" : str;
            StoredSession session = new StoredSession(token, email, name, role, readText5, key);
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
            mh0 obj = new mh0();
            obj.f("token", session.getToken());
            obj.f("email", session.getEmail());
            obj.f("name", session.getName());
            obj.f("role", session.getRole());
            String avatarUrl = session.getAvatarUrl();
            // avatarUrl is left out when null, and read() turns a missing field back into null.
            if (avatarUrl != null) {
                obj.f("avatarUrl", avatarUrl);
            }
            obj.f("key", session.getKey());
            String token = obj.toString();
            String blob = (String) this.seal.invoke(token);
            // A failed seal leaves the previously stored value untouched.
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
            // Storing null is how the persisted session is removed.
            this.store.invoke(null);
        } catch (Exception e) {
        }
    }

    private static final String readText(mh0 map, String field) {
        ih0 value = map == null ? null : map.g(field);
        if (value == null) return null;
        nh0 asLiteral = value instanceof nh0 ? (nh0) value : null;
        if (asLiteral == null) return null;
        return asLiteral.e();
    }
}
