// Stand-in for the 360 game-center SDK's screen: an empty activity that intents name as the
// screen. Matrix's stand-in logs the request instead of showing it.
package com.qihoo.gamecenter.sdk.activity;

import android.app.Activity;

public class ContainerActivity extends Activity {
}
