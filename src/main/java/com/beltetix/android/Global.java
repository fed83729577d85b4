/*
 * Sets up app-wide services when the process starts: the image loader, the SSL context, string
 * replacement for the saved language, and a first download of translations for that language. It
 * also owns one lazily built Volley queue that the rest of the app reaches through the static
 * sInstance, so onCreate must assign sInstance before anything enqueues a request.
 * getTranslationsForLocale switches the platform locale at once and then fetches key and
 * translation pairs. It converts them with translationsJsonToMap and hands them to Restring, and
 * with no callback it also makes that locale current.
 */
package com.beltetix.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.DisplayMetrics;

import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import dev.b3nedikt.restring.Restring;
import dev.b3nedikt.reword.RewordInterceptor;
import dev.b3nedikt.viewpump.ViewPump;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Global extends MultiDexApplication {
    /**
     * Set in onCreate. Static code such as getTranslationsForLocale uses it to reach the request
     * queue, so it is null until the application has been created.
     */
    public static Global sInstance;

    /**
     * Filled by initImageLoader. Screens call displayImage on it, so it is only usable after
     * onCreate has run.
     */
    public static ImageLoader imageLoader;

    public static JSONObject brandsAndDistributors;

    /**
     * Tag given to every request that arrives without one, so cancelPendingRequests with this
     * value drops all of them at once.
     */
    private final String TAG = "DEFAULT";

    private static void initImageLoader(Context context) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inJustDecodeBounds = false;
        bitmapOptions.inPurgeable = true;

        // RGB_565 stores 2 bytes per pixel instead of 4, and IN_SAMPLE_POWER_OF_2 shrinks a large
        // image by repeated halving, so a 4000-pixel-wide photo shown in a 1000-pixel view is
        // decoded at quarter size. Each load waits 100 ms before it starts.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnLoading(0)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .delayBeforeLoading(100)
                .build();

        File cacheDir = StorageUtils.getCacheDirectory(context);

        // LIFO makes the most recently requested image load first. Files on disk are dropped once
        // they are older than 2592000 seconds, which is 30 days.
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.MIN_PRIORITY)
                .diskCache(new LimitedAgeDiskCache(cacheDir, 2592000L))
                .defaultDisplayImageOptions(options)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();
        // The singleton must be initialised before getInstance is used for display calls.
        ImageLoader.getInstance().init(configuration);
        imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the translation request at the end of this method, because that request
        // is enqueued through sInstance.
        sInstance = this;
        initImageLoader(getApplicationContext());

        Utils.initializeSSLContext(getApplicationContext());

        SharedPreferences bdpPreferences = getSharedPreferences("bdpPrefs", MODE_PRIVATE);
        // Falls back to en-EN when no language has been saved.
        final String localeTag = bdpPreferences.getString("language", "en-EN");
        final Locale newLocale = Locale.forLanguageTag(localeTag);

        // Restring must be initialised before setLocale. The ViewPump interceptor rewrites
        // inflated views so they show Restring's strings.
        Restring.init(this);
        ViewPump.init(RewordInterceptor.INSTANCE);
        Restring.setLocale(newLocale);
        // A null callback means a successful download also makes this locale current in Restring.
        Global.getTranslationsForLocale(getBaseContext(), localeTag, null);
    }

    private RequestQueue mRequestQueue;

    /**
     * Built on first use, so a process that never sends a request never creates the queue.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    /**
     * A null or empty tag is replaced by TAG.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty
        req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(req);
    }

    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing when no queue was ever created, rather than creating one just to cancel.
     */
    public void cancelPendingRequests(Object tag) {
        if (mRequestQueue != null) {
            mRequestQueue.cancelAll(tag);
        }
    }

    /**
     * Turns the response's result array into a map from android_key to translation. Entries that
     * are not objects are skipped. A missing result array, or a missing key in any entry, stops
     * the loop, and the pairs read so far are still returned.
     */
    private static Map<String, ? extends CharSequence> translationsJsonToMap(JSONObject trans) {
        Map<String, CharSequence> translations = new ArrayMap<>();
        try {
            JSONArray jArr = trans.getJSONArray("result");
            for (int i = 0; i < jArr.length(); i++) {
                JSONObject obj = jArr.optJSONObject(i);
                if (obj != null) {
                    translations.put(obj.getString("android_key"), obj.getString("translation"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return translations;
    }

    /**
     * Switches the device locale right away, then asks the server for the translations of the
     * language part of localeTag. With a callback, the callback gets true on any error and false
     * after the strings are stored, which leaves the locale choice to the caller. Without a
     * callback, errors are only logged and success makes the locale current.
     */
    public static void getTranslationsForLocale(Context context, String localeTag, AsyncTaskListener<Boolean, JSONObject> callback) {
        // The request needs the user's token, so it is loaded from saved settings when none is in
        // memory.
        if (LUser.Token.length() == 0) {
            LUser.loadSharedPrefs(context);
        }


        // Only the language part is sent, upper-cased, so de-AT becomes DE.
        String paramsTrans = ApiUtils.prepareRequestURLWithParams("TechnicianAPIver2.GetAndroidTranslationsByLngCode", ApiUtils.serializeStringForParam(localeTag.split("-")[0].toUpperCase()));
        Utils.l(paramsTrans);
        Locale l = Locale.forLanguageTag(localeTag);
        try {
            // The default locale and the resource configuration change before the download, so the
            // platform uses the new language even if the request fails.
            Locale.setDefault(l);
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.setLocale(l);
            res.updateConfiguration(conf, dm);
            JsonObjectRequest jsObjTransRequest = new JsonObjectRequest
                    (Request.Method.GET, paramsTrans, null, object -> {
                        // The body carries a server error, so no strings are stored.
                        if (object.has("error")) {
                            if (callback != null) {
                                callback.onCallBack(true, null);
                            } else {
                                Utils.l(object.optString("error"));
                            }
                            return;
                        }
                        Map<String, ? extends CharSequence> trans = translationsJsonToMap(object);
                        Restring.putStrings(l, trans);
                        if (callback != null) {
                            callback.onCallBack(false, null);
                        } else {
                            Restring.setLocale(l);
                        }
                    }, error -> {
                        Utils.l(error.getMessage());
                        if (callback != null) {
                            callback.onCallBack(true, null);
                        }
                    });
            // Sent with the default tag.
            Global.sInstance.addToRequestQueue(jsObjTransRequest);
        } catch (Exception e) { // this will catch any exception, because they are all descended from Exception
            e.printStackTrace();
        }
    }
}
