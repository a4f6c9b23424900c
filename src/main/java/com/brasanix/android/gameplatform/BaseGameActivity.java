/*
 * Gives the platform activities the Unity native player activity as their shared base class.
 */
package com.brasanix.android.gameplatform;

import com.unity3d.player.UnityPlayerNativeActivity;

public class BaseGameActivity extends UnityPlayerNativeActivity {
}
