/*
 * Runs opt-in push notifications for a game activity over Firebase Cloud Messaging. A random
 * per-install identity and an endpoint record (token, address kind, scope, pending tap) are kept
 * in atomic files in the no-backup directory, and consent flags, cadence history and markers are
 * kept in shared preferences. Activity-facing calls set policy and scope, ask for permission,
 * register and unregister. Package-level hooks take token, message and tap callbacks, and re-check
 * consent, permission and scope under one lock before acting. Identity has to resolve before
 * stored state is trusted, because creating a fresh identity wipes the preferences and the
 * endpoint file.
 */
package com.obrenix.push;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.util.AtomicFile;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A static-only holder. Nearly all mutable fields below are read and written under LOCK;
 * foreground is volatile so isGameVisible can read it without taking the lock.
 */
public final class ObreNixPush {
    /**
     * Every posted notification carries this tag, and clearNotifications cancels only active
     * notifications that carry it.
     */
    private static final String TAG = "ps_push";
    /**
     * Preferences file for the consent flags, the permission-asked marker, cadence history and the
     * last foreground event; creating a new identity clears all of it.
     */
    private static final String PREFS = "obrenix_push_v1";
    /**
     * Channel ids: receive uses REWARDS only for category "rewards" and MARKETING for every other
     * category.
     */
    private static final String REWARDS = "ps_rewards_v1";
    private static final String MARKETING = "ps_marketing_v1";
    private static final Object LOCK = new Object();
    /**
     * Weak keys mean an activity that never reaches stopped or destroyed is not kept alive by this
     * set; foreground mirrors whether the set is non-empty.
     */
    private static final Set<Activity> STARTED = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    /**
     * scopeLoaded means notificationScope already reflects disk or an explicit reset, so scope()
     * will not read the file again.
     */
    private static boolean scopeLoaded;
    /**
     * True only when the current non-empty scope was read from or written to the endpoint file;
     * setPolicy needs it before it stores enabled as true.
     */
    private static boolean scopePersisted;
    private static boolean configured;
    private static boolean lifecycle;
    /**
     * Set while a register chain is in flight; blocks a second register and any refreshAddress.
     */
    private static boolean registrationPending;
    /**
     * The most recent unregister task; register chains its work after this task so the two do not
     * overlap.
     */
    private static Task<Void> unregistration;
    private static volatile boolean foreground;
    private static String lastError = "";
    private static String identityId = "";
    private static String identitySecret = "";
    /**
     * Either empty, meaning no scope, or exactly 64 lowercase hex characters.
     */
    private static String notificationScope = "";

    private ObreNixPush() {}

