/*
 * Holds two kinds of version data. The installed package's version code, name, package name and
 * label are read by setClientVersion. Fields from a server XML are read once by parseXML: version,
 * download URLs, OEM server lists, SO version URLs, agent list URL and key, and the force-update
 * flag. URL strings are split into lists by CommonUtil.splitUrlToList, and the indexed getters
 * return "" when the index is at or past the list's end. isNeedUpgrade compares the two version
 * numbers, so setClientVersion and parseXML must both run first. Until then both are 0 and it
 * returns false.
 */
package com.zalvidor.shentu.manager;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.zalvidor.shentu.util.CommonUtil;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class AppInfo {
	/**
	 * Single shared instance, created on the first getInstance call.
	 */
	private static AppInfo instance = null;
	private int serverVersion = 0;
	private int clientVersion = 0;
	private String clientName = "";
	private String soVersionUrl = "";
	private ArrayList<String> soVersionUrlList = new ArrayList<String>();
	private String appUrl = "";
	private ArrayList<String> appUrlList = new ArrayList<String>();
	/**
	 * Set only after a parse completes, so later parseXML calls are ignored. A parse that throws
	 * leaves it false, so a later call can try again.
	 */
	private boolean isParsedXml = false;
	private String agentListUrl = "";
	private String agentListKey = "";
	private String packageName = "";
	private String appName = "";
	private boolean forceUpdateApp = false;
    // OEM 服务列表 URL
	private ArrayList<String> oemSvrLstUrlList = new ArrayList<String>();

    // getter
    public boolean isForceUpdateApp() {
        return forceUpdateApp;
    }

	private AppInfo()
	{
	}
	
	public static AppInfo getInstance()
	{
		if(null == instance)
		{
			instance = new AppInfo();
		}
		return instance;
	}

	//获取服务器端版本
    public int getVersion()
	{
		return serverVersion;
	}
    public String getAppUrl()
	{
		return appUrl;
	}
    public String getAppUrl(int index) {
        String value = "";
        // The index must be non-negative. Any index at or past the list size gives "".
        if ( index < appUrlList.size()) {
            value = appUrlList.get(index);
        }
        return value;
    }

    /**
     * Replaces the OEM list; this call and an OEMServerList tag in parseXML overwrite each other,
     * and whichever runs last wins.
     */
    public void setOemUrl(String url) {
        oemSvrLstUrlList.clear();
        CommonUtil.splitUrlToList(url, oemSvrLstUrlList);
    }

    public int getAppUrlNum() {
        return appUrlList.size();
    }

    public String getOemSvrLstUrl(int index) {
        String value = "";
        if (index < oemSvrLstUrlList.size()) {
            value = oemSvrLstUrlList.get(index);
        }
        return value;
    }

    public int getOemNum() {
        return oemSvrLstUrlList.size();
    }

	public String getSoVersionUrl()
	{
		return soVersionUrl;
	}
    public String getSoVersionUrl(int index) {
        String value = "";
        if (index < soVersionUrlList.size()) {
            value = soVersionUrlList.get(index);
        }
        return value;
    }
    public int getSoVersionUrlNum() {
        return soVersionUrlList.size();
    }
	
	public void setClientVersion(Activity activity)
	{
		if( null == activity )
		{
			return;
		}
		try
		{		
			PackageInfo pi=activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
	        // versionCode is the number isNeedUpgrade compares against serverVersion.
	        clientVersion = pi.versionCode;
	        clientName = pi.versionName;
	        packageName = pi.packageName;
	        int res = pi.applicationInfo.labelRes;

	        // The fields above are already assigned if this throws. That happens when the label is
	        // not a string resource (labelRes 0): the catch logs the error and appName keeps its
	        // previous value.
	        appName = activity.getResources().getString(res);
		}catch (Exception e)
		{
			CommonUtil.printExceptionInfo(e);
		}
	}

	public String getAppName() {
		return appName;
	}

	public String getVersionName() {
		return clientName;
	}

	public int getClientVersion()
	{
		return clientVersion;
	}	
	public int getServerVersion()
	{
		return serverVersion;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public boolean isNeedUpgrade()
	{
		CommonUtil.log("app version client  = " + clientVersion + " server = " + serverVersion);
		// For example, client 5 and server 7 gives true; equal versions give false.
		return (getClientVersion() < getServerVersion());
	}

	public void parseXML(InputStream xml)
	{
		if(isParsedXml)
		{
			return;
		}
		
		 try
		 {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(xml,"utf-8");			
			int eventType = parser.getEventType();
			while(XmlPullParser.END_DOCUMENT != eventType)
			{
				switch(eventType)
				{
					case XmlPullParser.START_TAG:
					{
						String tagName = parser.getName();
						if(tagName.equals("ver"))
						{
							// Non-numeric text makes parseInt throw. That aborts the whole parse
							// and leaves isParsedXml false, while fields set before it keep their
							// new values.
							String version = parser.nextText().trim();
							serverVersion = Integer.parseInt(version);
						}
						else if (tagName.equals("url"))
						{
							// appUrl keeps the raw text, and the list holds the parts split from
							// it.
							appUrl = parser.nextText();
							appUrlList.clear();
							CommonUtil.splitUrlToList(appUrl, appUrlList);
						}
						else if (tagName.equals("OEMServerList"))
						{
							String oemUrl = parser.nextText();
							oemSvrLstUrlList.clear();
							CommonUtil.splitUrlToList(oemUrl, oemSvrLstUrlList);
						}
						else if (tagName.equals("SoVersion"))
						{
                            soVersionUrl = parser.nextText();
                            soVersionUrlList.clear();
                            CommonUtil.splitUrlToList(soVersionUrl, soVersionUrlList);
		        		}
						else if (tagName.equals("AgentListUrl"))
						{
							agentListUrl = parser.nextText();
						}
						else if (tagName.equals("AgentListKey"))
						{
							agentListKey = parser.nextText();
						}
                        else if (tagName.equals("ForceUpdateApp"))
                        {
                            // Only the exact text "1" sets the flag. The text is not trimmed, so
                            // "1" with surrounding whitespace gives false.
                            forceUpdateApp = parser.nextText().equals("1");
                        }

						break;
					}				
				}				
				// After nextText the parser is on the element's END_TAG, so next() moves past the
				// element.
				eventType = parser.next();	
			}	
			isParsedXml = true;
		 } catch (Exception e) {
			 CommonUtil.printExceptionInfo(e);
		 }	
	}
}
