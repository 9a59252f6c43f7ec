package ir.dalmerix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the state of one native file-picking handshake in shared preferences: the form the
 * page was on, the live request and the delivered result. Entries expire after
 * {@link #MAX_AGE_MS}.
 *
 * Every entry point is synchronized. Callers of {@link #take} that arrive while a picking is
 * still in progress are deferred and answered once a delivery arrives or the handshake ends.
 */
final class PickStore {

    /**
     * Log tag shared with PickedMedia, so one filter shows the whole handshake.
     */
    private static final String TAG = "DalmeRixPick";
    private static final String PREFS = "dalmerix.pick";
    private static final String KEY_REQUEST = "request";
    private static final String KEY_DELIVERY = "delivery";
    private static final String KEY_FORM = "form";

    /** How one picking handshake ended; the wire names are what the page receives. */
    enum Status {
        PICKED("picked"),
        CANCELED("canceled"),
        FAILED("failed");

        final String wire;

        Status(String wire) {
            this.wire = wire;
        }
    }

    /** One stored request, as the store remembers it between JavaScript calls. */
    static final class Request {

        final MediaKind kind;
        final boolean multiple;
        final long startedAt;

        Request(MediaKind kind, boolean multiple, long startedAt) {
            this.kind = kind;
            this.multiple = multiple;
            this.startedAt = startedAt;
        }
    }

    /**
     * Guarded by the class lock, since every entry point is synchronized. Waiters are called while
     * that lock is held.
     */
    private static final List<Consumer<JSObject>> waiters = new ArrayList<>();

    /** Set while picked files are being prepared; {@link #take} defers while it holds. */
    private static boolean preparing;

    private PickStore() {}

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stored entries older than this are treated as gone. */
    static final long MAX_AGE_MS = 30 * 60 * 1000L;

    static final int MAX_STATE_CHARS = 256_000;

    /**
     * Negative ages, from a clock set back, count as stale like old ones. MAX_AGE_MS is 1,800,000
     * ms, so an entry written 31 minutes ago is gone.
     */
    private static boolean fresh(long at) {
        long age = System.currentTimeMillis() - at;
        return age >= 0 && age <= MAX_AGE_MS;
    }

    private static JSONObject read(Context context, String key) {
        String raw = prefs(context).getString(key, null);
        if (raw == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(raw);
            // A missing "at" reads as 0, far in the past, so that entry always counts as expired.
            if (fresh(object.optLong("at", 0L))) {
                return object;
            }
        } catch (JSONException ignored) {
            // A torn or foreign value: dropped like every expired one.
        }
        // Reading has a side effect: an expired or unparsable entry is deleted on the spot.
        prefs(context).edit().remove(key).commit();
        return null;
    }

    private static void write(Context context, String key, JSONObject object) {
        try {
            // Overwrites any "at" already in the object, so every write restarts the entry's
            // lifetime.
            object.put("at", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        if (!prefs(context).edit().putString(key, object.toString()).commit()) {
            Log.w(TAG, "Could not persist " + key);
        }
    }

    /**
     * Remember the page the user is about to leave for the picker: its address, the
     * serialized state of its form and how many files the form accepts.
     */
    static synchronized void rememberForm(Context context, String href, String state, int maxFiles) {
        JSONObject form = new JSONObject();
        try {
            form.put("href", href);
            form.put("state", state);
            form.put("maxFiles", maxFiles);
        } catch (JSONException ignored) {
            // Nothing is written on failure, so an earlier form stays.
            return;
        }
        write(context, KEY_FORM, form);
    }

    /** Drop the remembered form. */
    static synchronized void forgetForm(Context context) {
        prefs(context).edit().remove(KEY_FORM).commit();
    }

    /** How many files the remembered form allowed, 0 when unknown. */
    static synchronized int requestedMaxFiles(Context context) {
        JSONObject form = read(context, KEY_FORM);
        return form != null ? Math.max(0, form.optInt("maxFiles", 0)) : 0;
    }

    /**
     * The address a recreated WebView should load: the remembered form's path on the given
     * origin, as long as a request, a delivery or a preparation is pending; null otherwise.
     */
    static synchronized String resumeUrl(Context context, String origin) {
        // Each read here also deletes the entry if it has expired.
        if (read(context, KEY_REQUEST) == null && read(context, KEY_DELIVERY) == null && !preparing) {
            return null;
        }
        JSONObject form = read(context, KEY_FORM);
        if (form == null) {
            return null;
        }
        String href = form.optString("href", "");
        if (!isSitePath(href) || origin == null) {
            return null;
        }
        Uri base = Uri.parse(origin);
        if (base.getScheme() == null || base.getAuthority() == null) {
            return null;
        }
        return base.getScheme() + "://" + base.getAuthority() + href;
    }

    /**
     * Only absolute paths on the same origin: no protocol-relative references, no
     * backslashes, at most 2048 characters.
     */
    static boolean isSitePath(String href) {
        // "//host" would be protocol-relative. Browsers treat a backslash like a slash in http(s)
        // URLs, so both could leave the origin.
        return href != null
                && href.startsWith("/")
                && !href.startsWith("//")
                && !href.contains("\\")
                && href.length() <= 2048;
    }

    // ---- marking the live request ------------------------------------------------------

    /** Remember a request that has just been handed to the picker; drops any earlier delivery. */
    static synchronized void startRequest(Context context, MediaKind kind, boolean multiple) {
        JSONObject request = new JSONObject();
        try {
            request.put("kind", kind.name());
            request.put("multiple", multiple);
        } catch (JSONException ignored) {
            return;
        }
        // An older delivery is dropped first so that take cannot answer this new request with a
        // stale result.
        prefs(context).edit().remove(KEY_DELIVERY).commit();
        write(context, KEY_REQUEST, request);
    }

    static synchronized Request request(Context context) {
        JSONObject request = read(context, KEY_REQUEST);
        if (request == null) {
            return null;
        }
        MediaKind kind;
        try {
            kind = MediaKind.valueOf(request.optString("kind", ""));
        } catch (IllegalArgumentException ignored) {
            // An unknown or missing kind falls back to IMAGES.
            kind = MediaKind.IMAGES;
        }
        // startedAt is the time the request was last written.
        return new Request(kind, request.optBoolean("multiple", false), request.optLong("at", 0L));
    }

    /** Drop the live request marker. */
    static synchronized void finishRequest(Context context) {
        prefs(context).edit().remove(KEY_REQUEST).commit();
    }

    // ---- settling -------------------------------------------------------------------------

    /** A request the live page has already answered: request and form go, deferred takers get none. */
    static synchronized void completeLive(Context context) {
        // Cleared so that a later take answers at once instead of deferring again.
        preparing = false;
        prefs(context).edit().remove(KEY_REQUEST).remove(KEY_FORM).commit();
        answerWaitersWithNothing();
    }

    /**
     * Forget the request and everything that came of it, and answer every deferred taker
     * with {@code none}.
     */
    static synchronized void abandonAll(Context context) {
        preparing = false;
        prefs(context).edit()
                .remove(KEY_REQUEST)
                .remove(KEY_DELIVERY)
                .remove(KEY_FORM)
                .commit();
        answerWaitersWithNothing();
    }

    private static void answerWaitersWithNothing() {
        if (waiters.isEmpty()) {
            return;
        }
        // Works on a copy. A waiter may re-enter take on this thread (the lock is reentrant) and
        // add itself to the list during the loop.
        List<Consumer<JSObject>> pending = new ArrayList<>(waiters);
        waiters.clear();
        for (Consumer<JSObject> waiter : pending) {
            // Each waiter gets its own object.
            JSObject nothing = new JSObject();
            nothing.put("status", "none");
            waiter.accept(nothing);
        }
    }

    /** Mark whether picked files are currently being prepared. */
    static synchronized void setPreparing(boolean active) {
        preparing = active;
    }

    /** File the outcome of the picking and answer the deferred takers. */
    static synchronized void deliver(
            Context context,
            Status status,
            List<PickedFile> files
    ) {
        preparing = false;
        JSONObject delivery = new JSONObject();
        try {
            JSONArray list = new JSONArray();
            for (PickedFile file : files) {
                JSONObject entry = new JSONObject();
                entry.put("id", file.id);
                entry.put("name", file.name);
                entry.put("type", file.type);
                entry.put("size", file.size);
                list.put(entry);
            }
            delivery.put("status", status.wire);
            delivery.put("files", list);
        } catch (JSONException ignored) {
            return;
        }
        // The request marker goes, but resumeUrl still resolves through the stored delivery.
        prefs(context).edit().remove(KEY_REQUEST).commit();
        write(context, KEY_DELIVERY, delivery);
        // The delivery is read back from disk. If the commit failed, the first waiter gets none.
        flushWaiters(context);
    }

    /**
     * The page asking to collect. Answers now when a delivery is stored or nothing is
     * pending (then with {@code none}); defers while files are being prepared or a request
     * is still live.
     */
    static synchronized void take(Context context, Consumer<JSObject> waiter) {
        JSONObject delivery = read(context, KEY_DELIVERY);
        // Defers only while nothing is delivered and a preparation or a live request could still
        // produce something.
        if (delivery == null && (preparing || read(context, KEY_REQUEST) != null)) {
            waiters.add(waiter);
            return;
        }
        // collect consumes the delivery, so a second take gets none.
        waiter.accept(collect(context, delivery));
    }

    /** The first deferred taker gets the delivery, every other one gets none. */
    private static void flushWaiters(Context context) {
        if (waiters.isEmpty()) {
            return;
        }
        JSObject result = collect(context, read(context, KEY_DELIVERY));
        List<Consumer<JSObject>> pending = new ArrayList<>(waiters);
        waiters.clear();
        // Only the first waiter can get the files, because collect deletes the delivery. The
        // others share one none object.
        pending.get(0).accept(result);
        JSObject none = new JSObject();
        none.put("status", "none");
        for (int i = 1; i < pending.size(); i++) {
            pending.get(i).accept(none);
        }
    }

    /**
     * Build the result object for exactly one consumer; the delivery and the form are
     * removed from disk once taken.
     */
    private static JSObject collect(Context context, JSONObject delivery) {
        JSObject result = new JSObject();
        if (delivery == null) {
            // Nothing was delivered, so the form is dropped as well; the handshake is over.
            prefs(context).edit().remove(KEY_FORM).commit();
            result.put("status", "none");
            return result;
        }
        JSONObject form = read(context, KEY_FORM);
        // A delivery without a status is passed on as none.
        result.put("status", delivery.optString("status", "none"));
        if (form != null) {
            result.put("href", form.optString("href", ""));
            result.put("state", form.optString("state", ""));
        }
        JSArray files = new JSArray();
        JSONArray list = delivery.optJSONArray("files");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry == null) {
                    continue;
                }
                String id = entry.optString("id", "");
                JSObject file = new JSObject();
                file.put("name", entry.optString("name", "photo"));
                file.put("type", entry.optString("type", ""));
                file.put("size", entry.optLong("size", 0));
                // The URL uses the stored id and name; PickedMedia.resolveWebPath reads back only
                // the id.
                file.put("url", PickedMedia.webPath(id, entry.optString("name", "photo")));
                files.put(file);
            }
        }
        result.put("files", files);
        // One-shot: once read, the delivery and the form are gone from disk.
        prefs(context).edit().remove(KEY_DELIVERY).remove(KEY_FORM).commit();
        return result;
    }

    /** The ids a filed delivery references — the sweeper must not delete what they point at. */
    static synchronized List<String> heldFileIds(Context context) {
        List<String> ids = new ArrayList<>();
        // read drops an expired delivery, so its files lose this protection after MAX_AGE_MS.
        JSONObject delivery = read(context, KEY_DELIVERY);
        JSONArray list = delivery == null ? null : delivery.optJSONArray("files");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                JSONObject entry = list.optJSONObject(i);
                if (entry != null) {
                    // An entry without an id adds an empty string.
                    ids.add(entry.optString("id", ""));
                }
            }
        }
        return ids;
    }

    /** One finished file, as a delivery stores it. */
    static final class PickedFile {

        final String id;
        final String name;
        final String type;
        final long size;

        PickedFile(String id, String name, String type, long size) {
            this.id = id;
            this.name = name;
            this.type = type;
            this.size = size;
        }
    }
}
