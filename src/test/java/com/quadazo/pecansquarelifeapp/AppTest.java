package com.quadazo.pecansquarelifeapp;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.quadazo.pecansquarelifeapp.app.UserPreferences;
import com.quadazo.pecansquarelifeapp.rest.ApiClient;
import com.quadazo.pecansquarelifeapp.stub.StandInServer;
import com.quadazo.pecansquarelifeapp.utils.Constants;
import com.quadazo.pecansquarelifeapp.utils.DataManager;
import com.quadazo.pecansquarelifeapp.utils.User;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.Supplier;

/**
 * Base of the app's tests: a fresh stand-in server on a free loopback port for each test, the
 * app's base URL pointed at it, and the app's singletons made anew.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free loopback port.
        server = StandInServer.start(0);
        // Set before setClient below, so the client's base URL points at this test's server.
        System.setProperty("server.url", server.baseUrl());
        // Clearing the singleton makes getInstance build new preferences for this test's
        // application.
        Field instance = UserPreferences.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Method create = UserPreferences.class.getDeclaredMethod("getInstance", android.content.Context.class);
        create.setAccessible(true);
        create.invoke(null, RuntimeEnvironment.getApplication());
        DataManager.getInstance().clearValues();
        // Rebuilt after the URL and preferences are reset, so no client from an earlier test is
        // reused.
        ApiClient.setClient();
    }

    @After
    public void stopServer() {
        server.stop();
        // The latest version is static on the server class, so it is cleared to keep it from
        // reaching the next test.
        StandInServer.setLatestVersion(null);
    }

    protected UserPreferences prefs() {
        return UserPreferences.getInstance();
    }

    /** Signs a member in as the login leaves it: token and user id stored, the client rebuilt. */
    protected void signIn(String token, int userId) {
        prefs().setUserToken(token);
        prefs().setUserId(userId);
        Constants.user = User.NORMAL;
        // The client is rebuilt so its requests pick up the new token.
        ApiClient.setClient();
    }

    /** Runs the main looper until the condition gives a non-null value (network answers come on it). */
    protected static <T> T await(Supplier<T> condition) {
        // Gives up after 20 seconds with an AssertionError.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.get();
            // A Boolean false counts as not ready, so both boolean and value suppliers work.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            try {
                // The pause lets OkHttp's threads answer between rounds.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out waiting");
    }

    protected static String awaitToast() {
        return await(ShadowToast::getTextOfLatestToast);
    }

    protected static Intent awaitStarted(android.app.Activity activity) {
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }
}
