/*
 * Two Robolectric tests of ordering and payment. The first drives VipActivity's buy button against
 * StubServer: a click while the server is up ends in the cancel toast, and a click after it stops
 * ends in the order-failure toast. The second feeds PayLauncher one order per launch_type through
 * launch, which builds the order from a params fragment and returns the single callback result. A
 * dynamic proxy plays WeChat, while PayTask's result status and the registered intent handlers
 * choose the other outcomes.
 */
package com.kx.asmr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.kx.asmr.pay.PayLauncher;
import com.kx.asmr.ui.VipActivity;
import com.kx.asmr.utils.BuildConfigUtils;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.yunchuan.mylibrary.bean.v2.OrderCreateResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import stubs.StubServer;

/** The VIP page's buy button and every branch of PayLauncher.launch. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    /**
     * A bare Activity is enough to host the launcher.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);
    /**
     * Records each callback as a string: launched plus the order number, cancelled, or the error
     * text.
     */
    private final List<String> results = new ArrayList<>();
    private final PayLauncher.Callback callback = new PayLauncher.Callback() {
        @Override public void onLaunched(String orderNo) { results.add("launched " + orderNo); }
        @Override public void onCancelled() { results.add("cancelled"); }
        @Override public void onError(String message) { results.add(message); }
    };

    /** A WeChat that is installed and accepts a request when accept is true. */
    private static IWXAPI weChat(boolean accept) {
        // Every IWXAPI call returns a boolean: true for isWXAppInstalled, and accept for any other
        // method.
        return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[] {IWXAPI.class},
                (proxy, method, args) -> method.getName().equals("isWXAppInstalled") || accept);
    }

    private String launch(IWXAPI api, String params) throws InterruptedException {
        results.clear();
        // For params "launch_type":"card", the parsed order has order_no N1 and params
        // {"launch_type":"card"}; null params give a null order.
        OrderCreateResponse order = params == null ? null
                : new Gson().fromJson("{\"order_no\":\"N1\",\"params\":{" + params + "}}", OrderCreateResponse.class);
        new PayLauncher(activity, api).launch(order, callback);
        // Polls up to 200 times at 5 ms, about a second, idling the main looper so posted
        // callbacks run, and stops at the first result.
        for (int i = 0; i < 200 && results.isEmpty(); i++) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Each launch must produce exactly one callback.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void buyAsksTheOrderBackendAndLaunchesThePayment() throws Exception {
        HttpServer server = StubServer.start(0, "alipay_sdk", Paths.get("stubs/audio"));
        // Points ordering at the port the server actually bound.
        BuildConfigUtils.SETTINGS.setProperty("api.base", "http://localhost:" + server.getAddress().getPort() + "/");
        try {
            VipActivity vip = Robolectric.setupActivity(VipActivity.class);
            vip.findViewById(R.id.btn_vip_buy).performClick();
            // Waits up to 300 times 10 ms, about three seconds, for the first toast.
            for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("已取消支付", ShadowToast.getTextOfLatestToast());
            // With the server down, createOrder returns null for the next click.
            server.stop(0);
            vip.findViewById(R.id.btn_vip_buy).performClick();
            // The latest toast is already set, so this waits for a second toast instead.
            for (int i = 0; i < 300 && ShadowToast.shownToastCount() < 2; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("下单失败，请重试", ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void launchTypesAndTheirErrors() throws Exception {
        assertEquals("下单失败，请重试", launch(null, null));
        // An empty or unknown launch_type gets the unsupported message.
        assertEquals("不支持的支付方式，请升级到最新版本", launch(null, "\"launch_type\":\"\""));
        assertEquals("不支持的支付方式，请升级到最新版本", launch(null, "\"launch_type\":\"card\""));

        String wx = "\"launch_type\":\"wx_app_pay\",\"appid\":\"a\",\"partnerid\":\"p\",\"prepayid\":\"i\","
                + "\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"";
        // A null API counts as WeChat not being installed.
        assertEquals("请先安装微信", launch(null, wx));
        // A blank sign fails the order even with WeChat present.
        assertEquals("下单失败，请重试", launch(weChat(true), wx.replace("\"sign\":\"s\"", "\"sign\":\"\"")));
        // WeChat installed but refusing the request gives the launch failure.
        assertEquals("唤起微信支付失败", launch(weChat(false), wx));
        assertEquals("launched N1", launch(weChat(true), wx));

        String mini = "\"launch_type\":\"wx_miniprogram\",\"mini_program_id\":\"gh\",\"mini_program_path\":\"p\"";
        assertEquals("请先安装微信", launch(null, mini));
        assertEquals("唤起微信失败", launch(weChat(false), mini));
        assertEquals("launched N1", launch(weChat(true), mini));

        // alipay_sdk without order_string fails the order.
        assertEquals("下单失败，请重试", launch(null, "\"launch_type\":\"alipay_sdk\""));
        // With result status 6001 the outcome is cancelled, and 9000 gives launched. The finally
        // block sets 6001 back for later launches.
        assertEquals("cancelled", launch(null, "\"launch_type\":\"alipay_sdk\",\"order_string\":\"o\""));
        PayTask.setResultStatus("9000");
        try {
            assertEquals("launched N1", launch(null, "\"launch_type\":\"alipay_sdk\",\"order_string\":\"o\""));
        } finally {
            PayTask.setResultStatus("6001");
        }

        // No app opens a link here unless the test registers one.
        shadowOf(activity.getApplication()).checkActivities(true);
        String scheme = "\"launch_type\":\"alipay_scheme\",\"alipay_scheme\":\"alipays://pay\",\"alipay_h5_url\":\"https://h5/pay\"";
        assertEquals("下单失败，请重试", launch(null, "\"launch_type\":\"alipay_scheme\""));
        // Neither the alipays scheme nor the H5 page resolves yet, so the Alipay branch fails.
        assertEquals("唤起支付宝失败，请确认已安装支付宝", launch(null, scheme));
        String link = "\"launch_type\":\"wx_openlink\",\"open_link\":\"weixin://dl/business/?t=1\"";
        assertEquals("下单失败，请重试", launch(null, "\"launch_type\":\"wx_openlink\""));
        assertEquals("唤起支付失败，请确认已安装微信", launch(null, link));

        for (String uri : new String[] {"https://h5/pay", "weixin://dl/business/?t=1"}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "browser";
            info.activityInfo.name = "Browser";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
        }
        assertEquals("launched N1", launch(null, scheme));
        assertEquals("https://h5/pay", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("launched N1", launch(null, link));
    }
}
