/*
 * Starts WeChat or Alipay payments for the browser activity from an order document supplied by the
 * page. WeiXinExecute builds a PayReq from a JSON string and sends it through an API object that
 * is registered on first use. AlipayExecute runs the blocking Alipay call on a new thread. On
 * success it posts to a main-thread Handler, which calls the page's PayCallbackExec(2) through
 * m_xxKeeper.
 */
package xin.XBM_Browser;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

import java.util.Map;

public class XBM_PayAdapter {
    private IWXAPI m_xxWeiXinBase = null;
    private Handler m_xxAlipayBase = null;
    String m_strAlipayDoc = null;
    private XBM_BrowserActivity m_xxMainer = null;
    public XBM_PayAdapter(XBM_BrowserActivity xxMainer){
        m_xxMainer = xxMainer;
    }
    public boolean WeiXinExecute(String strDoc){
        // The API object is created and registered with the configured app id on the first call
        // only; later calls reuse it.
        if(m_xxWeiXinBase == null){
            String strWeiXinCode = m_xxMainer.m_xxConfigure.strWeiXinCode; //微信支付的appid
            m_xxWeiXinBase = WXAPIFactory.createWXAPI(m_xxMainer, null);
            m_xxWeiXinBase.registerApp(strWeiXinCode);
        }
        // A missing key or malformed JSON throws and returns false; otherwise the result is
        // whatever sendReq returns.
        try{
            JSONObject jsonObject = new JSONObject(strDoc);
            PayReq xxPayReq = new PayReq();
            xxPayReq.appId = jsonObject.getString("appid");
            xxPayReq.partnerId = jsonObject.getString("partnerid");
            xxPayReq.prepayId = jsonObject.getString("prepayid");
            xxPayReq.nonceStr = jsonObject.getString("noncestr");
            xxPayReq.timeStamp = jsonObject.getString("timestamp");
            xxPayReq.packageValue = jsonObject.getString("package");
            xxPayReq.sign = jsonObject.getString("sign");
            xxPayReq.extData = "XBM_Browser";
            return m_xxWeiXinBase.sendReq(xxPayReq);
        }
        catch(Exception ex){
            return false;
        }
    }
    public boolean AlipayExecute(final String strDoc){
        // The worker thread pays the order given at call time; the field only keeps the last one.
        m_strAlipayDoc = strDoc;
        if(m_xxAlipayBase == null){
            // Created once, on the main Looper, where the page's WebView may be called. It runs the
            // page callback when payment succeeds.
            m_xxAlipayBase = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if(msg.what == 1801){
                        m_xxMainer.m_xxKeeper.CallbackExec("javascript: PayCallbackExec(2);");
                    }
                }
            };
        }
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(m_xxMainer);
                // payV2 blocks until the payment flow ends, so it runs on this worker thread. Only
                // a resultStatus of 9000 sends message 1801, which the Handler above matches.
                Map<String, String> result = alipay.payV2(strDoc, true);
                if("9000".equals(result.get("resultStatus"))){
                    Message message = new Message();
                    message.what = 1801;
                    m_xxAlipayBase.sendMessage(message);
                }
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
        // Returns true at once, before the payment outcome is known; any other outcome produces no
        // page callback.
        return true;
    }
}
