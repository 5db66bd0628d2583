package com.dranenex.rayyanstudio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store pages. Which store the build is for is a static setting: Google Play unless set.
 */
public class MarketLauncher {
    public enum Market { GOOGLE_PLAY, AMAZON, CUSTOM }

    static Market market = Market.GOOGLE_PLAY;

    public static boolean isAmazonMarket() {
        return market == Market.AMAZON;
    }

    public static boolean isCustomMarket() {
        return market == Market.CUSTOM;
    }

    /** The id= value of a sublink such as "details?id=com.example", or "" when it names none. */
    public static String extractPackageName(String sublink) {
        String query = Uri.parse("http://x/" + sublink).getQueryParameter("id");
        return query == null ? "" : query;
    }

    /** The custom store's address for a sublink, from a string resource; "" when none is set. */
    public static String getCustomMarketUrl(Context context, String sublink) {
        String base = context.getString(R.string.custom_market_url);
        return base.length() > 0 ? base + sublink : "";
    }

    /** Opens the store address, the web address when no app takes it, else shows a toast. */
    public static void openMarketLink(Context context, String marketUri, String webUrl) {
        for (String address : new String[] { marketUri, webUrl }) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // try the next address
            }
        }
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
