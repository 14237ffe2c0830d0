package com.zalvidor.shentu.wxapi;

/**
 * 微信支付回调, 与 WXEntryActivity 同样转发
 */
public class WXPayEntryActivity extends WXEntryActivity {
}
