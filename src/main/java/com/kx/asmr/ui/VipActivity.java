/*
 * Membership screen. A PayLauncher is built over a WeChat API for the configured wx.appid. Each
 * tap of the buy button starts a new thread that POSTs to api.base plus order/create and parses
 * the reply into an OrderCreateResponse. That order, null on any failure, goes to launcher.launch
 * on the UI thread, and every callback outcome becomes a toast.
 */
package com.kx.asmr.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.kx.asmr.R;
import com.kx.asmr.pay.PayLauncher;
import com.kx.asmr.utils.BuildConfigUtils;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.yc.basis.utils.Toaster;
import com.yunchuan.mylibrary.bean.v2.OrderCreateResponse;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The membership offer: its buy button orders from the backend and launches the payment. */
public class VipActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        PayLauncher launcher = new PayLauncher(this,
                WXAPIFactory.createWXAPI(this, BuildConfigUtils.get("wx.appid"), true));
        PayLauncher.Callback callback = new PayLauncher.Callback() {
            @Override public void onLaunched(String orderNo) { Toaster.toast("已发起支付，订单 " + orderNo); }
            @Override public void onCancelled() { Toaster.toast("已取消支付"); }
            @Override public void onError(String message) { Toaster.toast(message); }
        };
        findViewById(R.id.btn_vip_buy).setOnClickListener(v -> new Thread(() -> {
            OrderCreateResponse order = createOrder();
            // launch and the callbacks run on the UI thread. A null order is passed on as well,
            // and PaymentTest shows it ending in the order-failure message.
            runOnUiThread(() -> launcher.launch(order, callback));
        }).start());
    }

    /** Asks the order backend for a membership order; null when the request fails. */
    private static OrderCreateResponse createOrder() {
        try {
            HttpURLConnection connection = (HttpURLConnection)
                    new URL(BuildConfigUtils.get("api.base") + "order/create").openConnection();
            // A POST with no request body.
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return new Gson().fromJson(in, OrderCreateResponse.class);
            }
        } catch (Exception e) {
            // Connect errors, an error status (getInputStream throws in that case) and unparsable
            // JSON all end here as null.
            return null;
        }
    }
}
