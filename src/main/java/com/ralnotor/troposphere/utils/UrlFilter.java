/*
 * Decides how a navigated URL should be handled and opens URLs outside the app. filterUrl checks
 * the URL path against the rule list from the config key url_filter.filter_list and returns a jump
 * mode, or null. handleExternalUrl sends PDF paths through a background copy of the cached bytes
 * into a shared file, and every other URL straight to openExternalUrl. openExternalUrl launches a
 * VIEW intent and shows an error dialog if launching fails.
 */
package com.ralnotor.troposphere.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.WebCache;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class UrlFilter {

    public static final String JUMP_OS_BROWSER = "os_browser";

    private static final String JUMP_APP_BROWSER = "app_browser";

    private static final String JUMP_INTERNAL = "internal";

    /**
     * Read once when the instance is created; if the config has no list, filterUrl skips matching
     * and returns null.
     */
    private final JSONArray filterList = Config.getArray("url_filter.filter_list");

    private TroposphereActivity mActivity;

    public UrlFilter(TroposphereActivity activity) {
        mActivity = activity;
    }

    /**
     * Writes the bytes under a fixed name in the document dir, so each call overwrites the
     * previous PDF. Returns a content URI from the FileProvider authority (package name plus
     * .fileprovider) that other apps can open.
     */
    private Uri copyPdfToFile(byte[] pdfData) throws Exception {
        File outFile = new File(IOUtil.getDocumentDir(mActivity, null), "file.pdf");
        FileOutputStream fos = new FileOutputStream(outFile);
        try {
            fos.write(pdfData);
        } finally {
            fos.close();
        }

        return FileProvider.getUriForFile(mActivity, mActivity.getPackageName() + ".fileprovider",
                outFile);
    }

    /**
     * Reads the cache and writes the file off the calling thread, then posts the launch to the
     * main looper. Cached, non-empty data that is written opens as a content URI; missing data or
     * a failed write falls back to the original URL.
     */
    private void copyPdfToFile(final String url) {
        (new Thread() {

            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());

                byte[] data = WebCache.getInstance().getCachedData(url);
                if (data != null && data.length > 0) {
                    // we have the data cached, copy the pdf to the document dir
                    try {
                        Uri pdfUri = copyPdfToFile(data);
                        handler.post(() -> {
                            openExternalUrl(pdfUri.toString());
                        });
                        // Returning here skips the fallback post below, so only one launch is
                        // posted.
                        return;
                    } catch (Exception e) {
                        // empty
                    }
                }
                // open the original url externally
                handler.post(() -> {
                    openExternalUrl(url);
                });
            }

        }).start();
    }

    /**
     * Other apps cannot read a content URI without a grant, so each package whose activity
     * resolves the intent gets read permission on the URI before launch.
     */
    private void grantFilePermissions(Intent intent, Uri uri) {
        // let every app that can handle the intent read the file
        List<ResolveInfo> resInfoList = mActivity.getPackageManager().queryIntentActivities(intent, 0);
        for (ResolveInfo resolveInfo : resInfoList) {
            mActivity.grantUriPermission(resolveInfo.activityInfo.packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
    }

    private boolean isPdfUrl(String url) {
        // Case-insensitive suffix test on whatever string the caller passes; for example
        // "Report.PDF" lowercases to "report.pdf" and matches.
        return url.toLowerCase().endsWith(".pdf");
    }

    private void openExternalUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);

            if (url.startsWith("content")) {
                grantFilePermissions(intent, uri);
            }

            NotificationCenter.postNotification("navigation.external_jump", "url", url);
            mActivity.startActivity(intent);
        }
        catch (Exception e) {
            final AlertDialog ad = new AlertDialog.Builder(mActivity).create();
            // mailto links get the email message, PDF paths get the PDF message, and anything else
            // gets the generic activity-not-found message.
            String alertMsg = Config.getString(
                    url.toLowerCase().startsWith("mailto:") ? "lang.error.android.email_activity_not_found"
                            : isPdfUrl(Utils.removeParams(Utils.removeFragment(url)))
                                    ? "lang.error.android.pdf_activity_not_found"
                                    : "lang.error.android.activity_not_found");
            ad.setMessage(alertMsg);
            ad.setTitle(Config.getString("lang.label.error"));
            ad.setButton(AlertDialog.BUTTON_POSITIVE, Config.getString("lang.label.ok"),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ad.dismiss();
                        }
                    });
            ad.show();
        }
    }

    public String filterUrl(String url) {
        String path = Utils.unifyPath(Utils.removeParams(Utils.removeFragment(url)));
        String jumpMode = null;

        if (filterList != null) {
            // Every rule is checked and nothing breaks out of the loop, so when several rules
            // match, the last one in the list decides the mode.
            for (JSONObject filterRule : filterList.toJSONList()) {
                JSONObject match = filterRule.getJSONObject("match");
                boolean matches = true;
                for (String matchKey : match.keySet()) {
                    String expr = Utils.unifyPath((String) match.get(matchKey));
                    boolean matchResult = true;
                    // Keys other than prefix, suffix and exact leave matchResult true, so they
                    // never reject a path, and a rule with an empty match object matches every
                    // path. For example, for path /docs/a, a prefix rule /docs followed by an
                    // exact rule /docs/a both match, and the later exact rule wins.
                    switch (matchKey) {
                        case "prefix":
                            matchResult = path.startsWith(expr);
                            break;
                        case "suffix":
                            matchResult = path.endsWith(expr);
                            break;
                        case "exact":
                            matchResult = path.equals(expr);
                            break;
                    }
                    matches &= matchResult;
                }

                if (matches) {
                    String handler = filterRule.optString("handler", null);
                    if (handler != null) {
                        switch (handler) {
                            case "app_browser":
                            // Both browser handlers map to the OS browser mode; any other handler
                            // string means internal.
                            case "os_browser":
                                jumpMode = JUMP_OS_BROWSER;
                                break;
                            default:
                                jumpMode = JUMP_INTERNAL;
                                break;
                        }
                    }
                    else {
                        // rules without a handler use the "external" flag
                        boolean ext = filterRule.getBoolean("external");
                        jumpMode = ext ? JUMP_OS_BROWSER : JUMP_INTERNAL;
                    }
                }
            }
        }
        return jumpMode;
    }

    public void handleExternalUrl(String url) {
        if (isPdfUrl(Utils.removeParams(Utils.removeFragment(url)))) {
            copyPdfToFile(url);
        }
        else {
            openExternalUrl(url);
        }
    }
}
