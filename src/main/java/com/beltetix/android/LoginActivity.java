/*
 * Signs a user in and lets them request a password reset link. A login posts the username and
 * password as a form to AuthApi.GetAuthToken and stores the returned token in LUser.Token.
 * onCallBack then drives the next steps: an empty token shows an error, a token starts
 * LUser.GetUserInfo with this activity as listener, and a later call with a non-null response and
 * no error saves the user and opens MainActivity. The reset pane sends the entered email on a
 * background task that blocks on a Volley future, and four quick-fill buttons can preset the login
 * fields from a system property.
 */
package com.beltetix.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.beltetix.android.utils.ApiUtils;
import com.beltetix.android.utils.AsyncTaskListener;
import com.beltetix.android.utils.FormPostRequest;
import com.beltetix.android.utils.LUser;
import com.beltetix.android.utils.Utils;

import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements AsyncTaskListener<Boolean, JSONObject> {
    private EditText edtUsername;
    private EditText edtPassword;
    /**
     * Login pane. The forgot-password link swaps it for llForgotPassword, and only a sent reset
     * link swaps it back.
     */
    private LinearLayout llLogin;
    private LinearLayout llForgotPassword;
    private EditText edtForgotPassEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        llLogin = (LinearLayout) findViewById(R.id.llLogin);
        llForgotPassword = (LinearLayout) findViewById(R.id.llForgotPassword);

        edtForgotPassEmail = (EditText) findViewById(R.id.edtForgotPassEmail);
        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        // Enter on the password field hides the keyboard and submits, as the login button does.
        // Returning false lets the key event go on to the field.
        edtPassword.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                            // Passing null works because OnLoginClick never reads its view
                            // argument.
                            OnLoginClick(null);
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        findViewById(R.id.tvForgotPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llLogin.setVisibility(View.GONE);
                llForgotPassword.setVisibility(View.VISIBLE);
            }
        });
        findViewById(R.id.tvPrivacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/Privacy.aspx"));
                startActivity(browserIntent);
            }
        });
        findViewById(R.id.btnForgotPass).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input made only of whitespace counts as empty and gets the same toast.
                if (edtForgotPassEmail.getText().toString().trim().length() == 0) {
                    Toast.makeText(LoginActivity.this, R.string.email, Toast.LENGTH_LONG).show();
                } else {
                    new SendPassResetLinkTask().execute();
                }
            }
        });

    }

    /**
     * Maps the quick-fill buttons 1, 2, 3 and C to entries 0 to 3 of the setting read in fill.
     */
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn1:
                fill(0);
                break;
            case R.id.btn2:
                fill(1);
                break;
            case R.id.btn3:
                fill(2);
                break;
            case R.id.btnC:
                fill(3);
                break;
        }
    }

    /**
     * Fills both fields from the setting bdp.quickLogins: "user:password" for the buttons 1, 2, 3
     * and C in turn, comma-separated. The app itself holds no account; without the setting the
     * fields stay as they are.
     */
    private void fill(int button) {
        // With "a:x,b:y", button 2 picks b and y. The limit of 2 keeps any further colons in the
        // password, so "u:p:q" fills u and p:q. An entry without a colon, or a button past the end
        // of the list, changes nothing.
        String[] logins = System.getProperty("bdp.quickLogins", "").split(",");
        String[] login = button < logins.length ? logins[button].split(":", 2) : new String[0];
        if (login.length == 2) {
            edtUsername.setText(login[0]);
            edtPassword.setText(login[1]);
        }
    }

    /**
     * The username is checked first, so when both fields are empty only the username gets the
     * error and the focus. view may be null when this is called from the Enter key.
     */
    public void OnLoginClick(View view) {
        // Reset errors.
        edtUsername.setError(null);
        edtPassword.setError(null);

        boolean cancel = false;
        View focusView = null;

        // Check that username and password are filled in.
        if (edtUsername.getText().length() == 0) {
            // The required message is a format string filled with the field's hint.
            edtUsername.setError(String.format(getString(R.string.required), edtUsername.getHint()));
            focusView = edtUsername;
            cancel = true;
        } else if (edtPassword.getText().length() == 0) {
            edtPassword.setError(String.format(getString(R.string.required), edtPassword.getHint()));
            focusView = edtPassword;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            EditText edtPassword = (EditText) findViewById(R.id.edtPassword);
            InputMethodManager imm = (InputMethodManager) edtPassword.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(edtPassword.getWindowToken(), 0);
            // The spinner stays visible until an error path hides it or the next screen opens.
            findViewById(R.id.pbrLoginLoading).setVisibility(View.VISIBLE);
            GetToken(((EditText) findViewById(R.id.edtUsername)).getText().toString(),
                    ((EditText) findViewById(R.id.edtPassword)).getText().toString());
        }
    }

    @Override
    public void onCallBack(Boolean isError, JSONObject parsedResponse) {
        // There are three outcomes. An error with no response means the token request failed. No
        // error and no response means a token was just stored, so user details are fetched next
        // with this activity as listener. A non-null response without error saves LUser, then
        // starts MainActivity with CLEAR_TOP and the finish extra and closes this screen.
        if (isError && parsedResponse == null) {
            // error
            Toast.makeText(this, R.string.invalid_credentials, Toast.LENGTH_LONG).show();
            findViewById(R.id.pbrLoginLoading).setVisibility(View.INVISIBLE);
        } else {
            if (parsedResponse == null) {
                LUser.GetUserInfo(this);
            } else {
                if (!isError) {
                    LUser.saveSharedPrefs(this);
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("finish", true);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                }
            }
        }
    }

    /**
     * Builds the unauthenticated request URL from the two serialized fields and posts it as a
     * form. The outcome comes back through onCallBack.
     */
    public void GetToken(String username, String password) {
        String methodName = "AuthApi.GetAuthToken";
        String params = ApiUtils.prepareURLParamsNoAuth(
                ApiUtils.serializeStringForParam(username),
                ApiUtils.serializeStringForParam(password));

        methodName = ApiUtils.prepareRequestURL(101, methodName, params);
        // The fields go in a form body, as CheckListAPIver2.UpdateChecklist sends them, so the
        // password is not part of the URL.
        JsonObjectRequest jsObjRequest = new FormPostRequest
                (methodName, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // A server error with a message is shown as it is and ends the attempt.
                        JSONObject errJson = response.optJSONObject("error");
                        if (errJson != null && errJson.has("message")) {
                            Toast.makeText(LoginActivity.this, errJson.optString("message"), Toast.LENGTH_SHORT).show();
                            findViewById(R.id.pbrLoginLoading).setVisibility(View.INVISIBLE);
                            return;
                        }

                        try {
                            String token;
                            // Only a non-object result is taken as the token. An object result
                            // leaves LUser.Token as it was.
                            if (response.has("result")) {
                                if (!(response.get("result").getClass().getSimpleName().equals(JSONObject.class.getSimpleName()))) {
                                    token = response.optString("result", "");
                                    LUser.Token = token;
                                }
                            }
                            // An empty token reports an error. Otherwise onCallBack goes on to
                            // fetch user info.
                            onCallBack(LUser.Token.length() == 0, null);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Network or HTTP failures show Volley's message and hide the spinner.
                        Toast.makeText(LoginActivity.this, error.getMessage(), Toast.LENGTH_LONG).show();
                        findViewById(R.id.pbrLoginLoading).setVisibility(View.INVISIBLE);
                    }
                });

        // Access the RequestQueue through your singleton class.
        Global.sInstance.addToRequestQueue(jsObjRequest);
    }

    /**
     * Sends a GET and blocks until Volley answers. It returns the body, or an empty string on
     * interruption or failure. Volley delivers responses on the main thread, so this must only be
     * called off that thread, as SendPassResetLinkTask does.
     */
    private String readJson(String methodName) {
        Utils.l(methodName);
        RequestFuture<String> future = RequestFuture.newFuture();

        StringRequest jsObjRequest = new StringRequest
                (Request.Method.GET, methodName, future, future);

        Global.sInstance.addToRequestQueue(jsObjRequest);

        String result = "";
        try {
            result = future.get();
        } catch (InterruptedException | ExecutionException e) {
        }
        return result;
    }

    /**
     * Reads the email on the UI thread, calls the reset endpoint in the background, and reports
     * the outcome back on the UI thread.
     */
    private class SendPassResetLinkTask extends AsyncTask<Void, Void, Boolean> {
        String email = "";

        @Override
        protected void onPreExecute() {
            findViewById(R.id.pbrLoginLoading).setVisibility(View.VISIBLE);
            // Read here because views must not be touched from doInBackground.
            email = edtForgotPassEmail.getText().toString();
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                String methodName = "TechnicianAPIver2.SendPasswordResetLink";
                String params = ApiUtils.prepareURLParamsNoAuth(ApiUtils.serializeStringForParam(email));

                methodName = ApiUtils.prepareRequestURL(101, methodName, params);

                String jsonResult = readJson(methodName);
                // An empty body means the request failed, so the result is false.
                if (jsonResult.length() > 0) {
                    JSONObject json = new JSONObject(jsonResult);

                    if ((json.has("result"))
                            && !(json.get("result").getClass().getSimpleName().equals(JSONObject.class.getSimpleName()))) {
                        // The result must be a JSON boolean. Anything else throws, is printed, and
                        // counts as not sent.
                        return json.getBoolean("result");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean isSent) {
            findViewById(R.id.pbrLoginLoading).setVisibility(View.GONE);
            // On success the screen returns to the login pane with both fields cleared.
            if (isSent) {
                Toast.makeText(LoginActivity.this, R.string.password_sent, Toast.LENGTH_LONG).show();
                llForgotPassword.setVisibility(View.GONE);
                llLogin.setVisibility(View.VISIBLE);
                edtUsername.setText("");
                edtPassword.setText("");
            } else {
                Toast.makeText(LoginActivity.this, R.string.email_not_sent, Toast.LENGTH_LONG).show();
            }
        }
    }

}
