/*
 * Checks GameActivity's login, account switch, logout, pay and quit flows through Matrix and the
 * messages they send to Unity. Each test launches a fresh GameActivity and calls one of its
 * methods. It then reads the screen request logged under "Matrix", replies with Matrix.answer, and
 * compares what was logged under "Unity". One Matrix entry is logged before the first screen, so
 * index 1 holds the first screen a test requests.
 */
package com.brasanix.android.gameplatform;

import static com.brasanix.android.UnityLog.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.brasanix.android.UnityLog;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.syririx.qmdxy.android.UnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    private GameActivity game;

    @Before
    public void launch() {
        // The token is static, so it is cleared before each launch; otherwise a token from an
        // earlier test could make isLogined true.
        GameActivity.mAccessToken = null;
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    private List<String> sdkScreens() {
        return UnityLog.messages("Matrix");
    }

    @Test
    public void loginSwitchAccountAndLogoutKeepTheToken() {
        assertSame(game, UnityPlayer.currentActivity);
        game.login();
        assertTrue(sdkScreens().get(1).startsWith("screen 257:"));
        String answer = "{\"errno\":0,\"data\":{\"access_token\":\"t1\"}}";
        Matrix.answer(answer);
        // The raw reply is echoed as OnDebugCode before OnLogin, and the token is read from
        // data.access_token.
        assertEquals(Arrays.asList("GamePlatform.OnDebugCode(" + answer + ")", "GamePlatform.OnLogin()"), sent());
        assertTrue(game.isLogined());
        assertEquals("t1", game.getToken());

        // The account switch opens a second screen, and the token in its reply replaces t1.
        game.switchAccount();
        assertTrue(sdkScreens().get(2).startsWith("screen 258:"));
        Matrix.answer("{\"errno\":0,\"data\":{\"access_token\":\"t2\"}}");
        assertEquals("t2", game.getToken());

        // Clears the log so sent() holds only what logout sends.
        ShadowLog.clear();
        game.logout();
        assertEquals(Collections.singletonList("GamePlatform.OnLogout()"), sent());
        assertFalse(game.isLogined());
    }

    @Test
    public void loginNeedsTheTokenUnderDataAndTakesNoErrnoAsCancel() {
        // Three replies that must not log in: errno 0 with the token at the top level, text that
        // is not JSON, and the token under data with no errno. Each is still echoed, and nothing
        // else is sent, not even a cancel.
        String[] answers = {"{\"errno\":0,\"access_token\":\"top\"}", "not json", "{\"data\":{\"access_token\":\"t\"}}"};
        for (String answer : answers) {
            game.login();
            Matrix.answer(answer);
        }
        assertEquals(Arrays.asList("GamePlatform.OnDebugCode(" + answers[0] + ")",
                "GamePlatform.OnDebugCode(" + answers[1] + ")",
                "GamePlatform.OnDebugCode(" + answers[2] + ")"), sent());
        assertFalse(game.isLogined());

        // When a token is already held, a reply without errno leaves it unchanged.
        GameActivity.mAccessToken = "kept";
        game.login();
        Matrix.answer(answers[2]);
        assertEquals("kept", game.getToken());
    }

    @Test
    public void payAsksForFenWithTheOrderAndIsAnsweredUnpaid() {
        GameActivity.mAccessToken = "t";
        // The amount 6 is requested as amount=600, a factor of 100. The keys appear sorted because
        // Matrix logs the extras in key order. The payment is answered unpaid at once, and nothing
        // goes to Unity.
        game.pay("42", "r1", "Hero", 10, "o7", "gem", "Gem pack", 6, "http://localhost/n", "extra");
        assertEquals("screen 1025: access_token=t, amount=600, app_ext_1=extra, app_ext_2=, app_name=Game,"
                + " app_order_id=o7, app_user_id=r1, app_user_name=Hero, function_code=1025,"
                + " notify_uri=http://localhost/n, product_id=gem, product_name=Gem pack, qihoo_user_id=42,"
                + " rate=10, screen_orientation=false", sdkScreens().get(1));
        assertEquals(Collections.emptyList(), sent());
    }

    @Test
    public void quitDialogSendsOnQuitForLeavingChoicesOnly() {
        // which 0, a reply with no which, and unparsable text all keep the player in the game, so
        // none sends OnQuit; only the which 2 case below does.
        String[] stays = {"{\"which\":0}", "{}", "not json"};
        for (String answer : stays) {
            game.doSdkQuit();
            Matrix.answer(answer);
        }
        assertTrue(sdkScreens().get(1).startsWith("screen 2050:"));
        assertEquals(Collections.emptyList(), sent());

        game.doSdkQuit();
        Matrix.answer("{\"which\":2}");
        assertEquals(Collections.singletonList("GamePlatform.OnQuit()"), sent());
    }

    @Test
    public void unityPlayerActivityLaunchesAsCurrentActivity() {
        // An activity from another package also becomes UnityPlayer.currentActivity when launched.
        UnityPlayerActivity player = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        assertSame(player, UnityPlayer.currentActivity);
    }
}
