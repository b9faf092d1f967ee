/*
 * A Gson target for the order backend's reply. The fields carry the JSON keys' snake_case names,
 * are filled by reflection and exposed only through getters. Any key the reply lacks leaves its
 * field null.
 */
package com.yunchuan.mylibrary.bean.v2;

import com.google.gson.annotations.SerializedName;

/** The order backend's answer to an order request. */
public class OrderCreateResponse {

    private String order_no;
    private Params params;

    public String getOrder_no() { return order_no; }
    public Params getParams() { return params; }

    /** How to launch the payment: launch_type and the fields that type needs. */
    public static class Params {
        /**
         * PaymentTest shows which fields each launch_type uses: wx_app_pay uses appid through
         * sign, wx_miniprogram the two mini_program fields, alipay_sdk order_string, alipay_scheme
         * the scheme plus alipay_h5_url, and wx_openlink open_link.
         */
        private String launch_type;
        private String appid;
        private String partnerid;
        private String prepayid;
        /**
         * package is a Java keyword, so the JSON key is mapped onto this field.
         */
        @SerializedName("package")
        private String packageValue;
        private String noncestr;
        private String timestamp;
        private String sign;
        private String mini_program_id;
        private String mini_program_path;
        private String order_string;
        private String alipay_scheme;
        private String alipay_h5_url;
        private String open_link;

        public String getLaunch_type() { return launch_type; }
        public String getAppid() { return appid; }
        public String getPartnerid() { return partnerid; }
        public String getPrepayid() { return prepayid; }
        public String getPackageValue() { return packageValue; }
        public String getNoncestr() { return noncestr; }
        public String getTimestamp() { return timestamp; }
        public String getSign() { return sign; }
        public String getMini_program_id() { return mini_program_id; }
        public String getMini_program_path() { return mini_program_path; }
        public String getOrder_string() { return order_string; }
        public String getAlipay_scheme() { return alipay_scheme; }
        public String getAlipay_h5_url() { return alipay_h5_url; }
        public String getOpen_link() { return open_link; }
    }
}
