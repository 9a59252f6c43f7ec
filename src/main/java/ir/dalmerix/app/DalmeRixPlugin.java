/*
 * Exposes phone features to the web page as Capacitor plugin calls: app version and install
 * source, keeping the screen on, remembering a pending pick form, saving base64 data as a file,
 * printing HTML and opening web addresses in a browser. Work that touches the activity or its
 * window is posted to the main thread, and each such task checks first that the activity is still
 * alive. When the system must ask where to save, the decoded bytes wait in pendingSave from
 * saveFile until onSaveLocationChosen runs. Printing keeps its offscreen WebView in printView,
 * which is destroyed when a newer print replaces it or when the plugin is destroyed.
 */
package ir.dalmerix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.pm.PackageInfoCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;

@CapacitorPlugin(name = "DalmeRix")
public class DalmeRixPlugin extends Plugin {
  private static final String TAG = "DalmeRixPlugin";
  /**
   * Sent to the page unchanged in the features array of info; the list does not vary by device,
   * while photo picker support is reported separately.
   */
  private static final String[] FEATURES = {
      "photoPicker", "pickResume", "saveFile", "printHtml", "openExternal", "keepAwake", "installer"
  };

  /**
   * Set just before the save-location screen opens, and cleared by the callback or by a failed
   * launch, because the callback receives only the call and the result, not the data.
   */
  private byte[] pendingSave;
  /**
   * Holds the WebView of the latest print so it stays referenced until onPageFinished starts
   * printing, and so it can be destroyed later.
   */
  private WebView printView;

  @PluginMethod
  public void info(PluginCall call) {
    Context context = getContext();
    JSObject result = new JSObject();
    try {
      // Flag 0 asks for no extra package details; if the lookup fails, the empty version values
      // below are sent instead.
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      result.put("versionName", info.versionName);
      // PackageInfoCompat returns the full long version code on every API level.
      result.put("versionCode", PackageInfoCompat.getLongVersionCode(info));
    } catch (PackageManager.NameNotFoundException e) {
      result.put("versionName", "");
      result.put("versionCode", 0);
    }
    result.put("photoPicker", ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(context));
    JSArray features = new JSArray();
    for (String feature : FEATURES) {
      features.put(feature);
    }
    result.put("features", features);
    String installer = installerOf(context);
    // JSObject.NULL keeps the key present as JSON null instead of leaving it out.
    result.put("installer", installer == null ? JSObject.NULL : installer);
    call.resolve(result);
  }

