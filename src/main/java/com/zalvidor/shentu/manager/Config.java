/*
 * Reads the bundled assets/config.xml into a singleton. It takes the root attributes isMulti,
 * showContactUsBtn and oem, and the texts of the ClientVersion, UserProtocol and SubAgentID
 * elements. After parsing, the ClientVersion text is split on ';' into a list that
 * getClientVersionURL(index) reads, returning "" for indexes past the end. Until parseXml runs,
 * getters return their defaults: not multi, contact button shown, sub-agent "0", and empty
 * strings.
 */
package com.zalvidor.shentu.manager;

import android.app.Activity;

import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class Config {

    private static Config instance = null;
    /**
     * Asset file name that parseXml opens.
     */
    private final String CONFIG_NAME = "config.xml";

    private ArrayList<String> clientVersionUrlList = new ArrayList<String>();
    private String clientVersionUrl = "";
    private String userProtocol = "";
    private String copyright;
    private String subAgentId = "0";
    private String oem = "";
    private boolean isMulti = false;
    private boolean showContactUsBtn = true;

    private Config() {
        copyright = "审批文号：新广出审[2018]2069号 ISBN 978-7-498-05386-2 著作权人：示例互娱有限公司 出版单位：示例音像出版社";
    }

    public static Config getInstance() {
        if (null == instance) {
            instance = new Config();
        }
        return instance;
    }

    public String getCopyRight() {
        return copyright;
    }

    public String getClientVersionURL() {
        return clientVersionUrl;
    }

    /**
     * The index must be non-negative. Indexes at or past the size give "".
     */
    public String getClientVersionURL(int index) {
        String value = "";
        if (clientVersionUrlList.size() > index)
        {
            value = clientVersionUrlList.get(index);
        }
        return value;
    }

    public int getClientVersionUrlNum() {
        return clientVersionUrlList.size();
    }
    public String getUserProtocol() { return userProtocol; }
    public String getSubAgentID() {
        return subAgentId;
    }
    public boolean isMulti() {
        return isMulti;
    }
    public boolean showContactUsBtn() {
        return showContactUsBtn;
    }
    public String getOem() {
        return oem;
    }

    /**
     * 获取package内资源
     *
     * @param activity
     */
    public void parseXml(Activity activity) {
        if (null == activity) {
            return;
        }
        // try-with-resources closes the asset stream. Any failure, such as a missing asset or bad
        // XML, is swallowed, and fields parsed before it keep their values.
        try (InputStream xml = activity.getAssets().open(CONFIG_NAME)) {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(xml, "UTF-8");
            int eventType = parser.getEventType();
            while (XmlPullParser.END_DOCUMENT != eventType) {
                switch (eventType) {
                    case XmlPullParser.START_TAG: {
                        String tagName = parser.getName();
                        if (tagName.equals("root")) {
                            // 获得属性
                            String value = parser.getAttributeValue(null, "isMulti");
                            if (null != value) {
                                // A present attribute equal to "1" gives true and any other value
                                // gives false. An absent attribute keeps the previous value,
                                // unlike oem below, which resets to "".
                                isMulti = value.equals("1");
                            }
                            value = parser.getAttributeValue(null, "showContactUsBtn");
                            if (null != value) {
                                showContactUsBtn = value.equals("1");
                            }
                            value = parser.getAttributeValue(null, "oem");
                            oem = (null != value) ? value : "";
                        }
                        else if (tagName.equals("ClientVersion")) {
                            // The text is stored raw, without trimming, so whitespace around the
                            // URLs ends up in the list entries.
                            clientVersionUrl = parser.nextText();
                        }
                        else if (tagName.equals("UserProtocol")) {
                            userProtocol = parser.nextText().trim();
                        }
                        else if (tagName.equals("SubAgentID")) {
                            subAgentId = parser.nextText();
                        }
                        break;
                    }
                }
                eventType = parser.next();
            }
        }catch (Exception e) {}

        // Runs even after a failed parse, rebuilding the list from whatever clientVersionUrl
        // holds. For example, "a;b" gives [a, b] and "a;b;" also gives [a, b]. An empty string
        // gives one empty entry, so getClientVersionUrlNum returns 1 rather than 0.
        clientVersionUrlList.clear();
        String urls[] = clientVersionUrl.split(";");
        if (urls.length > 0) {
            for (int i = 0; i < urls.length; i++) {
                clientVersionUrlList.add(urls[i]);
            }
        }
    }
}
