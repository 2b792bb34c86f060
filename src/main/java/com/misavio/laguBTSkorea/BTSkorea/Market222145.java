package com.misavio.laguBTSkorea.BTSkorea;

import android.content.Context;
import android.widget.Toast;

/**
 * Provides support for any specific links within the project that have specific rules required to handle
 * opening them for each store.
 */
public class Market222145 {
    public void runIntent(Context context){
        Context applicationContext = context.getApplicationContext();
        final String subLink = applicationContext.getResources().getString(R.string.Market222145_sublink);
        if(MarketLinks.isAmazonStore()) {
            final String asin = MarketLinks.getAmazonAsin(subLink);
            // An empty ASIN leads only to the "unable to open" toast.
            if(asin.length() > 0) {
                MarketLinks.openUri(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            }
            else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if(MarketLinks.isAlternateStore()) {
            String theURI = MarketLinks.getAlternateStoreUri(context, subLink);
            // Nothing happens, silently, when the alternate store gives back null or an empty
            // string.
            if(theURI != null && !theURI.equals(""))
                MarketLinks.openUri(context, theURI, theURI);
        }
        else {
            String webUri;
            String directUri = "market://" + subLink; //opens in Google Play Store by default
            // The prefix decides the web path: "details?" and "developer?" go under "/store/apps/"
            // over http, "dev?" goes under "/store/apps/" over https, and any other prefix goes
            // directly under "/store/".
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
