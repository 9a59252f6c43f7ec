/*
 * Serves files picked through PickedMedia to the WebView as ordinary URLs on the app's own https
 * host. respond returns null so the WebView fetches anything off the start URL's host or outside
 * PickedMedia.WEB_PREFIX. It answers with an empty 404 for Capacitor's file and content paths, for
 * non-GET requests and for paths that resolve to no file. Every response carries no-store, and a
 * found file gets a type guessed from its extension.
 */
package ir.dalmerix.app;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class LocalFiles {
    private static final String CAPACITOR_FILE = "/_capacitor_file_";
    private static final String CAPACITOR_CONTENT = "/_capacitor_content_";

    private LocalFiles() {
    }

    static WebResourceResponse respond(Context context, String startUrl, WebResourceRequest request) {
        Uri resource = request.getUrl();
        // A null return tells the WebView to load the request itself.
        if (resource == null || !isSite(resource, startUrl)) return null;

        String path = resource.getPath();
        if (path == null) return null;
        // Capacitor's own file and content proxy paths get a 404 here instead of being passed
        // through.
        if (path.startsWith(CAPACITOR_FILE) || path.startsWith(CAPACITOR_CONTENT)) return notFound();
        if (!path.startsWith(PickedMedia.WEB_PREFIX)) return null;

        // Picked files are served read-only.
        if (!"GET".equalsIgnoreCase(request.getMethod())) return notFound();

        File file = PickedMedia.resolveWebPath(context, path);
        if (file == null) return notFound();
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("Content-Length", String.valueOf(file.length()));
            headers.put("X-Content-Type-Options", "nosniff");
            return new WebResourceResponse(typeOf(file), null, 200, "OK", headers,
                    new FileInputStream(file));
        } catch (FileNotFoundException cleared) {
            // The file may have been removed since it was resolved.
            return notFound();
        }
    }

    /**
     * Only the host of startUrl is compared, and its scheme is not checked, while the request
     * itself must be https. A startUrl without a host never matches.
     */
    private static boolean isSite(Uri resource, String startUrl) {
        if (startUrl == null) return false;
        Uri server = Uri.parse(startUrl);
        return server.getHost() != null
                && server.getHost().equalsIgnoreCase(resource.getHost())
                && "https".equalsIgnoreCase(resource.getScheme());
    }

    /**
     * For example, photo.JPG gives the extension jpg and whatever type MimeTypeMap has for it. A
     * name without a dot, or an extension it does not know, falls back to
     * application/octet-stream.
     */
    private static String typeOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = dot < 0 ? null : MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase(Locale.ROOT));
        return type == null ? "application/octet-stream" : type;
    }

    private static WebResourceResponse notFound() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-store");
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
                headers, new ByteArrayInputStream(new byte[0]));
    }
}
