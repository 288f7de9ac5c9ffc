/*
 * Holds a user id, name and image string, which default to 0 and null.
 */
package xin.XBM_Browser;

public class XUser {
    public XUser(){
        nUser = 0;
        strName = null;
        strImg = null;
    }
    public int nUser;
    public String strName;
    public String strImg;
}
