/*
 * Adds no behaviour; the app's activity simply inherits UnityPlayerNativeActivity.
 */
package com.syririx.qmdxy.android;

import com.unity3d.player.UnityPlayerNativeActivity;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
