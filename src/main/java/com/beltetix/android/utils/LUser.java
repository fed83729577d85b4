/*
 * Keeps the signed-in technician's session in static fields, fills them from the
 * GetUserInfoAndSettings API and mirrors part of them into the "bdpPrefs" shared preferences.
 * GetUserInfo queues a Volley GET, and its listener copies the result into the statics, stores
 * termsAgreed, merges translations into Const.regionStrings, then calls saveSharedPrefs and, for a
 * LoginActivity, its onCallBack. loadSharedPrefs restores name, email, token, guid, address and
 * userInfoObj from the same file, and logout blanks them in memory and on disk. Location and
 * product-list helpers write to the same preferences file.
 */
package com.beltetix.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.beltetix.android.Global;
import com.beltetix.android.LoginActivity;
import com.beltetix.android.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LUser {

    public final static Map<Integer, JSONArray> systems = new HashMap<>();
    private static final Random rnd = new Random();
    public static String Password = "", Fullname = "";
    /**
     * Token is restored by loadSharedPrefs and cleared by logout; GetUserInfo does not set it.
     */
    public static String Email = "", Token = "";
    public static String  Guid = "";
    /**
     * A value of -1 means no fix yet; SaveLocation sets time in milliseconds since the epoch from
     * Location.getTime, and logout puts lat and long back to -1.
     */
    public static long lastLocationTime = -1;
    public static double lastLong = -1,lastLat = -1;
    public static String lastAddress = "";
    public static Integer LastUnredMessageId = 0;
    public static JSONObject userInfoObj = new JSONObject();
    public static boolean showExpenses = false;
    public static boolean enableLocationServices =true;
    public static boolean allowSystemBuilder = false;
    /**
     * getCurrentDate drops the time of day from this value.
     */
    public static Date currentDate = new Date();
    public static String units = "us";
    public static boolean allowNoTime = false;
    public static boolean allowTripEdit = false;
    public static boolean allowTechEdit = false;
    /**
     * Private, so within this class only the GetUserInfo listener sets it.
     */
    private static boolean allowSurveys = false;

    /**
     * nextInt(400) yields 0 to 399, so the id ranges from 100 to 499 inclusive.
     */
    public static int getRandomApiCallId(){
        return rnd.nextInt(400) + 100;
    }

    public static void GetUserInfo(final Activity activity){
        // Request id 100 and the API method name go into the URL; there are no parameters.
        String URL = ApiUtils.prepareRequestURL(100, "TechnicianAPIver2.GetUserInfoAndSettings",null);
        JsonObjectRequest apiCall = new JsonObjectRequest(Request.Method.GET, URL, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                setUsrObjProps( response);
            }

            void setUsrObjProps(JSONObject response){
                try {
                    // getJSONObject throws when "result" is missing or not an object, which jumps
                    // to the catch, so no field below changes, nothing is saved and LoginActivity
                    // gets no callback.
                    userInfoObj = response.getJSONObject("result");
                    // optString gives "" for a missing key, so a firstname "Ann" with no lastname
                    // yields "Ann ".
                    Fullname = userInfoObj.optString("firstname")+" "+userInfoObj.optString("lastname");
                    Email = userInfoObj.optString("email");
                    Guid = userInfoObj.optString("guid");
                    // GPS defaults to on when the key is absent; every other flag here defaults to
                    // off.
                    enableLocationServices = userInfoObj.optBoolean("enable_gps",true);
                    showExpenses = userInfoObj.optBoolean("allow_expenses",false);
                    allowSurveys = userInfoObj.optBoolean("enable_surveys",false);
                    allowNoTime = userInfoObj.optBoolean("allow_notime",false);
                    allowTripEdit = userInfoObj.optBoolean("allowTripEdit",false);
                    allowTechEdit = userInfoObj.optBoolean("allow_tech_edit",false);
                    allowSystemBuilder = userInfoObj.optBoolean("allow_system_builder",false);
                    units = userInfoObj.optString("units","us");
                    // termsAgreed is kept under its own preference key and is not part of
                    // saveSharedPrefs.
                    String termsAgreed = userInfoObj.optString("tech_accepted_terms_date");
                    SharedPreferences.Editor editor = activity.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit();
                    editor.putString("termsAgreed",termsAgreed);
                    editor.apply();

                    // Android's optString turns both a missing key and a JSON null into "null", so
                    // either case sets the currency to "$".
                    if(userInfoObj.optString("currency", "null").equals("null")){
                        userInfoObj.put("currency", "$");
                    }
                    // Each translation key and its text go into Const.regionStrings, overwriting
                    // entries with the same key.
                    if(userInfoObj.has("translations")){
                        JSONObject translations = userInfoObj.optJSONObject("translations");
                        Iterator<String> it = translations.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            Const.regionStrings.put(key, translations.optString(key));
                        }
                    }
                    // Persists the updated userInfoObj, including any "$" default added above.
                    saveSharedPrefs(activity);
                    // LoginActivity is told only on this success path, with false and an empty
                    // object.
                    if(activity instanceof LoginActivity){
                        ((LoginActivity)activity).onCallBack(false,new JSONObject());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // The request runs asynchronously, so GetUserInfo returns before any field is updated.
        Global.sInstance.addToRequestQueue(apiCall);
    }

    /**
     * Formats currentDate as MM/dd/yyyy and splits it back into numbers to build midnight of that
     * day; the month is made zero-based and the year offset by 1900 as the Date constructor needs.
     */
    public static Date getCurrentDate(){
        String curDate = Utils.formatDateTime(currentDate, "MM/dd/yyyy");
        Integer day = Integer.parseInt(curDate.split("/")[1]);
        Integer mnths = Integer.parseInt(curDate.split("/")[0])-1;
        Integer year = Integer.parseInt(curDate.split("/")[2]);
        return new Date((year-1900), mnths, day);
    }

    public static void logout(Context ctx){
        LUser.Fullname = "";
        LUser.Email = "";
        LUser.Token = "";
        LUser.Guid = "";
        LUser.userInfoObj = new JSONObject();
        LUser.lastLong = -1;
        LUser.lastLat = -1;
        SharedPreferences.Editor editor = ctx.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("termsAgreed", "");
        editor.putString("userInfoObj", "");
        // These cache keys append localized string resources, so the key names follow the current
        // locale's text.
        editor.putString("cached_trips_"+ctx.getResources().getString(R.string.previous),"");
        editor.putString("cached_trips_"+ctx.getResources().getString(R.string.next),"");
        editor.putString("cached_trips_"+ctx.getResources().getString(R.string.by_date),"");
        editor.putString("cached_trips_"+ctx.getResources().getString(R.string.pending),"");
        editor.apply();
        // This writes the just-cleared name, email, token, guid and user info, so the next
        // loadSharedPrefs reads empty values.
        saveSharedPrefs(ctx);
    }

    /**
     * Missing keys read as empty strings.
     */
    public static void loadSharedPrefs(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);
        Fullname = prefs.getString("fullname","");
        Email = prefs.getString("email","");
        Token = prefs.getString("token","");
        Guid=prefs.getString("guid","");
        lastAddress=prefs.getString("lastaddress","");
        try {
            // A missing key falls back to "{}", giving an empty object. An empty string is not
            // valid JSON, so it throws and userInfoObj keeps its in-memory value.
            userInfoObj=new JSONObject(prefs.getString("userInfoObj", "{}"));
            // showExpenses changes only when the stored object carries the key; other flags are
            // not restored here.
            if(userInfoObj.has("allow_expenses"))
                showExpenses = userInfoObj.optBoolean("allow_expenses", false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the in-memory position and time, stores lat and long as floats, and looks up and
     * stores an address for the point before applying.
     */
    public static void SaveLocation(Location location,Activity activity){
        SharedPreferences.Editor editor = activity.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit();
        lastLat = location.getLatitude();
        lastLong = location.getLongitude();
        lastLocationTime = location.getTime();
        Utils.l("provider: " + location.getProvider());
        editor.putFloat("long",(float) location.getLongitude());
        editor.putFloat("lat",(float)location.getLatitude());
        String lastAddress = Utils.getAddressFromLatLng(activity,location.getLatitude(),location.getLongitude());
        editor.putString("lastaddress",lastAddress);
        // The local lastAddress hides the field, hence the class-qualified write.
        LUser.lastAddress = lastAddress;
        editor.apply();
    }

    /**
     * Writes six session values; userInfoObj is stored as JSON text that loadSharedPrefs parses
     * back.
     */
    public static void saveSharedPrefs(Context ctx){
        SharedPreferences.Editor editor = ctx.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit();
        editor.putString("password",Password);
        editor.putString("fullname",Fullname);
        editor.putString("email",Email);
        editor.putString("token",Token);
        editor.putString("guid",Guid);
        editor.putString("userInfoObj",userInfoObj.toString());
        editor.apply();
    }

    public static void setProductList(String products,Context ctx){
        SharedPreferences.Editor editor = ctx.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE).edit();
        // The list is stored as the raw string given, not validated.
        editor.putString("products",products);
        editor.apply();
    }

    public static JSONArray getProductList(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences("bdpPrefs", Context.MODE_PRIVATE);
        try {
            // A missing key reads as "[]"; unparseable text falls through to an empty array.
            return new JSONArray(prefs.getString("products","[]"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new JSONArray();
    }
}
