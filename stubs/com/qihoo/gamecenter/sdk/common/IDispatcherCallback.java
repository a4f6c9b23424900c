// Stand-in for the 360 game-center SDK's callback type (a sign-in and billing service).
package com.qihoo.gamecenter.sdk.common;

public interface IDispatcherCallback {
    void onFinished(String data);
}
