/*
 * Checks a map of push string data field by field and builds an immutable payload, returning null
 * as soon as any check fails. `parse` compares the expiry with the caller's `now` and checks
 * route, tab and index against each other. `values` and `localValues` turn an accepted payload
 * back into a map under the same keys. `matchesScope` compares another scope string with the
 * stored one.
 */
package com.obrenix.push;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public final class PushPayload {
    /**
     * Ids are exactly 32 and scopes exactly 64 lowercase hex characters; at most 16 digits always
     * fits a long, so the expiry parse cannot overflow.
     */
    private static final Pattern ID = Pattern.compile("[a-f0-9]{32}");
    private static final Pattern SCOPE = Pattern.compile("[a-f0-9]{64}");
    private static final Pattern DIGITS = Pattern.compile("[0-9]{1,16}");
    public final String id;
    public final String scope;
    public final String route;
    public final String tab;
    public final String category;
    public final int index;
    public final long expires;

    private PushPayload(String id, String scope, String route, String tab, String category, int index, long expires) {
        this.id = id;
        this.scope = scope;
        this.route = route;
        this.tab = tab;
        this.category = category;
        this.index = index;
        this.expires = expires;
    }

    public static PushPayload parse(Map<String, String> data, long now) {
        // Only version "1" is accepted; a null map or a missing or different version gives null.
        if (data == null || !"1".equals(data.get("ps_v"))) return null;
        String id = data.get("ps_id"), scope = data.get("ps_scope"), route = data.get("ps_route");
        String tab = data.get("ps_tab"), cat = data.get("ps_category"), expRaw = data.get("ps_exp");
        String idxRaw = data.get("ps_index");
        if (id == null || !ID.matcher(id).matches() || scope == null || !SCOPE.matcher(scope).matches()
                || expRaw == null || !DIGITS.matcher(expRaw).matches()) return null;
        // A null or unknown category fails here, since null equals none of the three names.
        if (!"rewards".equals(cat) && !"returns".equals(cat) && !"news".equals(cat)) return null;
        // Missing tab and index get defaults before the route checks, so a home payload may simply
        // leave them out.
        if (tab == null) tab = "";
        if (idxRaw == null) idxRaw = "0";
        if (!DIGITS.matcher(idxRaw).matches()) return null;
        long exp;
        int index;
        try {
            exp = Long.parseLong(expRaw);
            index = Integer.parseInt(idxRaw);
        } catch (NumberFormatException e) {
            return null;
        }
        // The expiry must be strictly later than `now` and at most 21,900,000 beyond it; for
        // example, with now 1000, an expiry of 1000 is rejected and 1001 passes.
        if (exp <= now || exp - now > 21_900_000L || index < 0 || index > 28) return null;
        // Home needs an empty tab and index 0; activities allows index 0–5 with "today" and 0–28
        // with "attendance"; any other route, including null, is rejected.
        if ("home".equals(route)) {
            if (!tab.isEmpty() || index != 0) return null;
        } else if ("activities".equals(route)) {
            if (!"today".equals(tab) && !"attendance".equals(tab)) return null;
            if ("today".equals(tab) && index > 5) return null;
        } else return null;
        return new PushPayload(id, scope, route, tab, cat, index, exp);
    }

    public Map<String, String> values() {
        Map<String, String> v = new LinkedHashMap<>();
        // Keys match those read by `parse`, so the map parses again while the expiry is still in
        // the accepted window.
        v.put("ps_v", "1"); v.put("ps_id", id); v.put("ps_scope", scope); v.put("ps_route", route);
        v.put("ps_tab", tab); v.put("ps_category", category);
        v.put("ps_index", Integer.toString(index)); v.put("ps_exp", Long.toString(expires));
        return v;
    }

    public boolean matchesScope(String notificationScope) {
        // The argument must also be well formed, so a null or malformed value is rejected before
        // comparing.
        return notificationScope != null && SCOPE.matcher(notificationScope).matches()
                && scope.equals(notificationScope);
    }

    public Map<String, Object> localValues() {
        Map<String, Object> values = new LinkedHashMap<>(values());
        // Replacing existing keys keeps their insertion order in the LinkedHashMap.
        values.put("ps_index", index);
        values.put("ps_exp", expires);
        return values;
    }

    /** Returns the value if it is non-empty, within the limit and free of control characters, otherwise null. */
    public static String text(String value, int limit) {
        if (value == null || value.isEmpty() || value.length() > limit) return null;
        for (int i = 0; i < value.length(); i++) if (Character.isISOControl(value.charAt(i))) return null;
        return value;
    }
}
