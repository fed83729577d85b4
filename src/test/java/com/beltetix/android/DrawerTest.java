/*
 * Robolectric tests drive the drawer menu of the main screen after login. They check each result
 * in the test server's state, the bdpPrefs preferences, the static LUser fields, or the screens
 * and dialogs that open. pick fires a menu item by its id as if it were tapped, and dialogShown
 * waits for the newest dialog to be open and returns it. So a typical test logs in, picks an item
 * and then acts on the dialog that follows. The tests cover the one-time terms dialog, choosing
 * and preloading a language, the about screen and changelog, and logout with and without a
 * network.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beltetix.android.utils.LUser;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.nostra13.universalimageloader.core.ImageLoader;

import dev.b3nedikt.restring.Restring;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class DrawerTest extends AppTestBase {
    /**
     * Runs the item's action through the menu directly, without opening the drawer first.
     */
    private static void pick(Activity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    private static Dialog dialogShown() {
        // Both checks are needed because the latest dialog can be one that was shown earlier and
        // already dismissed.
        waitFor("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void termsMustBeAgreedOnce() {
        MainActivity main = login("tester2@demo.example", "TEST_PASSWORD");
        Dialog terms = dialogShown();
        // The terms dialog must ignore the back key, so it is still showing afterwards.
        terms.onBackPressed();
        assertTrue(terms.isShowing());
        terms.findViewById(R.id.btn_agree).performClick();
        waitFor("dialog closed", () -> !terms.isShowing());
        // optString gives an empty string for a missing key, so a non-empty value means a date was
        // stored for user 102, the account just logged in.
        assertFalse(server.state.user(102).optString("tech_accepted_terms_date").isEmpty());
        // The empty default makes a missing key fail, just as a wrong value would.
        assertEquals("YES", main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).getString("termsAgreed", ""));
    }

    @Test
    public void pickingALanguageTranslatesTheScreen() {
        MainActivity main = login();
        // A one-element array lets the anonymous callback replace the activity it holds, since
        // captured locals cannot be reassigned.
        Activity[] current = {main};
        ((Application) RuntimeEnvironment.getApplication()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // Changing the language recreates the screen; the new instance arrives here, and later
            // lookups must use it instead of main.
            public void onActivityCreated(Activity a, Bundle b) { current[0] = a; }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            public void onActivityDestroyed(Activity a) { }
        });
        pick(main, R.id.nav_language);
        AlertDialog languages = (AlertDialog) dialogShown();
        ListView list = languages.getListView();
        assertEquals("English", list.getItemAtPosition(list.getCheckedItemPosition()));
        // Row 1 is the language that the assertions below show is stored as es-ES.
        shadowOf(list).performItemClick(1);
        // Waits until a new activity has been created, which shows the screen was recreated rather
        // than updated in place.
        waitFor("screen recreated", () -> current[0] != main);
        assertEquals("es-ES", main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).getString("language", ""));
        TabLayout tabs = current[0].findViewById(R.id.tabs);
        // Tab titles are CharSequences, so contentEquals compares them without toString; the wait
        // gives translations time to arrive after the new screen exists.
        waitFor("translated tab", () -> "Siguiente".contentEquals(tabs.getTabAt(0).getText()));
        assertEquals("Idioma", ((NavigationView) current[0].findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_language).getTitle().toString());
    }

    @Test
    public void aSavedLanguageIsLoadedAtStartBeforeLogin() {
        // what Global.onCreate does for a saved language, before anyone is logged in
        Global.getTranslationsForLocale(RuntimeEnvironment.getApplication().getBaseContext(), "es-ES", null);
        // Strings resolve through Restring's wrapped context, so this waits until R.string.next
        // comes back in Spanish before any screen is built.
        waitFor("translations", () -> "Siguiente".equals(Restring.wrapContext(RuntimeEnvironment.getApplication()).getString(R.string.next)));
        TabLayout tabs = login().findViewById(R.id.tabs);
        // The first screen after login already shows the translated text, with no wait.
        assertEquals("Siguiente", tabs.getTabAt(0).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndLocationAndClearsTheImageCache() {
        MainActivity main = login();
        // The about screen shows these static values as the last known location.
        LUser.lastAddress = "1 Main St, Springfield, USA";
        LUser.lastLocationTime = 1700000000000L;
        pick(main, R.id.nav_help);
        AboutActivity about = start(AboutActivity.class, nextStarted(AboutActivity.class));
        assertEquals("5.0.2", ((TextView) about.findViewById(R.id.tvAppVersion)).getText().toString());
        String location = ((TextView) about.findViewById(R.id.tvLastKnownLocation)).getText().toString();
        // Only the prefix is fixed: the address, a line break and the date up to the @.
        assertTrue(location, location.startsWith("1 Main St, Springfield, USA\nNovember 14 @"));

        // Puts a small bitmap in the image loader's memory cache so that clearing it can be seen.
        ImageLoader.getInstance().getMemoryCache().put("img", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        about.findViewById(R.id.btnClearCache).performClick();
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().isEmpty());

        pick(main, R.id.nav_changelog);
        // The changelog text sits in the dialog's standard message view.
        TextView changes = dialogShown().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.changelog_text), changes.getText().toString());
    }

    @Test
    public void withNoNetworkATranslationReportsItsFailureAndLogoutStillLogsOut() {
        MainActivity main = login();
        // commit writes synchronously, so the regId is stored before the steps below run.
        main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit().putString("regId", "reg-1").commit();
        // Lets the replies to requests made at login be handled while still online, so going
        // offline cannot cut them off.
        waitFor("start-up replies", AppTestBase::repliesHandled);
        // The returned Runnable restores the network; running it in finally keeps a failed
        // assertion from leaving later tests offline.
        Runnable online = offline();
        try {
            // null means no answer yet; the callback sets true or false once the request ends.
            Boolean[] failed = {null};
            Global.getTranslationsForLocale(main, "en-US", (isError, response) -> failed[0] = isError);
            waitFor("translation failure", () -> failed[0] != null);
            assertTrue(failed[0]);

            pick(main, R.id.nav_logout);
            ((AlertDialog) dialogShown()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Logout still reaches the login screen when there is no network.
            nextStarted(LoginActivity.class);
        } finally {
            online.run();
        }
        assertEquals("", LUser.Token);
    }

    @Test
    public void logoutClearsTheUser() {
        MainActivity main = login();
        pick(main, R.id.nav_logout);
        AlertDialog confirm = (AlertDialog) dialogShown();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent loginScreen = nextStarted(LoginActivity.class);
        // Masks the flags: a set bit means the login screen starts with the earlier task cleared.
        assertTrue((loginScreen.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertEquals("", LUser.Token);
        // The default of x makes a removed key fail, so each value must be stored as empty, and
        // userInfoObj as an empty JSON object.
        assertEquals("", main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).getString("token", "x"));
        assertEquals("", main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).getString("fullname", "x"));
        assertEquals("{}", main.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).getString("userInfoObj", "x"));
    }
}
