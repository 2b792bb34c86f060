/*
 * Opens one store link, whose sub-link comes from a string resource, in whichever store
 * MarketLinks reports. For Amazon it uses the ASIN extracted from the sub-link; for an alternate
 * store it uses the URI that store returns. Otherwise it builds Google Play URIs. Each openUri
 * call gets a direct URI plus a web fallback.
 */
package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;
import android.widget.Toast;

/**
 * Provides support for any specific links within the project that have specific rules required to handle
 * opening them for each store.
 */
public class Market222144 {
    public void runIntent(Context context){
        Context applicationContext = context.getApplicationContext();
        final String subLink = applicationContext.getResources().getString(R.string.Market222144_sublink);
        if(MarketLinks.isAmazonStore()) {
            final String asin = MarketLinks.getAmazonAsin(subLink);
            // If no ASIN is found, a toast is shown and no link is opened.
            if(asin.length() > 0) {
                MarketLinks.openUri(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(MarketLinks.isAlternateStore()) {
            String theURI = MarketLinks.getAlternateStoreUri(context, subLink);
            // A null or empty alternate URI opens nothing and shows no message.
            if(theURI != null && !theURI.equals(""))
                MarketLinks.openUri(context, theURI, theURI);
        }
        else {
            String webUri;
            String directUri = "market://" + subLink; //opens in Google Play Store by default
            if (subLink.startsWith("details?") || subLink.startsWith("developer?"))
                webUri = "http://play.google.com/store/apps/" + subLink;
            else if (subLink.startsWith("dev?"))
                webUri = "https://play.google.com/store/apps/" + subLink;
            else
                webUri = "http://play.google.com/store/" + subLink;

            MarketLinks.openUri(context, directUri, webUri);
        }
    }
}
