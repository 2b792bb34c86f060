/*
 * Answers the store questions with fixed values and opens store links, falling back to a web
 * address.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Decides which store the app's store links open and opens them. This build is for Google Play.
 */
public class MarketLinks {
    public static boolean isAmazonStore() {
        return false;
    }

    public static boolean isAlternateStore() {
        return false;
    }

    /** The ASIN that a sublink names with "asin=", or "" when it names none. */
    public static String getAmazonAsin(String subLink) {
        // The sublink is appended to a fixed hierarchical uri so that Uri can parse its query.
        // Example: ?asin=B1 yields B1, and a sublink without that parameter yields an empty
        // string.
        Uri uri = Uri.parse("amzn://apps/" + subLink);
        String asin = uri.getQueryParameter("asin");
        return asin != null ? asin : "";
    }

    /** No alternate store is set up for this build, so there is no alternate address. */
    public static String getAlternateStoreUri(Context context, String subLink) {
        return null;
    }

    /** Opens the store's own address, or the web address when nothing handles the first. */
    public static void openUri(Context context, String directUri, String webUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(directUri));
        // resolveActivity returns null when no installed app handles the store address, and the
        // web address is used instead.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
        }
    }
}
