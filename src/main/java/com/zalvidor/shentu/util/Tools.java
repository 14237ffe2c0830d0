package com.zalvidor.shentu.util;

/**
 * CommonUtil under its second name.
 */
public class Tools extends CommonUtil {
}
