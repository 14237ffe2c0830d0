/*
 * Lists payment platforms, each with a fixed integer code. The equals(int) overload compares a raw
 * code against that value.
 */
package com.zalvidor.shentu.common;

public enum PayPlatformType {
    WECHAT(1), ALIPAY(2), WECHAT_MINI(3),  WECHAT_NOW_PAY_WAP(4);

    private int value = 0;
    PayPlatformType(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
    public boolean equals(int value) {
        return this.value == value;
    }
}
