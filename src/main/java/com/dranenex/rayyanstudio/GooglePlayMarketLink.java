package com.dranenex.rayyanstudio;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayMarketLink {

    public void runIntent(Context context) {

        String absoluteSubLink = context.getApplicationContext().getResources()
                .getString(R.string.Googleplay_1602556544_e4fc16f25d_sublink);

        if (MarketLauncher.isAmazonMarket()) {
            String pkg = MarketLauncher.extractPackageName(absoluteSubLink);
            // An empty package name cannot form an Amazon link, so the user gets a toast instead.
            if (pkg.length() > 0) {
                MarketLauncher.openMarketLink(context, "amzn://apps/" + pkg, "http://www.amazon.com/gp/mas/dl/" + pkg);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (MarketLauncher.isCustomMarket()) {
            String url = MarketLauncher.getCustomMarketUrl(context, absoluteSubLink);
            // A null or empty custom URL opens nothing and, unlike the Amazon branch, shows no
            // toast.
            if (url != null && !url.equals(""))
                MarketLauncher.openMarketLink(context, url, url);
        } else {
            String link;
            // The web prefix depends on the sub-link's form. details? and developer? go under the
            // apps path over http, dev? under the apps path over https, and anything else under
            // the store root, with the sub-link appended unchanged.
            if (absoluteSubLink.startsWith("details?") || absoluteSubLink.startsWith("developer?"))
                link = "http://play.google.com/store/apps/";
            else if (absoluteSubLink.startsWith("dev?"))
                link = "https://play.google.com/store/apps/";
            else
                link = "http://play.google.com/store/";

            MarketLauncher.openMarketLink(context, "market://" + absoluteSubLink, link + absoluteSubLink);

        }
    }
}
