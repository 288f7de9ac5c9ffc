/*
 * Mutable record for one row of the notification list, filled from database columns; nState marks
 * selection.
 */
package xin.XBM_Browser;

public class XNotifyItem {
    public int nCode;
    public int nType;
    public int nState;
    public int nSender;
    public int nCepter;
    public String	strTime;
    public String	strCTime;
    public String strName;
    public String	strText;
    public String	strVoice;
    public String	strAddr;
}
