/*
 * Takes over WebView file-input requests whose accept types are only images or videos and that do
 * not ask for capture, and opens the visual-media picker for them. open returns false for any
 * other request so the caller can fall back to Android's own chooser. A picker result goes through
 * onPicked, which prepares each item on the worker thread, and then through finish on the main
 * thread. finish either hands content URIs to the live callback or, when that callback is gone,
 * records the outcome in PickStore. The page is told of progress through a window event.
 */
package ir.dalmerix.app;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;

import com.getcapacitor.Bridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns file-input requests so image and video acceptors use Android's visual-media picker while
 * every other file type keeps Android's generic chooser.
 */
final class PhotoPicking {
    private static final String TAG = "DalmeRixPick";
    private static final String PAGE_EVENT = "servasanpicker";

    private final MainActivity activity;
    private final Context appContext;
    private final ActivityResultLauncher<PickVisualMediaRequest> pickOne;
    private final ActivityResultLauncher<PickVisualMediaRequest> pickMany;
    /**
     * A single thread prepares the items one at a time in selection order. destroy shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * The callback of the request now being shown. It is null when no request is open and after
     * the activity is recreated, when only the PickStore record is left.
     */
    private ValueCallback<Uri[]> pending;
    private MediaKind pendingKind = MediaKind.IMAGES;

    PhotoPicking(MainActivity activity) {
        this.activity = activity;
        appContext = activity.getApplicationContext();
        // A cancelled single pick yields a null Uri, which is mapped to an empty list so both
        // launchers reach onPicked with the same shape.
        pickOne = activity.registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> onPicked(uri == null ? Collections.emptyList() : Collections.singletonList(uri)));
        pickMany = activity.registerForActivityResult(
                new ActivityResultContracts.PickMultipleVisualMedia(), this::onPicked);
    }

    boolean open(WebChromeClient.FileChooserParams params, ValueCallback<Uri[]> callback) {
        // Requests that ask for capture stay with the system chooser.
        if (params.isCaptureEnabled()) return false;
        MediaKind kind = MediaKind.of(params.getAcceptTypes());
        if (kind == null) return false;
        // An earlier unanswered file input is answered with null before the new one takes its
        // place.
        cancelPending();

        boolean multipleMode = params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
        int limit = PickStore.requestedMaxFiles(appContext);
        // A limit of 1 forces the single picker even in multiple mode. With a limit of 5 the multi
        // picker opens capped at 5 items. With a limit of 0 it opens with no cap set.
        boolean multiple = multipleMode && limit != 1;
        PickVisualMediaRequest.Builder request = new PickVisualMediaRequest.Builder()
                .setMediaType(kind.pickerType());
        if (multiple && limit >= 2) request.setMaxItems(limit);

        // The request is also recorded durably so a result can be delivered after process death.
        pending = callback;
        pendingKind = kind;
        // The page's multiple mode is recorded, not the possibly narrowed picker choice.
        PickStore.startRequest(appContext, kind, multipleMode);
        try {
            if (multiple) pickMany.launch(request.build());
            else pickOne.launch(request.build());
            return true;
        } catch (ActivityNotFoundException | IllegalArgumentException noPicker) {
            // Returning false lets Android's own file chooser handle the request.
            Log.w(TAG, "No photo picker could be opened", noPicker);
            // Launch failed, so the durable record and the callback are dropped.
            PickStore.finishRequest(appContext);
            pending = null;
            return false;
        }
    }

    void cancelPending() {
        ValueCallback<Uri[]> previous = pending;
        pending = null;
        if (previous != null) {
            try {
                previous.onReceiveValue(null);
            } catch (RuntimeException ignored) {
                // The page may already have gone away.
            }
        }
    }

    void destroy() {
        worker.shutdown();
    }

    /**
     * The kind comes from the live request first, then from the durable record, then defaults to
     * images. A result with neither a callback nor a record is ignored.
     */
    private void onPicked(List<Uri> selected) {
        PickStore.Request durable = PickStore.request(appContext);
        ValueCallback<Uri[]> callback = pending;
        MediaKind kind = callback != null ? pendingKind
                : durable != null ? durable.kind : MediaKind.IMAGES;
        pending = null;

        if (callback == null && durable == null) return;
        if (selected.isEmpty()) {
            if (callback != null) {
                PickStore.completeLive(appContext);
                callback.onReceiveValue(null);
            } else {
                PickStore.deliver(appContext, PickStore.Status.CANCELED, Collections.emptyList());
            }
            return;
        }

        // Preparing the picked files can be slow; do it off the main thread.
        PickStore.setPreparing(true);
        notifyPage("preparing");
        List<Uri> selection = new ArrayList<>(selected);
        worker.execute(() -> {
            List<PickedMedia.Prepared> prepared = new ArrayList<>();
            boolean failed = false;
            for (Uri uri : selection) {
                try {
                    prepared.add(PickedMedia.prepare(appContext, uri, kind));
                } catch (Exception | OutOfMemoryError e) {
                    failed = true;
                    Log.w(TAG, "A picked item could not be read", e);
                }
            }
            boolean producedFailure = failed;
            // The result goes back to the main thread, where pending and the WebView callback are
            // handled.
            main.post(() -> finish(callback, prepared, producedFailure));
        });
    }

    private void finish(ValueCallback<Uri[]> callback,
                        List<PickedMedia.Prepared> prepared,
                        boolean failed) {
        if (callback == null || activity.isDestroyed()) {
            List<PickStore.PickedFile> files = new ArrayList<>();
            for (PickedMedia.Prepared item : prepared) {
                if (item.file != null) files.add(item.record());
            }
            // For example, three items with one read failure and two files give PICKED with two
            // files. No files but a failure, or prepared items without files, give FAILED; an
            // empty result gives CANCELED.
            PickStore.Status status = !files.isEmpty() ? PickStore.Status.PICKED
                    : failed || !prepared.isEmpty() ? PickStore.Status.FAILED
                    : PickStore.Status.CANCELED;
            PickStore.deliver(appContext, status, files);
            return;
        }

        PickStore.completeLive(appContext);
        // Items whose content URI cannot be built are skipped. When none remain, the page gets
        // null, as on cancel, together with the failed event.
        List<Uri> uris = new ArrayList<>();
        for (PickedMedia.Prepared item : prepared) {
            try {
                uris.add(item.contentUri(appContext));
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "A prepared file cannot be shared with the page", e);
            }
        }
        notifyPage(uris.isEmpty() ? "failed" : "done");
        callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
    }

    private void notifyPage(String state) {
        Bridge bridge = activity.getBridge();
        if (bridge != null && !activity.isDestroyed()) {
            // The JSON is built by concatenation, so state must be one of the fixed words passed
            // in this class.
            bridge.triggerWindowJSEvent(PAGE_EVENT, "{\"state\":\"" + state + "\"}");
        }
    }
}
