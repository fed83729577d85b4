/*
 * Robolectric tests of the login screen run against the test server. They cover a successful login
 * and the drawer header it fills, an update offer when the server reports a newer build, a wrong
 * password, an empty username, how the login request is sent, and the forgot-password flow.
 * loginScreen builds a fully started login screen and types a username and password into it. Tests
 * can then call the login handler or click its views.
 */
package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.beltetix.android.utils.Const;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {
    private LoginActivity loginScreen(String user, String password) {
        // setup takes the activity through create, start and resume, so its views exist and are
        // visible.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText(user);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        return login;
    }

    @Test
    public void loginOpensMainWithTheUserInTheDrawer() {
        MainActivity main = login();
        // The header is read through the activity's own field rather than looked up by id.
        View header = main.navigationViewHeader;
        assertEquals("Terry Tester", ((TextView) header.findViewById(R.id.tvCurrentUser)).getText().toString());
        assertEquals("tester1@demo.example", ((TextView) header.findViewById(R.id.tvEmail)).getText().toString());
    }

    @Test
    public void newerBuildOnTheServerOffersTheUpdate() {
        // a plain-text reply may end in a line break
        server.state.appBuild = "104\n";
        login();
        // The offer is found as the newest dialog that is still open.
        waitFor("update offered", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's message, not its title, carries the download_now text.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.download_now),
                ((TextView) update.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void wrongPasswordStaysOnLogin() {
        LoginActivity login = loginScreen("tester1@demo.example", "wrong");
        // The click handler is called directly, with no view passed.
        login.OnLoginClick(null);
        waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
        // null means no activity was started, so the app stayed on the login screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(!login.isFinishing());
    }

    @Test
    public void emptyUsernameIsRequiredAndNothingIsSent() {
        LoginActivity login = loginScreen("", "TEST_PASSWORD");
        login.OnLoginClick(null);
        EditText username = login.findViewById(R.id.edtUsername);
        // Validation puts this error on the field and stops before any request is sent.
        assertEquals("Username is required", username.getError().toString());
        // No GetAuthToken call reached the server.
        assertTrue(server.callsTo("GetAuthToken").isEmpty());

        // a demo account's quick-fill button fills both fields
        assertTrue(login.findViewById(R.id.btn2).isShown());
        login.findViewById(R.id.btn2).performClick();
        assertEquals("tester2@demo.example", username.getText().toString());
    }

    @Test
    public void thePasswordTravelsInTheBodyNotInTheUrl() {
        List<String> urls = new ArrayList<>();
        // Records the URL of every request the queue finishes, including those made during login.
        Global.sInstance.getRequestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
        login();
        // Exactly one GetAuthToken call reached the server.
        assertEquals(1, server.callsTo("GetAuthToken").size());
        // The RPC endpoint was called, yet no URL names the method, so the call and its
        // parameters, the password among them, travelled in the request body.
        assertTrue(urls.toString(), urls.contains(Const.getRpcHost() + "JsonRPC.aspx"));
        assertTrue(urls.toString(), urls.stream().noneMatch(url -> url.contains("GetAuthToken")));
    }

    @Test
    public void forgotPassword() {
        LoginActivity login = loginScreen("", "");
        login.findViewById(R.id.tvForgotPass).performClick();
        // Tapping the link shows the forgot-password form.
        assertEquals(View.VISIBLE, login.findViewById(R.id.llForgotPassword).getVisibility());
        ((EditText) login.findViewById(R.id.edtForgotPassEmail)).setText("nobody@demo.example");
        login.findViewById(R.id.btnForgotPass).performClick();
        // An unknown address gets the email_not_sent toast.
        waitFor("unknown email answer", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.email_not_sent), ShadowToast.getTextOfLatestToast());

        // Clearing the toasts means the next wait sees only the answer to the second request, not
        // the earlier toast.
        ShadowToast.reset();
        ((EditText) login.findViewById(R.id.edtForgotPassEmail)).setText("tester1@demo.example");
        login.findViewById(R.id.btnForgotPass).performClick();
        waitFor("reset link sent", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(login.getString(R.string.password_sent), ShadowToast.getTextOfLatestToast());
        // After success the login form is shown again and the forgot-password form is hidden.
        assertEquals(View.VISIBLE, login.findViewById(R.id.llLogin).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.llForgotPassword).getVisibility());
    }
}
