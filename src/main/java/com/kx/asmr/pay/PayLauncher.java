/*
 * Starts a payment from a backend order response by picking one of five launch paths from
 * params.launch_type: WeChat app pay, WeChat mini program, Alipay SDK, Alipay scheme/H5 or a
 * generic link. Each path checks the fields it needs, launches, and reports through the Callback.
 * onLaunched only means the launch was handed off, so the caller should check the order by its
 * number. The Alipay SDK path runs on a background thread and posts its result to the main thread;
 * all other paths call back on the calling thread.
 */
package com.kx.asmr.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.yunchuan.mylibrary.bean.v2.OrderCreateResponse;

import java.util.Map;

/**
 * 支付启动器：按 launch_type 把后端下单结果交给微信/支付宝拉起。
 */
public class PayLauncher {
    private static final String ALIPAY_RESULT_OK = "9000";
    /**
     * The only resultStatus that is treated as the user cancelling.
     */
    private static final String ALIPAY_RESULT_CANCEL = "6001";

    /**
     * onLaunched receives the order number for follow-up; onError receives a user-facing message.
     */
    public interface Callback {
        void onLaunched(String orderNo);
        void onCancelled();
        void onError(String message);
    }

    private final Activity activity;
    private final IWXAPI wxApi;
    /**
     * Main-looper handler so the Alipay SDK result reaches the callback on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public PayLauncher(Activity activity, IWXAPI wxApi) {
        this.activity = activity;
        this.wxApi = wxApi;
    }

    /**
     * 根据后端返回的 launch_type 选择支付方式。
     */
    public void launch(OrderCreateResponse order, Callback callback) {
        // A missing order or params object gets the generic retry message.
        if (order == null || order.getParams() == null) {
            callback.onError("下单失败，请重试");
            return;
        }
        OrderCreateResponse.Params params = order.getParams();
        String launchType = params.getLaunch_type();
        // Empty and unknown types get the same upgrade message.
        if (TextUtils.isEmpty(launchType)) {
            callback.onError("不支持的支付方式，请升级到最新版本");
            return;
        }
        switch (launchType) {
            case "wx_app_pay":
                launchWxAppPay(order, params, callback);
                break;
            case "wx_miniprogram":
                launchMiniProgram(order, params, callback);
                break;
            case "alipay_sdk":
                launchAlipay(order, params, callback);
                break;
            case "alipay_scheme":
                launchAlipayScheme(order, params, callback);
                break;
            case "wx_openlink":
                launchOpenLink(order, params, callback);
                break;
            default:
                callback.onError("不支持的支付方式，请升级到最新版本");
                break;
        }
    }

    /**
     * 微信 APP 支付：把预支付参数填入 PayReq 拉起微信。
     */
    private void launchWxAppPay(OrderCreateResponse order, OrderCreateResponse.Params params, Callback callback) {
        // Requires both an API instance and an installed WeChat.
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            callback.onError("请先安装微信");
            return;
        }
        PayReq request = new PayReq();
        request.appId = params.getAppid();
        request.partnerId = params.getPartnerid();
        request.prepayId = params.getPrepayid();
        request.packageValue = params.getPackageValue();
        request.nonceStr = params.getNoncestr();
        request.timeStamp = params.getTimestamp();
        request.sign = params.getSign();
        // All seven fields must be present; any empty one aborts before WeChat is called.
        if (TextUtils.isEmpty(request.appId) || TextUtils.isEmpty(request.partnerId)
                || TextUtils.isEmpty(request.prepayId) || TextUtils.isEmpty(request.packageValue)
                || TextUtils.isEmpty(request.nonceStr) || TextUtils.isEmpty(request.timeStamp)
                || TextUtils.isEmpty(request.sign)) {
            callback.onError("下单失败，请重试");
            return;
        }
        // true only means WeChat accepted the request, not that payment succeeded.
        if (!wxApi.sendReq(request)) {
            callback.onError("唤起微信支付失败");
            return;
        }
        callback.onLaunched(order.getOrder_no());
    }

    /**
     * 微信小程序支付：把小程序原始 id/path 交给微信启动。
     */
    private void launchMiniProgram(OrderCreateResponse order, OrderCreateResponse.Params params, Callback callback) {
        if (wxApi == null || !wxApi.isWXAppInstalled()) {
            callback.onError("请先安装微信");
            return;
        }
        WXLaunchMiniProgram.Req request = new WXLaunchMiniProgram.Req();
        // Unlike app pay, neither the id nor the path is checked for emptiness before sending.
        request.userName = params.getMini_program_id();
        request.path = params.getMini_program_path();
        // 正式版小程序
        request.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
        if (!wxApi.sendReq(request)) {
            callback.onError("唤起微信失败");
            return;
        }
        callback.onLaunched(order.getOrder_no());
    }

    /**
     * 支付宝 SDK 拉起：用户取消时回调 onCancelled，其余结果都视为已拉起。
     */
    private void launchAlipay(OrderCreateResponse order, OrderCreateResponse.Params params, Callback callback) {
        String orderString = params.getOrder_string();
        if (TextUtils.isEmpty(orderString)) {
            callback.onError("下单失败，请重试");
            return;
        }
        // payV2 blocks until Alipay returns, so it runs off the UI thread; true asks the SDK to
        // show its loading UI.
        new Thread(() -> {
            PayTask task = new PayTask(activity);
            Map<String, String> result = task.payV2(orderString, true);
            // A null result yields a null status, which ends up treated as launched.
            String status = result == null ? null : result.get("resultStatus");
            main.post(() -> {
                // Only the cancel code goes to onCancelled; success, other failure codes and null
                // all go to onLaunched.
                if (ALIPAY_RESULT_CANCEL.equals(status)) {
                    callback.onCancelled();
                } else {
                    callback.onLaunched(order.getOrder_no());
                }
            });
        }).start();
    }

    /**
     * 支付宝 scheme/H5：scheme 优先，失败再打开 H5 链接。
     */
    private void launchAlipayScheme(OrderCreateResponse order, OrderCreateResponse.Params params, Callback callback) {
        String scheme = params.getAlipay_scheme();
        String h5Url = params.getAlipay_h5_url();
        if (TextUtils.isEmpty(scheme) && TextUtils.isEmpty(h5Url)) {
            callback.onError("下单失败，请重试");
            return;
        }
        // The scheme is tried first; if it is empty or fails to open, the H5 link is tried.
        if (!TextUtils.isEmpty(scheme) && openUri(scheme)) {
            callback.onLaunched(order.getOrder_no());
            return;
        }
        if (!TextUtils.isEmpty(h5Url) && openUri(h5Url)) {
            callback.onLaunched(order.getOrder_no());
            return;
        }
        // Reached only when no available URI opened.
        callback.onError("唤起支付宝失败，请确认已安装支付宝");
    }

    /**
     * 尝试打开 scheme/H5 Uri，打开失败返回 false。
     */
    private boolean openUri(String value) {
        // Any exception from parsing or starting the activity, such as no app handling the URI,
        // returns false.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(value));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 打开后端返回的支付链接。
     */
    private void launchOpenLink(OrderCreateResponse order, OrderCreateResponse.Params params, Callback callback) {
        String openLink = params.getOpen_link();
        if (TextUtils.isEmpty(openLink)) {
            callback.onError("下单失败，请重试");
            return;
        }
        // Like openUri but for a single link, with its own error message.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(openLink));
            activity.startActivity(intent);
            callback.onLaunched(order.getOrder_no());
        } catch (Exception e) {
            callback.onError("唤起支付失败，请确认已安装微信");
        }
    }
}
