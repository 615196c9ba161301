/*
 * Base for data objects that fetch themselves from a server. getDataWithHandler builds the URL
 * from didGetServerURL, didGetServerDataPort and didGetRequestParamsForGET, picks GET or POST, and
 * starts a new GSBaseHTTPConnector. While that connector is set, further calls are answered with
 * ignored. The reply returns through didHandleMessageFromHTTPConnector, which sets lastGetState,
 * decodes the body in didReciveResponseFromServer and passes the text to
 * didReciveResponseStringFromServer. It then clears the connector and posts the state with the
 * response to the saved handler. Subclasses change behaviour by overriding the did* hooks.
 */
package com.melvolix.game717090;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class GSBaseData
{
    /**
     * Values travel as Message.what codes; valueOf(int) maps any code outside 0 to 2, such as 7 or
     * -1, to failed.
     */
    public static enum kOperateDataState
    {
        unknow(0),
        ignored(1),
        completed(2),
        failed(3);

        private int _value = 0;

        private kOperateDataState(int value)
        {
            this._value = value;
        }

        public int value()
        {
            return _value;
        }

        public static kOperateDataState valueOf(int value)
        {
            kOperateDataState dataState;

            switch (value)
            {
                case 0:
                    dataState = unknow;
                    break;

                case 1:
                    dataState = ignored;
                    break;

                case 2:
                    dataState = completed;
                    break;

                default:
                    dataState = failed;
                    break;
            }

            return dataState;
        }
    }

    //#pragma mark - Const
    public final String kDefaultServerURL = "https://api.example/v2/";

    /**
     * The handler from the latest call that started a request. Replies are reported here.
     */
    protected Handler _getDataCallBackHandler = null;
    protected String id = null;
    /**
     * Starts as unknow and changes only when a reply is handled; the immediate ignored or failed
     * answers in getDataWithHandler do not touch it.
     */
    protected kOperateDataState lastGetState = kOperateDataState.unknow;

    /**
     * Non-null while a request is outstanding; didHandleMessageFromHTTPConnector clears it.
     */
    protected GSBaseHTTPConnector _httpConnector;

    
    //#pragma mark - Extension
    public static ArrayList<String> getStringArrayInJSONObject(JSONObject jsonObj, String arrayKey, boolean zeroStringValid)
    {
        ArrayList<String> stringArray = null;

        if (jsonObj != null && arrayKey != null)
        {
            try
            {
                JSONArray jsonArray = jsonObj.getJSONArray(arrayKey);
                if (jsonArray != null && jsonArray.length() > 0)
                {
                    int itemsCount = jsonArray.length();
                    for (int i = 0; i < itemsCount; i++)
                    {
                        String str = jsonArray.getString(i);
                        if (str != null && (str.length() > 0 || zeroStringValid))
                        {
                            if (stringArray == null)
                            {
                                stringArray = new ArrayList<String>();
                            }

                            stringArray.add(str);
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                GSBaseLog.error("GSBaseData从JSONObject中获取JSONArray出错:\n" + ex.toString());
            }
        }

        return stringArray;
    }

    

    //#pragma mark - GetData
    public synchronized void getDataWithHandler(Handler callBackHandler)
    {
        Message eventMsg = null;

        if (_httpConnector == null)
        {
            _httpConnector = new GSBaseHTTPConnector();

            this._getDataCallBackHandler = callBackHandler;

            String requestURL = didGetServerURL();
            if (requestURL != null && requestURL.length() > 0)
            {
                String ext = didGetServerDataPort();
                if (ext != null && ext.length()>0)
                {
                    // A '/' is added only when the base lacks one: "host/v2" and "Port" give
                    // "host/v2/Port".
                    if (requestURL.charAt(requestURL.length()-1) != '/')
                    {
                        requestURL += "/";
                    }

                    requestURL += ext;
                }
                
                // GET parameters are appended for POST requests too, as given and without
                // encoding; "host/v2/Port" and "a=1" give "host/v2/Port?a=1".
                String requestParamsStr = didGetRequestParamsForGET();
                if (requestParamsStr != null && requestParamsStr.length() > 0)
                {
                    if (requestURL.charAt(requestURL.length()-1) != '?')
                    {
                        requestURL += "?";
                    }
                    
                    requestURL += requestParamsStr;
                }

                GSBaseHTTPConnector.kRequestMethod connectionMethod = didGetConnectionHTTPMethod();

                switch (connectionMethod)
                {
                    case get:
                        // A no-argument Handler binds to the calling thread's Looper, so this must
                        // run on a thread that has one; the reply is routed back to this object.
                        _httpConnector.getToURLWithHandler(requestURL, new Handler() {

                            @Override
                            public void handleMessage(Message msg)
                            {
                                super.handleMessage(msg);

                                didHandleMessageFromHTTPConnector(msg);
                            }
                        });
                        break;

                    case post:
                        // The body comes from didGetRequestParamsForPOST as UTF-8 bytes and is
                        // null when that hook returns null or an empty string.
                        byte[] data = didGetRequestParamBytesForPOST();
                        
                        _httpConnector.postToURLWithHandler(requestURL, data, new Handler() {
                            @Override
                            public void handleMessage(Message msg)
                            {
                                super.handleMessage(msg);

                                didHandleMessageFromHTTPConnector(msg);
                            }
                        });
                        break;
                    default:
                        break;
                }
            }
            else
            {
                eventMsg = new Message();
                eventMsg.what = kOperateDataState.failed.value();
            }
        }
        else
        {
            eventMsg = new Message();
            eventMsg.what = kOperateDataState.ignored.value();
        }

        // Immediate answers go out only when a handler was passed, and their obj is null.
        if (eventMsg != null && callBackHandler != null)
        {
            callBackHandler.sendMessage(eventMsg);
        }
    }

    
    //#pragma mark - ToJSON
    public String toJSON()
    {
        // Reflects over the runtime class, so the output holds the fields of the most-derived
        // class that declares any, not the fields declared here.
        String jsonStr = GSBase.convertObjectToJSON(this);
        return jsonStr;
    }
    

    //#pragma mark - Extension
    protected String didGetServerURL()
    {
        return kDefaultServerURL;
    }

    protected String didGetServerDataPort()
    {
        return null;
    }

    protected GSBaseHTTPConnector.kRequestMethod didGetConnectionHTTPMethod()
    {
        return GSBaseHTTPConnector.kRequestMethod.post;
    }

    protected String didGetRequestParamsForGET()
    {
        return null;
    }
    
    protected byte[] didGetRequestParamBytesForPOST()
    {
        // Subclasses can override either the string hook or this byte hook to shape the POST body.
        String paramsStr = didGetRequestParamsForPOST();
        byte[] data = didConvertRequestParamsFromStringToBytesForPOST(paramsStr);
        return data;
    }

    protected String didGetRequestParamsForPOST()
    {
        return null;
    }

    protected byte[] didConvertRequestParamsFromStringToBytesForPOST(String paramsString)
    {
        byte[] data = null;
        if (paramsString != null && paramsString.length() > 0)
        {
            try
            {
                data = paramsString.getBytes("UTF-8");
            }
            catch (Exception ex)
            {
                GSBaseLog.error("GSBaseData将Post参数由\"字符串\"转为\"字节数组\"时发生错误:\n" + ex.toString());
            }
        }

        return data;
    }

    protected void didHandleMessageFromHTTPConnector(Message msg)
    {
        GSBaseHTTPConnector.kConnectionState connectionState = GSBaseHTTPConnector.kConnectionState.valueOf(msg.what);
        GSBaseHTTPResponse response = null;
        switch (connectionState)
        {
            case completed:
                if (msg.obj != null && msg.obj instanceof GSBaseHTTPResponse)
                {
                    response = (GSBaseHTTPResponse) msg.obj;
                }

                // Runs even when the response is null. It sets the state: failed for an empty reply,
                // or as the subclass decides from the reply.
                didReciveResponseFromServer(response);
                break;

            case failed:
            case unknow:
                // Failed and unknow connection states both count as failed, and the response stays
                // null.
                lastGetState = kOperateDataState.failed;
                break;

            case connectorIsBusying:
                lastGetState = kOperateDataState.ignored;
                break;

            // Other states leave lastGetState as the previous request left it.
            default:
                break;
        }

        // The request is over, so a later call starts a new one instead of being ignored.
        _httpConnector = null;

        if (_getDataCallBackHandler != null)
        {
            Message eventMsg = new Message();
            eventMsg.what = lastGetState.value();
            // The response rides along only for completed replies; a receiver reads the state with
            // kOperateDataState.valueOf(msg.what).
            eventMsg.obj = response;

            _getDataCallBackHandler.sendMessage(eventMsg);
        }
    }

    /**
     * Marks completed as soon as there are body bytes, even if decoding gives no string. Only JSON
     * or HTML content types with a utf-8, gb2312 or gbk charset are decoded. "Application/JSON;
     * charset=UTF-8" is lowercased, matches, and decodes as UTF-8, while application/json with no
     * charset yields null.
     */
    protected void didReciveResponseFromServer(GSBaseHTTPResponse response)
    {
        String responseContentString = null;

        if (response == null || response.contentBytes == null)
        {
            this.lastGetState = kOperateDataState.failed;
        }
        else
        {
            this.lastGetState = kOperateDataState.completed;

            try
            {
                String responseContentType = response.getContentType();
                if (responseContentType != null)
                {
                    responseContentType = responseContentType.toLowerCase();
                    if (responseContentType.indexOf("application/json") >= 0
                            || responseContentType.indexOf("text/html") >= 0)
                    {
                        if (responseContentType.indexOf("utf-8") >= 0)
                        {
                            responseContentString = new String(response.contentBytes, "UTF-8");
                        }
                        else if (responseContentType.indexOf("gb2312") >= 0)
                        {
                            responseContentString = new String(response.contentBytes, "GB2312");
                        }
                        else if (responseContentType.indexOf("gbk") >= 0)
                        {
                            responseContentString = new String(response.contentBytes, "GBK");
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                GSBaseLog.error("GSBaseData从response origin data中创建字符串时发生错误:\n" + ex.toString());
            }
        }

        // Always called, with null when there was no body or it was not decoded, so overrides must
        // accept null.
        didReciveResponseStringFromServer(responseContentString);
    }

    /**
     * Does nothing here; subclasses override it to parse the decoded reply text.
     */
    protected void didReciveResponseStringFromServer(String responseContentString)
    {
    }
}
