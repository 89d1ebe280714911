/*
 * Holds a fixed table from browser package names to the resource ID name of the view that shows
 * that browser's address, so a caller can tell whether an app is a known browser and which view to
 * read its URL from. The table is filled once in the constructor and never changes afterward. Both
 * lookups scan the table from the start and compare package names with a case-sensitive equals,
 * stopping at the first match. For an unknown or null package name the check returns false and the
 * ID lookup returns an empty string.
 */
package com.prirator.Service;

import java.util.ArrayList;
import java.util.List;

public class BrowserDictionary {
    /**
     * Scanned in insertion order; a package name added twice would only ever return its first ID.
     */
    private List<Browser> browserDictionary;

    /**
     * Several packages share one view ID, such as "url_bar", "url_field", "url_bar_title" or
     * "mozac_browser_toolbar_url_view", because each entry names only the view, not how to reach
     * it.
     */
    public BrowserDictionary() {
        this.browserDictionary = new ArrayList<>();
        this.browserDictionary.add(new Browser("com.android.chrome", "url_bar"));
        this.browserDictionary.add(new Browser("com.chrome.beta", "url_bar"));
        this.browserDictionary.add(new Browser("org.chromium.chrome", "url_bar"));
        this.browserDictionary.add(new Browser("com.android.browser", "url"));
        this.browserDictionary.add(new Browser("com.brave.browser", "url_bar"));
        this.browserDictionary.add(new Browser("com.opera.browser", "url_field"));
        this.browserDictionary.add(new Browser("com.opera.browser.beta", "url_field"));
        this.browserDictionary.add(new Browser("com.opera.mini.native", "url_field"));
        this.browserDictionary.add(new Browser("com.opera.touch", "addressbarEdit"));
        this.browserDictionary.add(new Browser("com.chrome.dev", "url_bar"));
        this.browserDictionary.add(new Browser("com.chrome.canary", "url_bar"));
        this.browserDictionary.add(new Browser("com.google.android.apps.chrome", "url_bar"));
        this.browserDictionary.add(new Browser("com.google.android.apps.chrome_dev", "url_bar"));
        this.browserDictionary.add(new Browser("org.codeaurora.swe.browser", "url_bar"));
        this.browserDictionary.add(new Browser("org.iron.srware", "url_bar"));
        this.browserDictionary.add(new Browser("com.sec.android.app.sbrowser", "location_bar_edit_text"));
        this.browserDictionary.add(new Browser("com.sec.android.app.sbrowser.beta", "location_bar_edit_text"));
        // This entry holds two IDs joined by a comma in one string. getViewIdByPackageName returns
        // the whole string unchanged, so any caller that needs a single ID has to split it on the
        // comma.
        this.browserDictionary.add(new Browser("com.yandex.browser", "bro_omnibar_address_title_text,bro_omnibox_collapsed_title"));
        this.browserDictionary.add(new Browser("org.mozilla.firefox", "url_bar_title"));
        this.browserDictionary.add(new Browser("org.mozilla.firefox_beta", "url_bar_title"));
        this.browserDictionary.add(new Browser("org.mozilla.fennec_aurora", "url_bar_title"));
        this.browserDictionary.add(new Browser("org.mozilla.fennec_fdroid", "url_bar_title"));
        this.browserDictionary.add(new Browser("org.mozilla.focus", "display_url"));
        this.browserDictionary.add(new Browser("org.mozilla.klar", "display_url"));
        this.browserDictionary.add(new Browser("org.mozilla.fenix", "mozac_browser_toolbar_url_view"));
        this.browserDictionary.add(new Browser("org.mozilla.fenix.nightly", "mozac_browser_toolbar_url_view"));
        this.browserDictionary.add(new Browser("org.mozilla.reference.browser", "mozac_browser_toolbar_url_view"));
        this.browserDictionary.add(new Browser("com.ghostery.android.ghostery", "search_field"));
        this.browserDictionary.add(new Browser("org.adblockplus.browser", "url_bar_title"));
        this.browserDictionary.add(new Browser("com.htc.sense.browser", "title"));
        this.browserDictionary.add(new Browser("com.amazon.cloud9", "url"));
        this.browserDictionary.add(new Browser("mobi.mgeek.TunnyBrowser", "title"));
        this.browserDictionary.add(new Browser("com.nubelacorp.javelin", "enterUrl"));
        this.browserDictionary.add(new Browser("com.jerky.browser2", "enterUrl"));
        this.browserDictionary.add(new Browser("com.mx.browser", "address_editor_with_progress"));
        this.browserDictionary.add(new Browser("com.mx.browser.tablet", "address_editor_with_progress"));
        this.browserDictionary.add(new Browser("com.linkbubble.playstore", "url_text"));
        this.browserDictionary.add(new Browser("com.ksmobile.cb", "address_bar_edit_text"));
        this.browserDictionary.add(new Browser("acr.browser.lightning", "search"));
        this.browserDictionary.add(new Browser("acr.browser.barebones", "search"));
        this.browserDictionary.add(new Browser("com.microsoft.emmx", "url_bar"));
        this.browserDictionary.add(new Browser("com.duckduckgo.mobile.android", "omnibarTextInput"));
        // The ID is stored exactly as written; nothing here checks that a view with this name
        // exists.
        this.browserDictionary.add(new Browser("mark.via.gp", "aw"));
        this.browserDictionary.add(new Browser("org.bromite.bromite", "url_bar"));
        this.browserDictionary.add(new Browser("com.kiwibrowser.browser", "url_bar"));
        this.browserDictionary.add(new Browser("com.ecosia.android", "url_bar"));
        this.browserDictionary.add(new Browser("com.qwant.liberty", "url_bar_title"));
        this.browserDictionary.add(new Browser("jp.co.fenrir.android.sleipnir", "url_text"));
        this.browserDictionary.add(new Browser("jp.co.fenrir.android.sleipnir_black", "url_text"));
        this.browserDictionary.add(new Browser("jp.co.fenrir.android.sleipnir_test", "url_text"));
        this.browserDictionary.add(new Browser("com.vivaldi.browser", "url_bar"));
        this.browserDictionary.add(new Browser("com.feedback.browser.wjbrowser", "addressbar_url"));
        this.browserDictionary.add(new Browser("com.mi.globalbrowser", "url"));
    }

