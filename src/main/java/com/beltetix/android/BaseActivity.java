/*
 * Base for the app's activities: it routes view inflation through Restring so strings can be
 * replaced at runtime, and offers a language picker. getLanguages fetches the active languages,
 * and createLanguagesDialog lists them with the stored choice checked. languageSelected saves the
 * pick, downloads its translations and, on success, switches the locale and recreates the
 * activity.
 */
package com.beltetix.android;

import android.content.SharedPreferences;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.ViewPumpAppCompatDelegate;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.Utils;

import dev.b3nedikt.restring.Restring;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Built lazily on the first getDelegate call and reused afterwards, so every caller gets the
     * same wrapped delegate.
     */
    private AppCompatDelegate appCompatDelegate = null;

    @Override
    public AppCompatDelegate getDelegate() {
        if (appCompatDelegate == null) {
            // Wrapping the default delegate with Restring::wrapContext lets views inflated through
            // it read strings from Restring rather than only from the packaged resources.
            appCompatDelegate = new ViewPumpAppCompatDelegate(
                    super.getDelegate(),
                    this,
                    Restring::wrapContext
            );
        }
        return appCompatDelegate;
    }

    public void createLanguagesDialog(JSONArray languages) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_baseline_language_24);
        builder.setTitle(R.string.language);

        // Stays -1, meaning no item is pre-checked, when no language matches the saved locale;
        // with several matches the last one wins.
        int index = -1;

        final String[] languagesStrings = new String[languages.length()];
        // The saved choice lives under "language" in the "bdpPrefs" preferences and defaults to
        // "en-EN" when nothing is stored.
        String locale = getSharedPreferences("bdpPrefs", MODE_PRIVATE).getString("language", "en-EN");
        for (int i = 0; i < languages.length(); i++) {
            languagesStrings[i] = languages.optJSONObject(i).optString("name");
            if (locale.equals(languages.optJSONObject(i).optString("locale_settings"))) {
                index = i;
            }
        }

        // which is the tapped row's index, and it lines up with the JSON array because the names
        // were added in array order.
        builder.setSingleChoiceItems(languagesStrings, index, (dialog, which) -> {
            Utils.l(languages.optJSONObject(which).toString());
            languageSelected(languages.optJSONObject(which));
            dialog.dismiss();
        });

        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }

    public void createLanguagesDialog2(JSONArray languages) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.ic_baseline_language_24);
        builder.setTitle(R.string.language);

        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(BaseActivity.this, android.R.layout.select_dialog_item);

        int index = -1;

        String locale = getSharedPreferences("bdpPrefs", MODE_PRIVATE).getString("language", "en-EN");
        for (int i = 0; i < languages.length(); i++) {
            arrayAdapter.add(languages.optJSONObject(i).optString("name"));
            if (locale.equals(languages.optJSONObject(i).optString("locale_settings"))) {
                index = i;
            }
        }

        builder.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());

        // Plain list variant: tapping a row selects it straight away, and no item is shown as
        // pre-checked.
        builder.setAdapter(arrayAdapter, (dialog, which) -> {
            Utils.l(languages.optJSONObject(which).toString());
            languageSelected(languages.optJSONObject(which));
            dialog.dismiss();
        });

        builder.show();
    }

    public void getLanguages() {

        String requestURL = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetActiveLanguages");

        Utils.l(requestURL);

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                requestURL,
                null,
                response -> {


                    // The "result" array of the response feeds the dialog directly; failures are
                    // only logged, so no dialog appears on error.
                    JSONArray languages = response.optJSONArray("result");

                    Utils.l(response.toString());

                    createLanguagesDialog(languages);
                },
                error -> {
                    Utils.l(error.getMessage());
                });

        Global.sInstance.addToRequestQueue(request); // send volley request
    }

    private void languageSelected(final JSONObject language) {
        SharedPreferences.Editor prefs = getSharedPreferences(
                "bdpPrefs", MODE_PRIVATE).edit();

        // The preference is written before the translations load, so it stays saved even when
        // loading them fails and the screen is left unchanged.
        prefs.putString("language", language.optString("locale_settings"));
        prefs.apply();

        Global.getTranslationsForLocale(getBaseContext(), language.optString("locale_settings"),
                (isError, response) -> {
                    if (isError) {
                        return;
                    }

                    try {
                        Locale locale = Locale.forLanguageTag(language.optString("locale_settings"));

                        // Restring and the resource configuration both get the new locale, then
                        // recreate rebuilds the activity so its views inflate again with the new
                        // strings.
                        Restring.setLocale(locale);

                        getResources().getConfiguration().setLocale(locale);

                        recreate();
                    } catch (Exception mex) {
                        mex.printStackTrace();
                    }

                });
    }
}
