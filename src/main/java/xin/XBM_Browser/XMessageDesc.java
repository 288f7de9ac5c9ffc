/*
 * Plain holder for one message's type, sender, receiver, time and text, set to zero or null when
 * constructed.
 */
package xin.XBM_Browser;

public class XMessageDesc {
    public XMessageDesc(){
        nType = 0;
        nSender = 0;
        nCepter = 0;
        strTime = null;
        strMessage = null;
    }
    public int nType;
    public int nSender;
    public int nCepter;
    public String	strTime;
    public String	strMessage;
}