  /**
   * On Android 11 (R) and later this asks getInstallSourceInfo, and on older versions it uses
   * getInstallerPackageName; a failed lookup or any runtime exception gives null.
   */
  private static String installerOf(Context context) {
    PackageManager manager = context.getPackageManager();
    String me = context.getPackageName();
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return manager.getInstallSourceInfo(me).getInstallingPackageName();
      }
      return manager.getInstallerPackageName(me);
    } catch (PackageManager.NameNotFoundException | RuntimeException e) {
      return null;
    }
  }

  @PluginMethod
  public void keepAwake(PluginCall call) {
    // A missing or null "on" becomes false, because Boolean.TRUE.equals is false for null.
    boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
    // Window flags are changed on the main thread, so the call is resolved or rejected from inside
    // the posted task.
    getBridge().executeOnMainThread(() -> {
      Activity activity = getActivity();
      if (activity == null || activity.isFinishing()) {
        call.reject("The app is closing", "UNAVAILABLE");
        return;
      }
      if (on) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void rememberPick(PluginCall call) {
    String href = call.getString("href");
    String state = call.getString("state", "");
    // The default is 0, and a null result is also turned into 0 when it is handed to the store.
    Integer maxFiles = call.getInt("maxFiles", 0);
    if (!PickStore.isSitePath(href)) {
      call.reject("href must be a path on this site", "BAD_HREF");
      return;
    }
    // Longer state is rejected here, before it reaches the store; the limit is
    // PickStore.MAX_STATE_CHARS.
    if (state == null || state.length() > PickStore.MAX_STATE_CHARS) {
      call.reject("state is missing or too large", "BAD_STATE");
      return;
    }
    PickStore.rememberForm(getContext(), href, state, maxFiles != null ? maxFiles : 0);
    call.resolve();
  }

  @PluginMethod
  public void forgetPick(PluginCall call) {
    PickStore.forgetForm(getContext());
    call.resolve();
  }

  @PluginMethod
  public void takePendingPick(PluginCall call) {
    // The store receives call::resolve as its callback, so the store decides when the call
    // resolves and with what value.
    PickStore.take(getContext(), call::resolve);
  }

  @PluginMethod
  public void saveFile(PluginCall call) {
    String type = call.getString("type", "application/octet-stream");
    // The cleaned name is used both for the MediaStore entry and as the suggested title in the
    // document picker.
    String name = SavedFiles.safeName(call.getString("name"), type);
    // decode returns null for missing data, bad base64, empty data and data over 20 MB, and all of
    // these are reported as BAD_DATA.
    byte[] data = SavedFiles.decode(call.getString("data"));
    if (data == null) {
      call.reject("data must be base64 of at most 20 MB", "BAD_DATA");
      return;
    }
    // On Android 10 and later the file goes straight into shared storage without a prompt, and the
    // result names the relative folder, for example Download/DalmeRix.
    if (SavedFiles.canSaveDirectly()) {
      try {
        String folder = SavedFiles.saveToCollection(getContext(), name, type, data);
        JSObject result = new JSObject();
        result.put("saved", true);
        result.put("folder", folder);
        call.resolve(result);
      } catch (IOException | RuntimeException e) {
        Log.w(TAG, "Could not save a file", e);
        call.reject("The file could not be saved", "SAVE_FAILED");
      }
      return;
    }
    // On older versions the system document creator asks the user where to save; the result comes
    // back in onSaveLocationChosen.
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(type)
        .putExtra(Intent.EXTRA_TITLE, name);
    pendingSave = data;
    try {
      startActivityForResult(call, intent, "onSaveLocationChosen");
    } catch (ActivityNotFoundException e) {
      // Cleared when no app can handle the intent, so the bytes are not kept after the rejection.
      pendingSave = null;
      call.reject("Nothing on this phone can save the file", "SAVE_FAILED");
    }
  }

  /**
   * Named by its string in startActivityForResult. It takes and clears pendingSave first, so the
   * bytes are released even when the call has been lost.
   */
  @ActivityCallback
  private void onSaveLocationChosen(PluginCall call, ActivityResult result) {
    byte[] data = pendingSave;
    pendingSave = null;
    if (call == null) {
      return;
    }
    // The call was saved so it could outlive saveFile; it is released here because it finishes in
    // this method.
    getBridge().releaseCall(call);
    Uri uri = result.getData() != null ? result.getData().getData() : null;
    // A cancelled picker, a missing URI or missing bytes all resolve with saved false rather than
    // rejecting; only a failed write rejects.
    if (result.getResultCode() != Activity.RESULT_OK || uri == null || data == null) {
      JSObject cancelled = new JSObject();
      cancelled.put("saved", false);
      call.resolve(cancelled);
      return;
    }
    try {
      SavedFiles.write(getContext().getContentResolver(), uri, data);
      JSObject saved = new JSObject();
      saved.put("saved", true);
      call.resolve(saved);
    } catch (IOException | RuntimeException e) {
      Log.w(TAG, "Could not write the chosen file", e);
      call.reject("The file could not be saved", "SAVE_FAILED");
    }
  }

  @PluginMethod
  public void printHtml(PluginCall call) {
    String html = call.getString("html");
    String title = call.getString("title", "DalmeRix");
    // Compares the number of characters against the 20 MB byte limit, 20,971,520.
    if (html == null || html.isEmpty() || html.length() > SavedFiles.MAX_BYTES) {
      call.reject("html is missing or too large", "BAD_HTML");
      return;
    }
    getBridge().executeOnMainThread(() -> {
      Activity activity = getActivity();
      if (activity == null || activity.isFinishing()) {
        call.reject("The app is closing", "PRINT_FAILED");
        return;
      }
      // With script, file access and content access turned off, the offscreen view renders the
      // HTML as static markup only.
      WebView view = new WebView(activity);
      view.getSettings().setJavaScriptEnabled(false);
      view.getSettings().setAllowFileAccess(false);
      view.getSettings().setAllowContentAccess(false);
      view.setWebViewClient(new WebViewClient() {
        // Guards against onPageFinished firing more than once for one load, so the print job
        // starts once and the call is settled once.
        private boolean started;

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
          // Returning true blocks every navigation away from the loaded HTML.
          return true;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
          if (started) {
            return;
          }
          started = true;
          try {
            PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
            String name = title != null && !title.isEmpty() ? title : "DalmeRix";
            // The job is titled with the given title, or DalmeRix when the title is empty, and
            // defaults to A4 paper.
            manager.print(name, webView.createPrintDocumentAdapter(name),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
            call.resolve();
          } catch (RuntimeException e) {
            Log.w(TAG, "Printing could not start", e);
            call.reject("Printing could not start", "PRINT_FAILED");
          }
        }
      });
      // The previous print view is destroyed before the new one takes its place.
      if (printView != null) {
        printView.destroy();
      }
      printView = view;
      // Loading comes last, so the client and the printView reference are already set when
      // onPageFinished runs.
      view.loadDataWithBaseURL("about:blank", html, "text/html", "utf-8", null);
    });
  }

  @PluginMethod
  public void openExternal(PluginCall call) {
    String raw = call.getString("url");
    Uri uri = raw == null ? null : Uri.parse(raw);
    // Only absolute http and https addresses pass; for example "example.com" parses with no scheme
    // and is rejected.
    if (uri == null || (!"https".equals(uri.getScheme()) && !"http".equals(uri.getScheme()))) {
      call.reject("Only http and https addresses can be opened", "BAD_URL");
      return;
    }
    getBridge().executeOnMainThread(() -> {
      try {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE);
        getActivity().startActivity(intent);
        call.resolve();
      } catch (ActivityNotFoundException | NullPointerException e) {
        call.reject("No browser could open the address", "NO_BROWSER");
      }
    });
  }

  @Override
  protected void handleOnDestroy() {
    if (printView != null) {
      printView.destroy();
      printView = null;
    }
  }
}
