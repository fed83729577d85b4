package com.beltetix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.beltetix.android.fragments.TripsFragment;
import com.beltetix.android.utils.Const;
import com.beltetix.android.utils.LUser;
import com.beltetix.stub.StubServer;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Runs the app under Robolectric against the stub server, which the surefire settings
 * (bdp.rpcHost, bdp.staticPrefix, bdp.s3Endpoint) point it at. The server starts once and is
 * reseeded before every test; the app's static user state is cleared as a fresh process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(URI.create(System.getProperty("bdp.rpcHost")).getPort());
        }
        server.reset();
        // The app's start (Global.onCreate) asks for translations: its reply lands before the test begins.
        waitFor("start-up requests", AppTestBase::repliesHandled);
        LUser.Token = LUser.Fullname = LUser.Email = LUser.Guid = LUser.lastAddress = "";
        LUser.userInfoObj = new JSONObject();
        LUser.lastLat = LUser.lastLong = -1;
        LUser.lastLocationTime = -1;
        LUser.units = "us";
        LUser.showExpenses = LUser.allowNoTime = LUser.allowTripEdit = LUser.allowTechEdit = LUser.allowSystemBuilder = false;
        LUser.enableLocationServices = true;
        LUser.currentDate = new Date();
        LUser.systems.clear();
        Const.regionStrings.clear();
    }

    @After
    public void stopQueue() {
        // Replies still in flight must not reach this test's screens during the next test.
        Global.sInstance.getRequestQueue().cancelAll(request -> true);
        Global.sInstance.getRequestQueue().stop();
        ImageLoader.getInstance().destroy();
    }

    /** Lets the main looper run, with the clock moving on, until the condition holds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** From now the app's requests reach no server, as when the network is gone; the returned task ends that. */
    protected static Runnable offline() {
        ProxySelector online = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return () -> ProxySelector.setDefault(online);
    }

    /** No request of the app is in flight: each reply sent has been handled. */
    protected static boolean repliesHandled() {
        return ((Set<?>) ReflectionHelpers.getField(Global.sInstance.getRequestQueue(), "mCurrentRequests")).isEmpty();
    }

    /** The next activity the app started, of the given class. */
    protected static Intent nextStarted(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        waitFor("start of " + type.getSimpleName(), () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            while (intent != null && found[0] == null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                } else {
                    intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Logs in through the login screen and opens the main screen it starts. */
    protected static MainActivity login(String email, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.OnLoginClick(null);
        Intent main = nextStarted(MainActivity.class);
        assertEquals(true, main.getBooleanExtra("finish", false));
        return start(MainActivity.class, main);
    }

    /** Taps the trip of that name in the main screen's next list and opens the trip screen it starts. */
    protected static TripActivity openTrip(MainActivity main, String name) {
        return start(TripActivity.class, tripIntent(main, R.string.next, name));
    }

    /** Taps the first trip of that name in the main screen's list of that type (R.string.next, previous, …); the intent it starts. */
    protected static Intent tripIntent(MainActivity main, int list, String name) {
        View[] row = new View[1];
        waitFor("row " + name, () -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments()) {
                if (f instanceof TripsFragment && f.getArguments().getInt("type") == list && f.getView() != null) {
                    ViewGroup rows = f.getView().findViewById(R.id.lvTripsSticky);
                    for (int i = rows.getChildCount() - 1; i >= 0; i--) {
                        if (name.equals(((TextView) rows.getChildAt(i).findViewById(R.id.tvTripTitle)).getText().toString())) {
                            row[0] = rows.getChildAt(i);
                        }
                    }
                }
            }
            return row[0] != null;
        });
        row[0].performClick();
        return nextStarted(TripActivity.class);
    }

    protected static MainActivity login() {
        return login("tester1@demo.example", "TEST_PASSWORD");
    }
}
