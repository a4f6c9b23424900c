// Stand-in for the 360 game-center SDK (a sign-in and billing service, not rebuilt here). Each
// request is logged under the tag "Matrix" as the screen it would open. A payment is answered
// unpaid at once, as nothing here can pay; a request that names no screen is answered at once;
// any other screen stays open until answer() hands it the player's answer, a JSON string.
// answer() is the only member that the SDK itself lacks.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;

import java.util.TreeSet;

public class Matrix {
    private static final String TAG = "Matrix";
    private static final int FUNCTION_CODE_PAY = 1025;

    private static IDispatcherCallback openScreen;

    public static void init(Activity activity) {
        Log.i(TAG, "init " + activity.getClass().getName());
    }

    public static void execute(Context context, Intent intent, IDispatcherCallback callback) {
        invokeActivity(context, intent, callback);
    }

    public static void invokeActivity(Context context, Intent intent, IDispatcherCallback callback) {
        Bundle extras = intent.getExtras();
        StringBuilder asked = new StringBuilder();
        for (String key : new TreeSet<String>(extras.keySet())) {
            asked.append(asked.length() == 0 ? "" : ", ").append(key).append('=').append(extras.get(key));
        }
        int functionCode = extras.getInt("function_code");
        Log.i(TAG, "screen " + functionCode + ": " + asked);

        if (functionCode == FUNCTION_CODE_PAY) {
            answerAtOnce(callback, "{\"error_code\":-1,\"error_msg\":\"unpaid\"}");
        } else if (intent.getComponent() == null) {
            answerAtOnce(callback, "{\"errno\":0}");
        } else {
            openScreen = callback;
        }
    }

    private static void answerAtOnce(IDispatcherCallback callback, String data) {
        Log.i(TAG, "answered " + data);
        callback.onFinished(data);
    }

    /** The player's answer at the open screen, which then closes. */
    public static void answer(String data) {
        IDispatcherCallback callback = openScreen;
        openScreen = null;
        if (callback == null) {
            Log.w(TAG, "no screen is open");
            return;
        }
        callback.onFinished(data);
    }
}
