/*
 * Connects the game's platform layer to the WeChat Open SDK and a pay plugin. Static methods start
 * payments, a mini-program launch, shares and login, and the broadcast receiver picks up results
 * that arrive as intents. init must run first: it stores the activity, creates the shared IWXAPI
 * registered with appID, and sets up the pay plugin, and later calls read this state. Order
 * strings arrive URL-encoded as key=value pairs joined by '&'; they are decoded, split into a map
 * and copied into request fields. Pay, auth and share results reach PlatformSDK callbacks only
 * while isNotifyGame is true.
 */
package com.zalvidor.shentu.wxapi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.ipaynow.plugin.api.IpaynowPlugin;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zalvidor.shentu.PlatformSDK;
import com.zalvidor.shentu.R;
import com.zalvidor.shentu.util.CommonUtil;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The receiver tells results apart by intent action, and each result's data travels in the intent
 * extras.
 */
public class WechatDelegate extends BroadcastReceiver {

	
	private static final String DEFAULT_APP_ID = "YOUR_WECHAT_APP_ID";
	/**
	 * Width and height in pixels of the thumbnails attached to image and webpage shares.
	 */
	private static final int THUMB_SIZE  = 100;
	public static final int IMAGE_SIZE = 32*1024;

	private static Activity mActivity;
	private static IWXAPI wxApi;
	private static IpaynowPlugin  payNowPlugin;
	/**
	 * Must be set before init, which registers with it; shares and sign-in return early while it
	 * is null or empty.
	 */
	public static String appID = "";
	/**
	 * While false, results are still logged but no PlatformSDK callback runs.
	 */
	public static boolean isNotifyGame = true;
	private static String mRefreshToken;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every handled action reads its result from the extras, so an intent without extras is
		// dropped.
		Bundle bundle = intent.getExtras();
        if (bundle == null) return;
        String action = intent.getAction();
        CommonUtil.log("WechatDelegate onReceive action = " + action);
        // The pay result is rebuilt from the bundle. Only ERR_OK notifies the game; failure and
        // cancel are only logged, and any other code falls through silently.
        if ("com.zalvidor.shentu.wechat.pay".equals(action)) {
        	PayResp resp = new PayResp();
            resp.fromBundle(bundle);
        	switch(resp.errCode){
            case BaseResp.ErrCode.ERR_COMM:
            	CommonUtil.log("wechat pay failure");
            	break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
            	CommonUtil.log("wechat pay cancel");
            	break;
            case BaseResp.ErrCode.ERR_OK:
            	CommonUtil.log("wechat pay success");
            	if(isNotifyGame)
            		PlatformSDK.umengFinishPay(10);
            	break;
            }
        }else if ("com.zalvidor.shentu.wechat.auth".equals(action)) {
        	CommonUtil.log("WechatDelegate wechat_auth");
        	SendAuth.Resp resp = new SendAuth.Resp();
            resp.fromBundle(bundle);
            onAuthResponse(resp);
        }else if ("com.zalvidor.shentu.wechat.share".equals(action)) {
        	// Bundle.getBoolean returns false for a missing key, so an intent without
        	// "wechat_share" counts as a failed share.
        	boolean isSuccess = bundle.getBoolean("wechat_share");
        	if (isSuccess) {
        		CommonUtil.log("wechat share success");
        		if(isNotifyGame)
        			PlatformSDK.onWeChatShare(true);
			}else {
				CommonUtil.log("wechat share false");
			}
        }
        
	}
	
	public static void init(Activity activity) {
		mActivity = activity;
		CommonUtil.log("wx appId = " + appID);
		wxApi = WXAPIFactory.createWXAPI(activity, appID, true);
		wxApi.registerApp(appID);
        payNowPlugin = IpaynowPlugin.getInstance().init(activity);
	}
	
	public static boolean isWXAppInstalled() {
		return wxApi.isWXAppInstalled();
	}
	
	
	/**
	 * Empty input, or input that fails to decode, sends nothing. For example "a%3D1%26b%3D2"
	 * decodes to "a=1&b=2" and becomes the map {a=1, b=2}. Each pair splits at its first '=', so
	 * "sign=x=y" maps sign to "x=y". A missing key leaves its request field null.
	 */
	public static void pay(String orderInfo) {
		if (orderInfo == null || orderInfo.equals("")) {
			return;
		}
		try {
			orderInfo = URLDecoder.decode(orderInfo, "UTF-8");
		}catch (Exception e) {
			CommonUtil.printExceptionInfo(e);
			return;
		}
		if (orderInfo == null || orderInfo.equals("")) {
			return;
		}
		PayReq request = new PayReq();
		Map<String, String> resultunifiedorder = new HashMap<String, String>();
		String[] args = orderInfo.split("&");
		for (String arg : args) {
			int i = arg.indexOf("=");
			String key = arg.substring(0, i);
			String value = arg.substring(i + 1, arg.length());
			CommonUtil.log("key = " + key + " value = " + value);
			resultunifiedorder.put(key, value);
		}
	
		request.appId = resultunifiedorder.get("appid");  
		request.partnerId = resultunifiedorder.get("partnerid");  
		request.packageValue = resultunifiedorder.get("package");  
		request.timeStamp= resultunifiedorder.get("timestamp"); 
		request.prepayId= resultunifiedorder.get("prepayid"); 
		request.nonceStr= resultunifiedorder.get("noncestr"); 
		request.sign= resultunifiedorder .get("sign");
		// The API is re-registered with the order's own appid before sending, and nothing is sent
		// if init never ran.
		if (wxApi != null) {
			wxApi.registerApp(request.appId);
			wxApi.sendReq(request);
		}
	}
	
	/**
	 * Turns a decode failure into "", so callers can test one empty value for every failure case.
	 */
	private static String urlDecodeString(String encodeUTF8) {
		String result = "";
		try {
			result = URLDecoder.decode(encodeUTF8, "UTF-8");
		} catch (Exception ex) {
			CommonUtil.printExceptionInfo(ex);
		}
		if(result == null)
		{
			result = "";
		}
		return result;
	}

	
	/*
	orderinfo: appid, mini_programid, orderid, rechargeamount as key=value pairs joined by '&'
	*/
	public static void miniProgramPay(String orderInfo, Activity activity) {	
		// Builds its own IWXAPI from the order's appid instead of using the shared one. With
		// orderid=A1 and rechargeamount=6 the path becomes
		// "pages/pay/index?orderid=A1&rechargeamount=6". A missing key puts the text "null" into
		// the path.
		orderInfo = urlDecodeString(orderInfo);
		if(orderInfo.equals("")) 
		{
			return;
		}
		Map<String, String> resultunifiedorder = new HashMap<String, String>();
		String[] args = orderInfo.split("&");
		for (String arg : args) {
			int i = arg.indexOf("=");
			String key = arg.substring(0, i);
			String value = arg.substring(i + 1, arg.length());
			resultunifiedorder.put(key, value);
		}
		
		IWXAPI api = WXAPIFactory.createWXAPI(activity, resultunifiedorder.get("appid"));
		WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
		req.userName = resultunifiedorder.get("mini_programid");  // 填小程序原始id
		req.path = "pages/pay/index"+"?orderid="+resultunifiedorder.get("orderid")+"&rechargeamount="+resultunifiedorder.get("rechargeamount");  ////拉起小程序页面的可带参路径，不填默认拉起小程序首页
		req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;// 可选打开 开发版，体验版和正式版
		api.sendReq(req);
	
	}
	
	public static void wftPay(final String orderInfo, final Activity activity) {
		// Parsing runs on the activity's UI thread, so this call returns before the order is read.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (orderInfo == null || orderInfo.equals("")) {
					return;
				}
				String decodeOrderStr = "";
				try {
					decodeOrderStr = URLDecoder.decode(orderInfo, "UTF-8");
				}catch (Exception e) {
					CommonUtil.printExceptionInfo(e);
					return;
				}
				if (decodeOrderStr == null || decodeOrderStr.equals("")) {
					return;
				}
				CommonUtil.log("orderinfo = " + decodeOrderStr);
				Map<String, String> resultJson = new HashMap<String, String>();
				String[] args = decodeOrderStr.split("&");
				for (String arg : args) {
					int i = arg.indexOf("=");
					// Rejects the whole order if any pair has no '=' (index -1) or starts with '='
					// (index 0, an empty key).
					if (i <= 0 || i >= arg.length()) {
						CommonUtil.log("orderinfo error  i <= 0");
						return;
					}
					String key = arg.substring(0, i);
					String value = arg.substring(i + 1, arg.length());
					CommonUtil.log("key = " + key + " value = " + value);
					resultJson.put(key, value);
				}
				String token_id = resultJson.get("token_id");
			}
		});
	}

	/**
	 * Parses the same way as wftPay and reads token_id, appid and mini_programid from the pairs.
	 */
	public static void wftMiniProgramPay(final String orderInfo, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (orderInfo == null || orderInfo.equals("")) {
					return;
				}
				String decodeOrderStr = "";
				try {
					decodeOrderStr = URLDecoder.decode(orderInfo, "UTF-8");
				} catch (Exception e) {
					CommonUtil.printExceptionInfo(e);
					return;
				}
				if (decodeOrderStr == null || decodeOrderStr.equals("")) {
					return;
				}
				CommonUtil.log("orderinfo = " + decodeOrderStr);
				Map<String, String> resultJson = new HashMap<String, String>();
				String[] args = decodeOrderStr.split("&");
				for (String arg : args) {
					int i = arg.indexOf("=");
					if (i <= 0 || i >= arg.length()) {
						CommonUtil.log("orderinfo error  i <= 0");
						return;
					}
					String key = arg.substring(0, i);
					String value = arg.substring(i + 1, arg.length());
					resultJson.put(key, value);
					CommonUtil.log("key = " + key + " value = " + value);
				}
				String token_id = resultJson.get("token_id");
				String app_id = resultJson.get("appid");
				String app_mini_id = resultJson.get("mini_programid");
			}
		});
	}

	public static void nowWapPay(final String orderInfo, final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (orderInfo == null || orderInfo.equals("")) {
					return;
				}
				String decodeOrderStr = "";
				try {
					decodeOrderStr = URLDecoder.decode(orderInfo, "UTF-8");
				}catch (Exception e) {
					CommonUtil.printExceptionInfo(e);
					return;
				}
				if (decodeOrderStr == null || decodeOrderStr.equals("")) {
					return;
				}
				CommonUtil.log("orderinfo = " + decodeOrderStr);
				// The decoded string goes to the plugin whole and is not split into pairs, so
				// payNowPlugin must already be set by init.
				payNowPlugin.pay(decodeOrderStr);
			}
		});
	}

	public static void shareText(int scene,String text) {
		if(appID == null || appID.isEmpty())
		{
			return;
		}
		WXTextObject textObj = new WXTextObject();
		textObj.text = text;


		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = textObj;

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction(text);
		req.message = msg;

		// Scene 1 is a chat session and 2 is the timeline; any other value leaves the request's
		// default scene.
		if(scene == 1)
        {
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
		else if(scene == 2) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        }
		wxApi.sendReq(req);
	}


	public static void shareCapture(int scene,String path)
	{
		if(appID == null || appID.isEmpty())
		{
			return;
		}
		CommonUtil.log("path = " + path);
		// Null means the file could not be decoded, and nothing is shared.
		Bitmap imageBitmp = getRGB565Bitmap(path);
		if(imageBitmp == null)
		{
			return;
		}


		// Logs the decoded bitmap's in-memory size, which the half-size, RGB_565 decode already
		// shrinks.
		CommonUtil.log("after compress = " + imageBitmp.getByteCount()/1024 + "K");

		WXImageObject imgObj = new WXImageObject(imageBitmp);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = imgObj;

		Bitmap thumbBmp = Bitmap.createScaledBitmap(imageBitmp, THUMB_SIZE, THUMB_SIZE, true);

		// Recycling has to come after createScaledBitmap, which reads these pixels to build the
		// thumbnail.
		imageBitmp.recycle();
		// The thumbnail is encoded as JPEG, and bmpToByteArray recycles it because it is no longer
		// needed.
		msg.thumbData = bmpToByteArray(thumbBmp, true);

		CommonUtil.log("thumbBmp data = " + msg.thumbData.length/1024 + "K");

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("img");
		req.message = msg;

		if(scene == 1)
			req.scene = SendMessageToWX.Req.WXSceneSession;
		else if(scene == 2)
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		// sendReq's return value only decides which message is logged; the share result arrives
		// later as a broadcast.
		if(wxApi.sendReq(req))
		{
			CommonUtil.log("share capture success");
		}
		else
		{
			CommonUtil.log("share capture false");
		}
	}

	public static void shareWebpage(int scene,String url, String title, String description)
	{
		if(appID == null || appID.isEmpty())
		{
			return;
		}


		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = url;
		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.title = title;
		msg.description =  description;

		// The thumbnail always comes from the bundled wxshare drawable, so mActivity must already
		// be set by init.
		Bitmap bmp = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.wxshare);

		Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
		bmp.recycle();

		msg.thumbData = bmpToByteArray(thumbBmp, true);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		if(scene == 1)
		{
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}
		else if(scene == 2)
		{
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		}
		wxApi.sendReq(req);

	}

	/**
	 * Encodes the bitmap at JPEG quality 100. Recycling happens only after compress has read the
	 * pixels, and the returned bytes come from the stream, not from the bitmap.
	 */
	public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, output);
		if (needRecycle) {
			bmp.recycle();
		}
		byte[] result = output.toByteArray();
		try {
			output.close();
		} catch (Exception e) {
			CommonUtil.printExceptionInfo(e);
		}
		return result;
	}



	/**
	 * inSampleSize 2 halves each side, so a 1080x1920 file decodes to 540x960. At 2 bytes per
	 * RGB_565 pixel that is 540*960*2 = 1,036,800 bytes. BitmapFactory.decodeFile returns null
	 * when the file cannot be decoded.
	 */
	public static Bitmap getRGB565Bitmap(String path){
		BitmapFactory.Options opts = new BitmapFactory.Options();
		//解码bitmap对象
		opts.inJustDecodeBounds = false;
		opts.inPurgeable = true;
		opts.inInputShareable = true;
		//设置显示图片的大小为原来图片的四分之一
		opts.inSampleSize = 2;
		//使用RGB_565格式解码
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeFile(path, opts);
	}



	private static String buildTransaction(final String type) {
		// Adds the current milliseconds to the type, for example "img" followed by the clock
		// value. A null type gives the milliseconds alone.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * With no appID it reports FAILURE with an empty code instead of opening WeChat. Otherwise the
	 * answer arrives through the auth broadcast and onAuthResponse.
	 */
	public static void signIn() {
		if(appID == null || appID.isEmpty())
		{
			if(isNotifyGame)
				PlatformSDK.onWechatAuthResult(WXAuthCode.FAILURE.value(),"");
			return;
		}

		final SendAuth.Req req = new SendAuth.Req();
		req.state = "shentu";
		req.scope = "snsapi_base,snsapi_userinfo";
		wxApi.sendReq(req);
	}
	
	/**
	 * Cancel maps to CANCEL and any other non-OK code to FAILURE, both with an empty code. Only
	 * ERR_OK passes resp.code to the game, and the code itself is never logged.
	 */
	public static void onAuthResponse(final SendAuth.Resp resp) {

		if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
			if(isNotifyGame)
				PlatformSDK.onWechatAuthResult(WXAuthCode.CANCEL.value(),"");
			return;
		} else if (resp.errCode != BaseResp.ErrCode.ERR_OK) {
			if(isNotifyGame)
				PlatformSDK.onWechatAuthResult(WXAuthCode.FAILURE.value(),"");
			return;
		}
		String authCode = resp.code;

		CommonUtil.log("wx auth code received");
		if(isNotifyGame)
			PlatformSDK.onWechatAuthResult(WXAuthCode.SUCCESS.value(),authCode);

	}
	

}
