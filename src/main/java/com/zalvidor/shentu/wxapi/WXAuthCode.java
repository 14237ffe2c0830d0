/*
 * Maps SUCCESS, FAILURE and CANCEL to the codes 0, 1 and 2. equals(int) compares against a raw
 * code and overloads, rather than overrides, Object.equals.
 */
package com.zalvidor.shentu.wxapi;

public enum WXAuthCode {
    SUCCESS(0), FAILURE(1), CANCEL(2);
    private int value = 0;

    private WXAuthCode(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }

    public boolean equals(int i) {
        return this.value == i;
    }
}
