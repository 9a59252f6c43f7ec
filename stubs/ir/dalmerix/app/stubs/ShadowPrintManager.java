package ir.dalmerix.app.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's print service, which Robolectric lacks: PrintManager.print() takes the
 * job and keeps what it was handed, as the print spooler would. Registered in robolectric.properties.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {
    /** The last job handed on, or null. */
    public static String jobName;
    public static PrintDocumentAdapter adapter;
    public static PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter documentAdapter, PrintAttributes printAttributes) {
        jobName = name;
        adapter = documentAdapter;
        attributes = printAttributes;
        return null;
    }
}
