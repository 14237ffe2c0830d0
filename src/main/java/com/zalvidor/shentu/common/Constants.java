/*
 * Compile-time switches for debug mode and automatic update checking.
 */
package com.zalvidor.shentu.common;

public final class Constants
{
    /**
     * DEBUG 模式 开关
     */
    public static final boolean IS_DEBUG_MODE = false;
    public static final boolean IS_AUTO_UPDATE = true;
}
