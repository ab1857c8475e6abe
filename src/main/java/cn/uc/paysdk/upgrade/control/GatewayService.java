/*
 * Sends one signed request to the payment gateway and returns the response payload only after it
 * has been checked. The caller's GatewayRequest supplies the service name, the secure mode and the
 * business fields. These are packed with SdkConfig values into a flat parameter map, signed, and
 * posted. The reply must have status "ok", a non-empty rsp_data and a valid signature, and only
 * then is rsp_data parsed and returned. Caught failures are logged with codes 8002 to 8009 and
 * give null instead of an exception.
 */
package cn.uc.paysdk.upgrade.control;

import android.content.Context;
import android.text.TextUtils;

import cn.uc.paysdk.common.SdkConfig;
import cn.uc.paysdk.common.net.HttpClient;
import cn.uc.paysdk.common.crypto.Md5Util;
import cn.uc.paysdk.common.crypto.RsaSigner;
import cn.uc.paysdk.common.sign.SignContentBuilder;
import cn.uc.paysdk.common.sign.SignUtil;
import cn.uc.paysdk.face.commons.SDKError;
import cn.uc.paysdk.upgrade.util.UpgradeLogger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
*
* 网关访问，处理网格请求与响应
*
*/
public class GatewayService {

    private static final String TAG = "GatewayService";

    public final static String SIGN_MD5  = "MD5";
    public final static String SIGN_RSA  = "RSA";

    /**
     * getService is sent as "service", getSecureMode is sent as "secure_mode" and also chooses how
     * the request is signed, and fillParams writes the business fields that become req_data.
     */
    public interface GatewayRequest {
        String getService();
        String getSecureMode();
        void fillParams(JSONObject jobj) throws JSONException;
    }

    /**
     * 请求默认网关地址
     */
    public static JSONObject request(Context context, GatewayRequest request) {
        return requestUrl(context, SdkConfig.serverUrl, request);
    }

    /**
     * 请求网关
     */
    public static JSONObject requestUrl(Context context, String serverUrl, GatewayRequest request) {
        UpgradeLogger.debug(TAG, "start request: serverUrl ="+serverUrl);

        // jsonData stays null on every path except a fully verified response, and verify starts
        // false so that an unrecognised response mode fails the check.
        JSONObject jsonData = null;
        boolean verify = false;
        try {
            Map<String, String> mapParams = new HashMap<>();
            mapParams.put("service", request.getService());
            mapParams.put("version", "1.0");
            mapParams.put("game_id", SdkConfig.gameId);
            mapParams.put("biz_id", SdkConfig.bizId);
            mapParams.put("secure_mode", request.getSecureMode());

            JSONObject reqData = new JSONObject();
            request.fillParams(reqData);

            // The nested JSON object is sent as a single string value, so the whole object is
            // covered by the signature as one field.
            mapParams.put("req_data", reqData.toString());

            // The sign content is built before "sign" is added to the map, so the signature never
            // covers itself.
            String reqDataSignContent = SignUtil.buildSignContent(mapParams, null, false);
            UpgradeLogger.debug(TAG,"网关请求签名数据:"+reqDataSignContent);

            String signData;
            // Only "MD5" in any letter case selects MD5; any other mode, including null, falls
            // through to RSA.
            if (SIGN_MD5.equalsIgnoreCase(request.getSecureMode())){
                // MD5签名
                String content = reqDataSignContent + SdkConfig.signKey;
                signData = Md5Util.md5(content);
            } else {
                // RSA签名
                signData = RsaSigner.sign(reqDataSignContent, SdkConfig.signKey);
            }

            UpgradeLogger.debug(TAG, "request data sign:"+signData);

            mapParams.put("sign", signData);

            // The map, now including "sign", is posted as form parameters to serverUrl.
            byte[] responseData =  new HttpClient(context).post(serverUrl, mapParams);

            // A null body and a zero-length body are both treated as empty and logged as 8002.
            if (null != responseData && responseData.length > 0) {

                String responseDataStr = new String(responseData, "UTF-8");
                JSONObject jsonResp = new JSONObject(responseDataStr);
                // getString throws JSONException when the key is absent, which is caught below as
                // 8009.
                String status = jsonResp.getString("status");
                if (null!=status && status.equalsIgnoreCase("ok")){

                    String secure_mode = jsonResp.getString("secure_mode");
                    String rsp_data = jsonResp.getString("rsp_data");
                    if(!TextUtils.isEmpty(rsp_data)){
                    	
                    	Map<String, String> msgMap = new HashMap<String, String>();
    					msgMap.put("status", status);
    					msgMap.put("secure_mode", secure_mode);
    					msgMap.put("rsp_data", rsp_data);
    					// The response signature covers only status, secure_mode and rsp_data, the
    					// same three values that are put in this map.
    					String msgSignData = SignContentBuilder.build(msgMap);
    					String responseSign = jsonResp.getString("sign");

    					UpgradeLogger.debug(TAG, "网关响应签名数据"+msgSignData);
    					// An RSA response is verified whatever mode the request used. An MD5
    					// response is accepted only if the request was also MD5. Any other mode
    					// logs 8005 and then 8006, because verify stays false.
    					if (SignUtil.SECURE_MODE_RSA.equalsIgnoreCase(secure_mode)) {
    						verify = RsaSigner.verify(msgSignData, responseSign, SdkConfig.serverPublicKey);
    					} else if (SIGN_MD5.equalsIgnoreCase(secure_mode)
    							&& SIGN_MD5.equalsIgnoreCase(request.getSecureMode())) {
    						String sign = Md5Util.md5(msgSignData + SdkConfig.signKey);
    						verify = sign.equalsIgnoreCase(responseSign);
    					} else {
    						UpgradeLogger.error(TAG, 8005,"安全模式错误！");
    					}

    					if(!verify) {
    						UpgradeLogger.error(TAG, 8006, "校验响应值错误!");
                        }else {
                            UpgradeLogger.debug(TAG, "request succeed!");
                            // rsp_data is itself a JSON string and is parsed into the returned
                            // object.
                            jsonData = new JSONObject(rsp_data);
                        }
                    } else {
                    	UpgradeLogger.error(TAG, 8004, "响应体body为空!");
                    }
                }else {
                    // If error_code or error_msg is missing, getString throws and the failure is
                    // logged as 8009 rather than 8003.
                    UpgradeLogger.error(TAG, 8003,
                            "(errorCode:"+jsonResp.getString("error_code")+")服务器响应 status != ok. msg:"+ jsonResp.getString("error_msg"));
                }
            }else{
                UpgradeLogger.error(TAG, 8002,"从服务器获取到的数据为空！");
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            UpgradeLogger.error(TAG, 8007,"部支持的编码!"+e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            UpgradeLogger.error(TAG, 8008,"网络IO异常!"+e.getMessage());
        } catch (JSONException e) {
            e.printStackTrace();
            UpgradeLogger.error(TAG, 8009,"Json异常!"+e.getMessage());
        } catch (SDKError sdkError) {
            sdkError.printStackTrace();
        }

        return jsonData;
    }

}
