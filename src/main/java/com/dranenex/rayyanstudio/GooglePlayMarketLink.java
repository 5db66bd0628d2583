package com.dranenex.rayyanstudio;

import android.content.Context;
import android.widget.Toast;

public class GooglePlayMarketLink {

    public void runIntent(Context contex) {

        String absoluteSubLink = contex.getApplicationContext().getResources()
                .getString(R.string.Googleplay_1602556544_e4fc16f25d_sublink);

        if (com.dranenex.rayyanstudio.MarketLauncher.isAmazonMarket()) {
            String pkg = com.dranenex.rayyanstudio.MarketLauncher.extractPackageName(absoluteSubLink);
            if (pkg.length() > 0) {
                com.dranenex.rayyanstudio.MarketLauncher.openMarketLink(contex, "amzn://apps/" + pkg, "http://www.amazon.com/gp/mas/dl/" + pkg);
            } else {
                Toast.makeText(contex, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (com.dranenex.rayyanstudio.MarketLauncher.isCustomMarket()) {
            String url = com.dranenex.rayyanstudio.MarketLauncher.getCustomMarketUrl(contex, absoluteSubLink);
            // A null or empty custom URL does nothing, with no toast as in the Amazon branch.
            if (url != null && !url.equals(""))
                com.dranenex.rayyanstudio.MarketLauncher.openMarketLink(contex, url, url);
        } else {
            String link;
            if (absoluteSubLink.startsWith("details?") || absoluteSubLink.startsWith("developer?"))
                link = "http://play.google.com/store/apps/";
            else if (absoluteSubLink.startsWith("dev?"))
                link = "https://play.google.com/store/apps/";
            else
                link = "http://play.google.com/store/";

            // Both forms are built from the same sublink: the market: scheme and the matching web
            // address.
            com.dranenex.rayyanstudio.MarketLauncher.openMarketLink(contex, "market://" + absoluteSubLink, link + absoluteSubLink);

        }
    }
}