    /**
     * Gives the same answer as asking getViewIdByPackageName for a non-empty result, because no
     * entry in the table has an empty ID.
     */
    public boolean checkIsBrowserInDictionary(String packageName) {
        for (int i = 0; i < this.browserDictionary.size(); i++) {
            if (this.browserDictionary.get(i).getPackageName().equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The empty string, not null, marks a missing package, so callers must test for emptiness
     * rather than for null.
     */
    public String getViewIdByPackageName(String packageName) {
        for (int i = 0; i < this.browserDictionary.size(); i++) {
            if (this.browserDictionary.get(i).getPackageName().equals(packageName)) {
                return this.browserDictionary.get(i).getUrlViewId();
            }
        }
        return "";
    }

    /**
     * An entry of the table. Its getters are private, but the enclosing class can still call them
     * because Java lets an outer class reach the private members of its nested classes.
     */
    private class Browser {
        private String packageName;
        private String urlViewId;

        private Browser(String packageName, String urlViewId) {
            this.packageName = packageName;
            this.urlViewId = urlViewId;
        }

        private String getPackageName() {
            return packageName;
        }

        private String getUrlViewId() {
            return urlViewId;
        }

        /**
         * The table only builds entries through the constructor; these setters would change an
         * entry in place for every later lookup.
         */
        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public void setUrlViewId(String urlViewId) {
            this.urlViewId = urlViewId;
        }
    }
}
