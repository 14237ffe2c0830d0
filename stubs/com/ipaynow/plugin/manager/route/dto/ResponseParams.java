// Stand-in for the iPayNow plug-in (billing, not served): a payment's answer.
package com.ipaynow.plugin.manager.route.dto;

public class ResponseParams {
    public String respCode;
    public String errorCode;
    public String respMsg;
}
