/*
 * Bridges Unity script calls to a game center SDK: login, account switching, logout, payment and
 * the quit dialog each build an Intent and hand it to Matrix together with a callback. Results
 * come back through IDispatcherCallback.onFinished and are forwarded with UnitySendMessage to the
 * Unity object named by PLATFORM_MESSAGE_OBJECT. The access token is the shared state: the login
 * callback stores it, logout clears it, and the pay intent and getToken read it. Matrix.init is
 * called in onCreate. Intents are built against UnityPlayer.currentActivity rather than this
 * instance, and orientation is read from that activity at call time.
 */
package com.brasanix.android.gameplatform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.coolcloud.uac.android.common.util.TextUtils;
import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class GameActivity extends BaseGameActivity {
    /**
     * Name of the Unity GameObject that receives every message sent from this class; messages only
     * arrive if the scene holds an object with this name.
     */
    static String PLATFORM_MESSAGE_OBJECT = "GamePlatform";
    /**
     * Static, so the token outlives any single activity instance; null means logged out, and a
     * failed parse in the login callback also resets it to null.
     */
    static String mAccessToken = null;
    static boolean mIsLandScape = false;
    
    /**
     * Shared by login and switchAccount; the raw result is forwarded as OnDebugCode before any
     * check, so Unity sees cancels and failures too.
     */
    private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            UnityPlayer.UnitySendMessage(PLATFORM_MESSAGE_OBJECT, "OnDebugCode", data);
            if (isCancelLogin(data))
                return; // do nothing when cancel login
            // Overwrites any earlier token even when parsing fails, so a malformed result leaves
            // the user logged out.
            mAccessToken = parseAccessTokenFromLoginResult(data);
            if (!TextUtils.isEmpty(mAccessToken)) {
                // OnLogin carries no payload; Unity can fetch the token with getToken.
                UnityPlayer.UnitySendMessage(PLATFORM_MESSAGE_OBJECT, "OnLogin", "");
            }
        }
    };
    
    protected IDispatcherCallback mPayCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
        }
    };
    
    private IDispatcherCallback mQuitCallback = new IDispatcherCallback() {
        @Override
        public void onFinished(String data) {
            try {
                JSONObject json = new JSONObject(data);
                // A missing "which" defaults to -1 and is handled like the back key, keeping the
                // game running.
                int which = json.optInt("which", -1);
                
                switch (which) {
                case 0: // 先赚一点再走
                    break;
                case -1: // 点返回键返回游戏
                    break;
                default: // 其他退出游戏操作，直接退出
                    // Any value other than 0 or -1, e.g. 1 or 2, asks Unity to quit through
                    // OnQuit; the activity itself is not finished here.
                    UnityPlayer.UnitySendMessage(PLATFORM_MESSAGE_OBJECT, "OnQuit", "");
                    break;
                }

            } catch (Exception e) {
                
                // Malformed JSON is only logged, so the game keeps running.
                e.printStackTrace();
            }
        }
    };
    
    public static void main(String[] args) { 
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Initializes the SDK with this activity; the later Matrix calls pass
        // UnityPlayer.currentActivity instead.
        Matrix.init(this);
    }
    
    /**
     * Login and switch-account intents both target ContainerActivity; login hides the close icon
     * and the welcome screen and does not show the auto-login switch.
     */
    private Intent getLoginIntent() {
        Activity act = UnityPlayer.currentActivity;
        
        Intent intent = new Intent(act, ContainerActivity.class);
        // A boolean: true when the current Unity activity is in landscape.
        intent.putExtra("screen_orientation", isLandScape());
        // 界面相关参数
        intent.putExtra("function_code", 257);
        intent.putExtra("login_show_close_icon", false);
        intent.putExtra("support_offline", false);
        intent.putExtra("show_autologin_switch", false); // 自动登录开关是否显示
        // SDK相关参数
        intent.putExtra("hide_wellcom", true);
        intent.putExtra("autologin_noui", false);
        
        return intent;
    }
    
    /**
     * Unlike login, this shows the close icon and leaves the welcome screen on, and switchAccount
     * sends it through invokeActivity instead of execute.
     */
    private Intent getSwitchAccountIntent() {
        Activity act = UnityPlayer.currentActivity;
        
        Intent intent = new Intent(act, ContainerActivity.class);
        intent.putExtra("screen_orientation", isLandScape());
        // 界面相关参数
        intent.putExtra("function_code", 258);
        intent.putExtra("login_show_close_icon", true);
        intent.putExtra("support_offline", false);
        // SDK相关参数
        intent.putExtra("hide_wellcom", false);
        
        return intent;
    }
    
    private Intent getLogoutIntent() {
        // Carries only the function code and no component; logout hands it to Matrix.execute as
        // is.
        Intent intent = new Intent();
        intent.putExtra("function_code", 265); // 退出账号
        return intent; 
    }
    
    /**
     * Returns null when the package cannot be looked up; otherwise a ContainerActivity intent
     * whose extras all come from one Bundle.
     */
    protected Intent getPayIntent(String accId, String roleId, String roleName, int exchangeRatio,
            String orderId, String goodId, String goodName, int rmb, String notifyUrl, String ext1, String ext2) {
        
        Bundle bundle = new Bundle();
        Activity act = UnityPlayer.currentActivity;
        PackageManager pm = act.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = pm.getApplicationInfo(act.getPackageName(),
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        // The installed app's label is sent as app_name.
        String appName = pm.getApplicationLabel(applicationInfo).toString();
        
        bundle.putBoolean("screen_orientation", isLandScape());
        // Reads the static token, so it is null here unless a login has succeeded earlier.
        bundle.putString("access_token", mAccessToken);
        bundle.putString("qihoo_user_id", accId);
        // Converted to the smaller unit: rmb 6 becomes "600"; the product is an int, so values
        // above Integer.MAX_VALUE/100 wrap.
        bundle.putString("amount", String.valueOf(rmb * 100)); // 金额 单位：分
        bundle.putString("rate", String.valueOf(exchangeRatio)); // 游戏虚拟币和人民币的换算比例
        bundle.putString("product_name", goodName); // 游戏道具名称 用户本次购买的道具或服务名称
        bundle.putString("product_id", goodId); // 游戏道具id 产品ID
        bundle.putString("notify_uri", notifyUrl); // 支付通知URI 游戏通知CP支付结果的URL地址
        bundle.putString("app_name", appName); // 游戏名
        /* 角色信息 */
        bundle.putString("app_user_name", roleName); // 游戏角色名 用户当前角色的名称
        bundle.putString("app_user_id", roleId); // 游戏角色id 用户当前角色的ID
        bundle.putString("app_ext_1", ext1); // CP自定义
        bundle.putString("app_ext_2", ext2); // CP自定义
        bundle.putString("app_order_id", orderId); // 游戏订单号 CP生成的自有订单号
        bundle.putInt("function_code", 1025);
        
        Intent intent = new Intent(act, ContainerActivity.class);
        intent.putExtras(bundle);
        return intent;
    }
    
    /**
     * 显示游戏退出框
     */
    public void doSdkQuit() {
        Bundle bundle = new Bundle();
        // 横竖屏设置 true：横屏, false:竖屏。 代表界面的显示方向
        bundle.putBoolean("screen_orientation", isLandScape());
        bundle.putInt("function_code", 2050);
        // 设置退出框背景图片地址
        bundle.putString("ui_background_pictrue", "");

        Intent intent = new Intent(UnityPlayer.currentActivity, ContainerActivity.class);
        intent.putExtras(bundle);

        // The dialog's choice arrives in mQuitCallback; only choices other than 0 and -1 lead to
        // OnQuit.
        Matrix.invokeActivity(UnityPlayer.currentActivity, intent, mQuitCallback);
    }
    
    /**
     * A result with errno -1 or with no errno field counts as a cancel; text that is not JSON does
     * not, and goes on to token parsing.
     */
    private boolean isCancelLogin(String data) {
        try {
            JSONObject json = new JSONObject(data);
            int errno = json.optInt("errno", -1);
            if (-1 == errno)
                return true;
        } catch (Exception e) {
        }

        return false;
    }
    
    private String parseAccessTokenFromLoginResult(String loginRes) {
        String accessToken = null;
        try {
            JSONObject json = new JSONObject(loginRes);
            // access token保存，注意这个data的范围要从json中取
            JSONObject data = json.getJSONObject("data");
            accessToken = data.getString("access_token");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return accessToken;
    }
    
    private boolean isLandScape() {
        // Depends on a current Unity activity; with none set, this call fails.
        Activity act = UnityPlayer.currentActivity;
        return act.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }
    
    // called from Unity
    public void login() {
        // Uses execute, while switchAccount uses invokeActivity; both report back through
        // mLoginCallback.
        Matrix.execute(UnityPlayer.currentActivity, getLoginIntent(), mLoginCallback);
    }

    public void logout() {
        // Cleared before the SDK call, so isLogined turns false at once even if the SDK never
        // answers.
        mAccessToken = null;
        
        final Activity act = UnityPlayer.currentActivity;
        final Intent intent = getLogoutIntent();
        
        Matrix.execute(act, intent, new IDispatcherCallback() {
            @Override
            public void onFinished(String data) {
                // OnLogout is sent whatever the result text holds.
                UnityPlayer.UnitySendMessage(PLATFORM_MESSAGE_OBJECT, "OnLogout", "");
            }
        });
    }
    
    public void switchAccount() {
        Matrix.invokeActivity(UnityPlayer.currentActivity, getSwitchAccountIntent(), mLoginCallback);
    }
    
    public boolean isLogined() {
        // True for any non-empty token, including one kept from an earlier login in the same
        // process.
        return mAccessToken != null && !TextUtils.isEmpty(mAccessToken);
    }
    
    public void pay(String accId, String roleId, String roleName, int exchangeRatio,
            String orderId, String goodId, String goodName, int rmb, String notifyUrl, String otherParam) {
        
        Activity act = UnityPlayer.currentActivity;
        // otherParam goes to app_ext_1, and app_ext_2 is passed as an empty string.
        Intent intent = getPayIntent(accId, roleId, roleName, exchangeRatio, orderId, goodId, goodName, rmb, notifyUrl, otherParam, "");
        intent.putExtra("function_code", 1025); // 普通支付code 1025(有返回)
        // The result goes to mPayCallback, which is protected so a subclass can assign its own
        // handler.
        Matrix.invokeActivity(act, intent, mPayCallback);
    }
    
    public String getToken() {
        return mAccessToken;
    }
}
