/*
 * Plain mutable holder for one shipping note: user number, carrier name and image, note and
 * waybill numbers, and region codes.
 */
package xin.XBM_Browser;

/**
 * 货运提单信息
 */
public class ShippingNoteInfo {
    public int nUser = 0;
    public String strName = null;//物流名称
    public String strImg = null;//物流图片地址
    public String shippingNoteNumber = null;//提单号
    public String serialNumber = null;//运单号
    public String startCountrySubdivisionCode = null;//始发地所在行政规划区域代码
    public String endCountrySubdivisionCode = null;//目的地所在行政规划区域代码
}
