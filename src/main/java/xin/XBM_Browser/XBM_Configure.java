/*
 * Reads the application XML configuration once, at construction. Attributes of the Login, Option,
 * Update and Notify elements go into public fields, and the pages of one TabFolder become string
 * arrays. If the file cannot be loaded, every field keeps its default. Missing or empty attributes
 * become null for text fields and 0 for numbers. ParseTabFolder(File) can later rebuild the page
 * list from another file.
 */
package xin.XBM_Browser;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 应用配置（AppConfigure.xml）
 * <AppConfigure>
 *   <Login Rooter="http://host/" Addr="Login.html" Mode="1" Resc="a.css;b.js"/>
 *   <Option Orientation="0" GpsMode="0" KeyMode="0" BackMode="1" TextMode="0" WeiXinCode=""/>
 *   <Update VerCode="570" File="XBM_Browser.apk"/>
 *   <Notify Server="127.0.0.1" Porter="8091" Mode="0" Locate="0"/>
 *   <TabFolder Name="Main">
 *     <Page Text="首页" Icon="1" Select="2" Online="1" Addr="Page1.html" Resc=""/>
 *   </TabFolder>
 * </AppConfigure>
 */
public class XBM_Configure {
    public String loginRooter = null;
    public String loginAddr = null;
    public String loginMode = null;
    public String loginResc = null;
    public int Orientation = 0;
    public int gpsMode = 0;
    public int KeyMode = 0;
    public int backMode = 0;
    public int textMode = 0;
    public int verCode = 0;
    public String updateFile = null;
    public String notifyServer = null;
    public int notifyPorter = 0;
    public int notifyMode = 0;
    public int locateTicker = 0;
    public String strWeiXinCode = null;
    /**
     * Name of the TabFolder to use; null selects the first. It is still null during construction,
     * so the constructor always takes the first folder.
     */
    public String strTabFolder = null;

    /**
     * Field order for GetPageHelper: index 0 is Text, 1 Icon, 2 Select, 3 Online, 4 Addr, 5 Resc.
     */
    private static final String[] PAGE_FIELDS = {"Text", "Icon", "Select", "Online", "Addr", "Resc"};
    /**
     * One array per Page in PAGE_FIELDS order, with null for each missing attribute.
     */
    private ArrayList<String[]> m_xxPages = new ArrayList<String[]>();

    public XBM_Configure(File xxFile) {
        Element xxRoot = LoadDocument(xxFile);
        if (xxRoot == null) {
            return;
        }

        // GetChild searches all descendants in document order, so the first Login anywhere under
        // the root is used.
        Element xxItem = GetChild(xxRoot, "Login");
        if (xxItem != null) {
            loginRooter = GetText(xxItem, "Rooter");
            loginAddr = GetText(xxItem, "Addr");
            loginMode = GetText(xxItem, "Mode");
            loginResc = GetText(xxItem, "Resc");
        }

        xxItem = GetChild(xxRoot, "Option");
        if (xxItem != null) {
            Orientation = GetValue(xxItem, "Orientation");
            gpsMode = GetValue(xxItem, "GpsMode");
            KeyMode = GetValue(xxItem, "KeyMode");
            backMode = GetValue(xxItem, "BackMode");
            textMode = GetValue(xxItem, "TextMode");
            strWeiXinCode = GetText(xxItem, "WeiXinCode");
        }

        xxItem = GetChild(xxRoot, "Update");
        if (xxItem != null) {
            verCode = GetValue(xxItem, "VerCode");
            updateFile = GetText(xxItem, "File");
        }

        xxItem = GetChild(xxRoot, "Notify");
        if (xxItem != null) {
            notifyServer = GetText(xxItem, "Server");
            notifyPorter = GetValue(xxItem, "Porter");
            notifyMode = GetValue(xxItem, "Mode");
            locateTicker = GetValue(xxItem, "Locate");
        }

        ParseTabFolder(xxRoot);
    }

    /**
     * If the file cannot be parsed, the current page list is left unchanged.
     */
    public void ParseTabFolder(File xxFile) {
        Element xxRoot = LoadDocument(xxFile);
        if (xxRoot != null) {
            ParseTabFolder(xxRoot);
        }
    }

    private void ParseTabFolder(Element xxRoot) {
        // Cleared first, so when no folder matches the list ends up empty.
        m_xxPages.clear();
        NodeList xxFolders = xxRoot.getElementsByTagName("TabFolder");
        Element xxFolder = null;
        for (int ii = 0; ii < xxFolders.getLength(); ii++) {
            Element xxItem = (Element) xxFolders.item(ii);
            if (strTabFolder == null || strTabFolder.equals(xxItem.getAttribute("Name"))) {
                xxFolder = xxItem;
                break;
            }
        }
        if (xxFolder == null) {
            return;
        }

        // Also searches all descendants, so Page elements nested deeper inside the folder count
        // too.
        NodeList xxPages = xxFolder.getElementsByTagName("Page");
        for (int ii = 0; ii < xxPages.getLength(); ii++) {
            Element xxPage = (Element) xxPages.item(ii);
            String[] strFields = new String[PAGE_FIELDS.length];
            for (int jj = 0; jj < PAGE_FIELDS.length; jj++) {
                strFields[jj] = GetText(xxPage, PAGE_FIELDS[jj]);
            }
            m_xxPages.add(strFields);
        }
    }

    public int GetPageNumber() {
        return m_xxPages.size();
    }

    public String GetPageHelper(int nIndex, int nField) {
        // An out-of-range index or field returns null, the same as a missing attribute.
        if (nIndex < 0 || nIndex >= m_xxPages.size() || nField < 0 || nField >= PAGE_FIELDS.length) {
            return null;
        }
        return m_xxPages.get(nIndex)[nField];
    }

    private static Element LoadDocument(File xxFile) {
        try {
            Document xxDoc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xxFile);
            return xxDoc.getDocumentElement();
        }
        catch (Exception xxError) {
            xxError.printStackTrace();
            return null;
        }
    }

    private static Element GetChild(Element xxRoot, String strName) {
        NodeList xxList = xxRoot.getElementsByTagName(strName);
        return xxList.getLength() > 0 ? (Element) xxList.item(0) : null;
    }

    private static String GetText(Element xxItem, String strName) {
        String strValue = xxItem.getAttribute(strName);
        // getAttribute returns "" for an absent attribute, so absent and empty values both become
        // null.
        return strValue.length() > 0 ? strValue : null;
    }

    private static int GetValue(Element xxItem, String strName) {
        String strValue = GetText(xxItem, strName);
        try {
            // The value is trimmed before parsing: " 8091 " gives 8091, while "8091a" fails to
            // parse and gives 0.
            return strValue != null ? Integer.parseInt(strValue.trim()) : 0;
        }
        catch (NumberFormatException xxError) {
            return 0;
        }
    }
}