    static boolean isGameVisible() {
        return foreground;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Looks the string up by name at run time, so an absent resource yields "" instead of
     * throwing; "" then fails every pattern in configure.
     */
    private static String resource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Masking with 255 avoids sign extension before formatting, so byte -1 becomes 255 and then
     * "ff". The 32 random bytes therefore give the 64-character secret that the loader's pattern
     * expects.
     */
    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) out.append(String.format(Locale.ROOT, "%02x", value & 255));
        return out.toString();
    }

    /**
     * Returns the cached pair if present; otherwise it loads the file, and if that fails it
     * creates and saves a new pair. A missing file, bad JSON or a failed pattern check all throw
     * into the empty catch and fall through to creation.
     */
    private static boolean identity(Context context) {
        synchronized (LOCK) {
            if (!identityId.isEmpty() && !identitySecret.isEmpty()) return true;
            AtomicFile file = new AtomicFile(new File(context.getNoBackupFilesDir(), "obrenix_push_identity_v1.json"));
            FileOutputStream output = null;
            try {
                JSONObject current = new JSONObject(new String(file.readFully(), StandardCharsets.UTF_8));
                String id = current.optString("id");
                String secret = current.optString("secret");
                // UUID.randomUUID produces exactly this lowercase version-4 form, so an identity
                // written by this method passes the check on the next load.
                if (!id.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}") ||
                        !secret.matches("[a-f0-9]{64}")) throw new IllegalStateException("identity");
                identityId = id;
                identitySecret = secret;
                return true;
            } catch (Exception ignored) {}
            try {
                byte[] random = new byte[32];
                new SecureRandom().nextBytes(random);
                String id = UUID.randomUUID().toString();
                String secret = hex(random);
                JSONObject next = new JSONObject();
                next.put("id", id);
                next.put("secret", secret);
                // AtomicFile writes to a side file and swaps it in at finishWrite, so an
                // interrupted write leaves the previous file intact.
                output = file.startWrite();
                output.write(next.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
                // Nulling output keeps the catch below from calling failWrite on a write that has
                // already finished.
                output = null;
                identityId = id;
                identitySecret = secret;
                // A new identity invalidates everything stored for the previous one.
                prefs(context).edit().clear().commit();
                privateFile(context).delete();
                notificationScope = "";
                // Marking the scope as loaded but not persisted stops scope() from rereading the
                // deleted file.
                scopeLoaded = true;
                scopePersisted = false;
                return true;
            } catch (Exception ignored) {
                if (output != null) file.failWrite(output);
            }
            // Reached only when both loading and creating fail; most public entry points return
            // early when identity is false.
            lastError = "identity_unavailable";
            return false;
        }
    }

    private static AtomicFile privateFile(Context context) {
        return new AtomicFile(new File(context.getNoBackupFilesDir(), "obrenix_push_endpoint_v1.json"));
    }

    /**
     * A file over 32768 bytes, or one that is unreadable or unparsable, gives an empty object.
     * Callers usually modify that object and write it back, so a damaged file is replaced by the
     * next write.
     */
    private static JSONObject privateState(Context context) {
        synchronized (LOCK) {
            try {
                byte[] bytes = privateFile(context).readFully();
                return bytes.length > 32768 ? new JSONObject() :
                        new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (Exception ignored) { return new JSONObject(); }
        }
    }

    /**
     * Write overload: it returns false and records lastError on failure, and a failed write leaves
     * the old file in place.
     */
    private static boolean privateState(Context context, JSONObject value) {
        synchronized (LOCK) {
            AtomicFile file = privateFile(context);
            FileOutputStream output = null;
            try {
                output = file.startWrite();
                output.write(value.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(output);
                return true;
            } catch (Exception ignored) {
                if (output != null) file.failWrite(output);
            }
            lastError = "private_storage_unavailable";
            return false;
        }
    }

    /**
     * The identity result is ignored here. The activity is added by hand because its own start
     * happened before the callbacks existed. The lifecycle flag registers the callbacks once per
     * process. configure(false) only validates resources and does not start Firebase.
     */
    public static void initialize(Activity activity) {
        if (activity == null) return;
        identity(activity);
        synchronized (LOCK) {
            STARTED.add(activity);
            foreground = true;
            if (!lifecycle) {
                lifecycle = true;
                // Both stopped and destroyed remove the activity, and each event recomputes
                // foreground from the set rather than toggling it.
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity tracked, Bundle state) {}
                    @Override public void onActivityStarted(Activity tracked) {
                        synchronized (LOCK) {
                            STARTED.add(tracked);
                            foreground = !STARTED.isEmpty();
                        }
                    }
                    @Override public void onActivityResumed(Activity tracked) {}
                    @Override public void onActivityPaused(Activity tracked) {}
                    @Override public void onActivityStopped(Activity tracked) {
                        synchronized (LOCK) {
                            STARTED.remove(tracked);
                            foreground = !STARTED.isEmpty();
                        }
                    }
                    @Override public void onActivitySaveInstanceState(Activity tracked, Bundle state) {}
                    @Override public void onActivityDestroyed(Activity tracked) {
                        synchronized (LOCK) {
                            STARTED.remove(tracked);
                            foreground = !STARTED.isEmpty();
                        }
                    }
                });
            }
        }
        configure(activity, false);
        createChannels(activity);
    }

    /**
     * Sets configured from the four resource patterns. With initialize true, it creates the
     * default FirebaseApp if none exists. It then checks that the default app's application id and
     * project id equal the resources, so an app created elsewhere with other options gives
     * firebase_project_mismatch.
     */
    private static boolean configure(Context context, boolean initialize) {
        String appId = resource(context, "ps_push_firebase_app_id");
        String apiKey = resource(context, "ps_push_firebase_api_key");
        String projectId = resource(context, "ps_push_firebase_project_id");
        String senderId = resource(context, "ps_push_firebase_sender_id");
        // Example: "1:123456:android:abc123" passes the app-id pattern; a sender id of five digits
        // fails the 6–20 digit rule.
        configured = appId.matches("1:[0-9]+:android:[a-f0-9]+") && apiKey.matches("[A-Za-z0-9_-]{20,100}") &&
            projectId.matches("[a-z][a-z0-9-]{4,62}") && senderId.matches("[0-9]{6,20}");
        if (!configured || !initialize) return configured;
        synchronized (LOCK) {
            try {
                if (FirebaseApp.getApps(context).isEmpty()) {
                    FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                        .setApplicationId(appId).setApiKey(apiKey).setProjectId(projectId)
                        .setGcmSenderId(senderId).build());
                }
                FirebaseOptions options = FirebaseApp.getInstance().getOptions();
                if (!appId.equals(options.getApplicationId()) || !projectId.equals(options.getProjectId())) {
                    lastError = "firebase_project_mismatch";
                    return false;
                }
                return true;
            } catch (Exception ignored) {
                lastError = "firebase_unavailable";
                return false;
            }
        }
    }

    /**
     * On Android 13 and later without POST_NOTIFICATIONS, the answer is notDetermined until
     * markPermissionAsked runs and denied afterwards. Otherwise the app-wide notification switch
     * decides between authorized and denied.
     */
    public static String permission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return prefs(context).getBoolean("permissionAsked", false) ? "denied" : "notDetermined";
        }
        return manager(context).areNotificationsEnabled() ? "authorized" : "denied";
    }

    /**
     * Builds a JSON snapshot for the caller; a null activity, or any exception such as a failed
     * package lookup, gives "{}".
     */
    public static String getState(Activity activity) {
        JSONObject result = new JSONObject();
        if (activity == null) return "{}";
        try {
            identity(activity);
            configure(activity, false);
            SharedPreferences values = prefs(activity);
            JSONObject stored = privateState(activity);
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            result.put("supported", true);
            result.put("configured", configured);
            result.put("permission", permission(activity));
            result.put("provider", "fcm");
            result.put("addressKind", stored.optString("addressKind", "fid"));
            // The stored token is exposed only while consent is on and permission is authorized;
            // otherwise the field is an empty string.
            result.put("token", allowed(activity) && "authorized".equals(permission(activity)) ?
                    stored.optString("token", "") : "");
            result.put("installationId", identityId);
            result.put("installationSecret", identitySecret);
            result.put("timezone", TimeZone.getDefault().getID());
            // May trigger the lazy first read of the scope from the endpoint file.
            result.put("notificationScope", scope(activity));
            // The long version code exists only from Android P, so older versions fall back to the
            // int field.
            result.put("build", Long.toString(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ?
                    packageInfo.getLongVersionCode() : packageInfo.versionCode));
            result.put("enabled", values.getBoolean("enabled", false));
            result.put("rewards", values.getBoolean("rewards", false));
            result.put("returns", values.getBoolean("returns", false));
            result.put("news", values.getBoolean("news", false));
            result.put("lastError", lastError);
            result.put("foregroundEvent", values.getString("lastForegroundEvent", ""));
        } catch (Exception ignored) { return "{}"; }
        return result.toString();
    }

    /**
     * enabled is stored as true only when registration is requested and a non-empty scope has been
     * persisted. When the flags leave nothing allowed, disable also clears the scope, so setScope
     * has to succeed again before enabling can take effect.
     */
    public static void setPolicy(
            Activity activity,
            boolean registration,
            boolean rewards,
            boolean returns,
            boolean news
    ) {
        if (activity == null || !identity(activity)) return;
        synchronized (LOCK) {
            boolean scoped = !scope(activity).isEmpty() && scopePersisted;
            prefs(activity).edit()
                .putBoolean("enabled", registration && scoped)
                .putBoolean("rewards", rewards)
                .putBoolean("returns", returns)
                .putBoolean("news", news)
                .commit();
            // disable takes LOCK again; Java monitors are reentrant, so the nested lock is fine.
            if (!allowed(activity)) disable(activity);
        }
    }

    /**
     * A null value, or one that is not 64 lowercase hex characters, becomes "", which clears the
     * scope. Example: an uppercase hex string is stored as "".
     */
    public static void setScope(Activity activity, String value) {
        if (activity == null || !identity(activity)) return;
        String next = value != null && value.matches("[a-f0-9]{64}") ? value : "";
        synchronized (LOCK) {
            JSONObject current = privateState(activity);
            // An unchanged value still gets rewritten when the earlier write did not persist.
            if (next.equals(scope(activity)) && scopePersisted) return;
            notificationScope = next;
            scopeLoaded = true;
            scopePersisted = false;
            try {
                current.put("notificationScope", next);
                // A pending tap recorded under the old scope is dropped along with the change; the
                // foreground event and tagged notifications are cleared as well.
                current.remove("pendingTap");
                scopePersisted = privateState(activity, current);
            } catch (Exception ignored) {
                lastError = "private_storage_unavailable";
            }
            prefs(activity).edit().remove("lastForegroundEvent").commit();
            clearNotifications(activity);
        }
    }

    /**
     * Requires enabled plus at least one of the three categories.
     */
    static boolean allowed(Context context) {
        SharedPreferences values = prefs(context);
        return values.getBoolean("enabled", false) && (
            values.getBoolean("rewards", false) ||
            values.getBoolean("returns", false) ||
            values.getBoolean("news", false)
        );
    }

    /**
     * The category string is used directly as a preference key, so only "rewards", "returns" and
     * "news" can ever be true.
     */
    static boolean allowed(Context context, String category) {
        return allowed(context) && prefs(context).getBoolean(category, false);
    }

    /**
     * Loads from disk once; scopePersisted becomes true only when a valid scope was actually read.
     */
    private static String scope(Context context) {
        synchronized (LOCK) {
            if (!scopeLoaded) {
                String value = privateState(context).optString("notificationScope", "");
                notificationScope = value.matches("[a-f0-9]{64}") ? value : "";
                scopeLoaded = true;
                scopePersisted = !notificationScope.isEmpty();
            }
            return notificationScope;
        }
    }

    /**
     * A null payload is rejected, and the comparison itself is delegated to the payload.
     */
    static boolean scopeAllowed(Context context, PushPayload payload) {
        return payload != null && payload.matchesScope(scope(context));
    }

    /**
     * Acts only on Android 13 and later, only when consent is on and permission is not yet
     * authorized; the activity start is posted to the UI thread.
     */
    public static void requestPermission(Activity activity) {
        if (activity == null || !identity(activity)) return;
        if (!allowed(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                "authorized".equals(permission(activity))) return;
        activity.runOnUiThread(() -> activity.startActivity(new Intent(activity, ObreNixPushPermissionActivity.class)));
    }

    /**
     * After this runs, permission reports denied instead of notDetermined while the grant is
     * missing.
     */
    static void markPermissionAsked(Context context) {
        prefs(context).edit().putBoolean("permissionAsked", true).commit();
    }

    public static void register(Activity activity) {
        if (activity == null || !identity(activity)) return;
        // configure(activity, true) is last so Firebase is initialized only when consent and
        // permission already hold.
        boolean ready = allowed(activity) && "authorized".equals(permission(activity)) && configure(activity, true);
        if (!ready) return;
        Task<Void> removal;
        String startedScope;
        synchronized (LOCK) {
            // The pending flag is claimed under the lock, so concurrent calls start at most one
            // chain; startedScope is captured for the re-check later.
            if (registrationPending) return;
            registrationPending = true;
            removal = unregistration;
            startedScope = scope(activity);
        }
        try {
            // Registration waits for any pending unregistration to finish first.
            Task<Void> start = removal == null ? Tasks.forResult(null) : removal;
            start.continueWithTask(previous -> {
                synchronized (LOCK) {
                    // The continuation re-checks consent, scope and permission. A disable or scope
                    // change during the wait ends in a successful empty task, which sets no error.
                    if (!allowed(activity) || !startedScope.equals(scope(activity)) ||
                            !"authorized".equals(permission(activity))) return Tasks.forResult(null);
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    messaging.setAutoInitEnabled(true);
                    messaging.setDeliveryMetricsExportToBigQuery(false);
                    messaging.setNotificationDelegationEnabled(false);
                    return messaging.register();
                }
            }).addOnCompleteListener(task -> {
                // The flag is cleared on success and on failure, so a later register can run.
                synchronized (LOCK) { registrationPending = false; }
                if (!task.isSuccessful()) lastError = "registration_unavailable";
            });
        } catch (Exception ignored) {
            synchronized (LOCK) { registrationPending = false; }
            lastError = "registration_unavailable";
        }
    }

    /**
     * Rate-limited to once per 300000 ms, and also skipped when the clock reads earlier than the
     * last refresh. Example: previous 1,000,000 and now 1,200,000 gives 200,000, which is under
     * the limit, so the call returns.
     */
    public static void refreshAddress(Activity activity) {
        if (activity == null || !identity(activity) || !allowed(activity) ||
                !"authorized".equals(permission(activity)) || !configure(activity, true)) return;
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            long previous = prefs(activity).getLong("lastAddressRefreshAt", 0);
            if (registrationPending || now < previous || (previous > 0 && now - previous < 300000L)) return;
            JSONObject current = privateState(activity);
            current.remove("token");
            current.remove("pendingTap");
            // The timestamp is saved only after the token removal is written, so a failed write
            // does not use up the five-minute window.
            if (!privateState(activity, current)) return;
            prefs(activity).edit().putLong("lastAddressRefreshAt", now).commit();
        }
        register(activity);
    }

    /**
     * A fid must be exactly 22 characters of letters, digits, "_" or "-". Other kinds must be 40
     * to 4096 characters with no whitespace or control characters. Consent and permission are
     * checked again under the lock because they may change in between.
     */
    static void registered(Context context, String token, String kind) {
        if (!identity(context) || !allowed(context) || !"authorized".equals(permission(context))) return;
        boolean valid = "fid".equals(kind) ? token != null && token.matches("[A-Za-z0-9_-]{22}") :
            token != null && token.length() >= 40 && token.length() <= 4096 &&
            !token.matches(".*[\\s\\p{Cntrl}].*");
        if (!valid) {
            lastError = "registration_invalid";
            return;
        }
        synchronized (LOCK) {
            if (!allowed(context) || !"authorized".equals(permission(context))) return;
            JSONObject current = privateState(context);
            // A stored installation id takes precedence over a later token.
            if ("token".equals(kind) && "fid".equals(current.optString("addressKind")) &&
                    !current.optString("token").isEmpty()) return;
            try {
                current.put("token", token);
                current.put("addressKind", kind);
                // lastError is cleared only when the new address is actually written.
                if (privateState(context, current)) lastError = "";
            } catch (Exception ignored) { lastError = "private_storage_unavailable"; }
        }
    }

    static void unregistered(Context context, String token) {
        synchronized (LOCK) {
            JSONObject current = privateState(context);
            // A null token removes whatever is stored; otherwise only a matching token is removed,
            // so a late callback for an older token leaves a newer one in place.
            if (token == null || token.equals(current.optString("token"))) {
                current.remove("token");
                privateState(context, current);
            }
        }
    }

    /**
     * Local state is cleared first so callbacks arriving meanwhile fail the consent checks.
     * Firebase is touched only when an app exists, because FirebaseMessaging.getInstance needs the
     * default app.
     */
    public static void disable(Activity activity) {
        if (activity == null) return;
        synchronized (LOCK) {
            notificationScope = "";
            scopeLoaded = true;
            scopePersisted = false;
            prefs(activity).edit().putBoolean("enabled", false).remove("lastForegroundEvent").commit();
            JSONObject current = privateState(activity);
            current.remove("token");
            current.remove("pendingTap");
            current.remove("notificationScope");
            privateState(activity, current);
            clearNotifications(activity);
            try {
                if (!FirebaseApp.getApps(activity).isEmpty()) {
                    FirebaseMessaging messaging = FirebaseMessaging.getInstance();
                    messaging.setAutoInitEnabled(false);
                    // Starts a new unregister only when none is running, so repeated disables do
                    // not stack requests.
                    if (unregistration == null || unregistration.isComplete())
                        unregistration = messaging.unregister();
                }
            } catch (Exception ignored) { lastError = "unregister_pending"; }
        }
    }

    /**
     * Failures while listing or cancelling are ignored; untagged notifications are left alone.
     */
    private static void clearNotifications(Context context) {
        try {
            for (StatusBarNotification item : manager(context).getActiveNotifications()) {
                if (TAG.equals(item.getTag())) manager(context).cancel(item.getTag(), item.getId());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Names follow the language of the first configured locale. Re-creating an existing channel id
     * can refresh its name and description, but its behavior settings stay as first created.
     */
    private static void createChannels(Context context) {
        boolean portuguese = context.getResources().getConfiguration().getLocales().get(0)
            .getLanguage().equals("pt");
        NotificationChannel rewards = new NotificationChannel(
            REWARDS,
            portuguese ? "Recompensas e calendário" : "Rewards and attendance",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        rewards.setDescription(portuguese ? "Avisos opcionais de recompensas conquistadas." :
            "Optional alerts for rewards you earned.");
        rewards.enableVibration(false);
        rewards.setShowBadge(false);
        NotificationChannel marketing = new NotificationChannel(
            MARKETING,
            portuguese ? "Retorno e novidades" : "Return reminders and news",
            NotificationManager.IMPORTANCE_DEFAULT
        );
        marketing.setDescription(portuguese ? "Lembretes e novidades que você autorizou." :
            "Reminders and news you opted into.");
        marketing.enableVibration(false);
        marketing.setShowBadge(false);
        manager(context).createNotificationChannel(rewards);
        manager(context).createNotificationChannel(marketing);
    }

    /**
     * The payload is parsed and gated before the lock so obvious rejections are cheap. A title or
     * body that PushPayload.text turns into null drops the message.
     */
    static void receive(Context context, Map<String, String> data) {
        long now = System.currentTimeMillis();
        PushPayload payload = PushPayload.parse(data, now);
        if (payload == null || !identity(context) || !allowed(context, payload.category) ||
                !"authorized".equals(permission(context))) return;
        String title = PushPayload.text(data.get("ps_title"), 80);
        String body = PushPayload.text(data.get("ps_body"), 240);
        if (title == null || body == null) return;
        synchronized (LOCK) {
            if (!allowed(context, payload.category) || !scopeAllowed(context, payload) ||
                    !"authorized".equals(permission(context))) return;
            SharedPreferences values = prefs(context);
            // Drops a redelivery of the last shown payload id.
            if (payload.id.equals(values.getString("lastShown", ""))) return;
            ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(process);
            // While the game is visible the event is handed to it instead of being shown.
            if (isGameVisible() || process.importance ==
                    ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                values.edit().putString("lastForegroundEvent", payload.id).commit();
                return;
            }
            // The hour passed to cadence is taken in the device's default time zone.
            Calendar local = Calendar.getInstance();
            JSONArray retained = new JSONArray();
            JSONArray shownHistory;
            try { shownHistory = new JSONArray(values.getString("shownHistory", "[]")); }
            catch (Exception ignored) { shownHistory = new JSONArray(); }
            // optLong gives 0 for entries that are not numbers.
            long[] history = new long[shownHistory.length()];
            for (int index = 0; index < history.length; index++)
                history[index] = shownHistory.optLong(index);
            // PushCadence decides admission from now, the last shown time, the local hour and
            // history; a refusal leaves the stored history unchanged.
            if (!PushCadence.admit(
                    now,
                    values.getLong("lastShownAt", 0L),
                    local.get(Calendar.HOUR_OF_DAY),
                    history
            )) return;
            for (int index = 0; index < shownHistory.length(); index++) {
                long value = shownHistory.optLong(index);
                // Keeps entries from the last 604,800,000 ms (seven days) that are not in the
                // future, so history is pruned only when a notification is admitted.
                if (value > now - 7L * 24L * 60L * 60L * 1000L && value <= now)
                    retained.put(value);
            }
            // Re-creating the channels here refreshes their localized names after a language
            // change.
            createChannels(context);
            int small = context.getResources().getIdentifier("ps_push_small", "drawable", context.getPackageName());
            if (small == 0) {
                lastError = "notification_icon_missing";
                return;
            }
            Intent open = new Intent(context, ObreNixPushOpenActivity.class)
                .setAction("com.obrenix.push.OPEN." + payload.id);
            for (Map.Entry<String, String> item : payload.values().entrySet())
                open.putExtra(item.getKey(), item.getValue());
            PendingIntent contentIntent = PendingIntent.getActivity(
                context, payload.id.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String channel = "rewards".equals(payload.category) ? REWARDS : MARKETING;
            Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(small).setColor(0xffa952ed).setContentTitle(title).setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body)).setContentIntent(contentIntent)
                .setAutoCancel(true).setOnlyAlertOnce(true).setShowWhen(true).setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setTimeoutAfter(Math.max(1L, payload.expires - now)).build();
            try {
                // Tag plus fixed id 1 means each new notification replaces the previous one.
                manager(context).notify(TAG, 1, notification);
                // History, lastShown and lastShownAt are updated only after notify succeeds.
                retained.put(now);
                values.edit().putString("lastShown", payload.id).putLong("lastShownAt", now)
                    .putString("shownHistory", retained.toString()).commit();
            } catch (SecurityException ignored) { lastError = "permission_denied"; }
        }
    }

    /**
     * Rebuilds the payload from eight named extras, with absent ones as null. The tap is stored
     * only after consent and scope pass again under the lock.
     */
    static void storeTap(Context context, Intent intent) {
        if (intent == null || !identity(context)) return;
        Map<String, String> data = new HashMap<>();
        for (String key : new String[] {
            "ps_v", "ps_id", "ps_scope", "ps_route", "ps_tab", "ps_category", "ps_index", "ps_exp"
        }) data.put(key, intent.getStringExtra(key));
        PushPayload payload = PushPayload.parse(data, System.currentTimeMillis());
        if (payload == null || !allowed(context, payload.category)) return;
        synchronized (LOCK) {
            if (!allowed(context, payload.category) || !scopeAllowed(context, payload)) return;
            try {
                JSONObject current = privateState(context);
                current.put("pendingTap", new JSONObject(payload.values()));
                privateState(context, current);
            } catch (Exception ignored) {
                lastError = "private_storage_unavailable";
            }
        }
    }

    /**
     * pendingTap is removed and written back before validation, so each tap is handed out at most
     * once, even when it is then rejected.
     */
    public static String consumeTap(Activity activity) {
        if (activity == null) return "";
        synchronized (LOCK) {
            JSONObject current = privateState(activity);
            JSONObject pendingObject = current.optJSONObject("pendingTap");
            current.remove("pendingTap");
            privateState(activity, current);
            if (pendingObject == null) return "";
            try {
                Map<String, String> data = new HashMap<>();
                for (String key : new String[] {
                    "ps_v", "ps_id", "ps_scope", "ps_route", "ps_tab", "ps_category", "ps_index", "ps_exp"
                }) data.put(key, pendingObject.optString(key));
                // Parsing uses the current time, so validation reflects the moment of consumption
                // rather than the moment of the tap.
                PushPayload pending = PushPayload.parse(data, System.currentTimeMillis());
                return pending == null || !allowed(activity, pending.category) ||
                        !scopeAllowed(activity, pending) ? "" : new JSONObject(pending.localValues()).toString();
            } catch (Exception ignored) { return ""; }
        }
    }

    /**
     * Opens this app's notification settings page, started on the UI thread.
     */
    public static void openSettings(Activity activity) {
        if (activity == null) return;
        activity.runOnUiThread(() -> {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
        });
    }
}
