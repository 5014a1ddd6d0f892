package com.cydebex.speedflex.utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the tabs: toasts, number and date formats, the result pop-up animation
 * and the report mail.
 */
public class Utils {

    private static final String FILE_PROVIDER_AUTHORITY = "com.cydebex.speedflex.database.CachedFileProvider";

    private static final long POPUP_ANIMATION_MS = 300;

    public static void showToast(Context context, String message, int duration) {
        if (context != null) {
            Toast.makeText(context, message, duration).show();
        }
    }

    /**
     * '.' as the decimal mark and no grouping, whatever the device's locale, so the text parses
     * back with Float.parseFloat.
     */
    public static DecimalFormat getDoubleZeroFormatter() {
        return new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public static DecimalFormat getSingleZeroFormatter() {
        return new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    }

    public static String getDate(long milliSeconds, String dateFormat) {
        return new SimpleDateFormat(dateFormat, Locale.ENGLISH).format(new Date(milliSeconds));
    }

    /**
     * Slides the view down into place. Callable from any thread.
     */
    public static void expand(final View view, Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.animate().cancel();
                view.setTranslationY(-view.getHeight());
                view.setVisibility(View.VISIBLE);
                view.animate().translationY(0).setDuration(POPUP_ANIMATION_MS).setListener(null);
            }
        });
    }

    /**
     * Slides the view up out of sight and then hides it. Callable from any thread.
     */
    public static void collapse(final View view, Context context) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                view.animate().cancel();
                view.animate().translationY(-view.getHeight()).setDuration(POPUP_ANIMATION_MS)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                view.animate().setListener(null);
                                view.setVisibility(View.GONE);
                                view.setTranslationY(0);
                            }
                        });
            }
        });
    }

    /**
     * Opens an e-mail intent with each report that was made attached through the FileProvider. The
     * Uris hold plain file paths, as SendMail returns them; a null Uri is left out.
     */
    public static void sendMail(Uri pdfUri, Uri csvUri, Uri kmlUri, Context context) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (Uri report : new Uri[] { pdfUri, csvUri, kmlUri }) {
            if (report != null) {
                uris.add(FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, new File(report.toString())));
            }
        }
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");
        emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Acme Meter Reports");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n-Powered by Acme Networks");
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(emailIntent, "Choose application"));
    }
}
