package com.syririx.qmdxy.android;

/**
 * Inherits all behaviour from UnityPlayerNativeActivity and declares no members.
 */
public class UnityPlayerActivity extends UnityPlayerNativeActivity {

}
