/*
 * Robolectric tests of the login screen against a GameSite on loopback, ending in the game screen
 * that a login starts. Setup points the wwm.getBaseUrl property at the site, launches the
 * package's launcher activity with credentials filled in, and waits until that activity holds a
 * base URL. Replies arrive asynchronously, so every check polls through await.
 */
package com.zalnonex.wwm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.Button;

import gamesite.GameSite;

import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    GameSite site;
    LoginActivity activity;

    @Before
    public void openLoginScreen() throws Exception {
        // Port 0 lets the system pick a free port, and baseUrl carries the port that was actually
        // bound.
        site = new GameSite(0);
        System.setProperty("wwm.getBaseUrl", site.baseUrl + "core/api/getBaseUrl.php");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zalnonex.wwm");
        // The cast also checks that the launcher entry is LoginActivity.
        activity = (LoginActivity) Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        activity.usernameField.setText("ana");
        activity.passwordField.setText("secret");
        await(() -> activity.baseUrl.isEmpty() ? null : activity.baseUrl);
    }

    @Test
    public void showsItsViewsAndKeepsTheSiteBaseUrl() {
        assertEquals("Username Password Login Register", activity.usernameField.getHint() + " "
                + activity.passwordField.getHint() + " " + activity.loginButton.getText() + " " + activity.registerButton.getText());
        assertEquals(site.baseUrl, activity.baseUrl);
    }

    @Test
    public void registersANewNameAndRefusesItAgain() throws Exception {
        // Both clicks register the same name, and the stub's putIfAbsent keeps the first entry, so
        // the second click gets the 409 answer.
        assertEquals("Account created, you can log in now.", toastAfter(activity.registerButton));
        assertEquals("That username is already taken.", toastAfter(activity.registerButton));
    }

    @Test
    public void logsInToTheGameScreen() throws Exception {
        Intent started = logInToAccountWith("secret");
        // Only the stub's addAppId path fills appIds, so this waits for that request to arrive
        // after the login.
        assertNotNull(await(() -> site.appIds.get("ana")));
        // Robolectric only records the started Intent, so the game activity is built from it by
        // hand.
        wwmActivity game = Robolectric.buildActivity(wwmActivity.class, started).setup().get();
        assertEquals(wwmActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ana", game.getTitle().toString());
        assertEquals(site.baseUrl, shadowOf(game.webView).getLastLoadedUrl());
        assertEquals(started.getStringExtra("cookie"), CookieManager.getInstance().getCookie(site.baseUrl));
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        assertEquals(LoginActivity.class.getName(), logInToAccountWith("other").getComponent().getClassName());
        assertEquals("Wrong username or password.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tellsWhenTheSiteIsDownAndAsksAgainForItsBaseUrl() throws Exception {
        site.server.stop(0);
        LoginActivity offline = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // This restarts the site and the activity on a new port, so after its failed click the
        // offline screen must end up with the new site's base URL.
        openLoginScreen();
        assertEquals("Please check your internet connection.", toastAfter(offline.loginButton));
        assertEquals(site.baseUrl, await(() -> offline.baseUrl.isEmpty() ? null : offline.baseUrl));
    }

    private Intent logInToAccountWith(String password) throws Exception {
        // The password field still holds secret, so any other stored value gets the stub's 401
        // answer.
        site.passwords.put("ana", password);
        activity.loginButton.performClick();
        return await(() -> shadowOf(activity).getNextStartedActivity());
    }

    private String toastAfter(Button button) throws Exception {
        // Counting first keeps an older toast from being taken as this click's answer.
        int shown = ShadowToast.shownToastCount();
        button.performClick();
        return await(() -> ShadowToast.shownToastCount() > shown ? ShadowToast.getTextOfLatestToast() : null);
    }

    // Ion posts its callbacks to the main looper, which runs only when idled
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // It tries once, then up to 200 more times 25 ms apart (about five seconds), and on
        // timeout returns null rather than failing.
        T result = value.get();
        for (int i = 0; i < 200 && result == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
            result = value.get();
        }
        return result;
    }
}
