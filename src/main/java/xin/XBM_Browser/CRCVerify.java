/*
 * Builds and parses byte frames laid out as 55, length, order, payload, checksum, AA. The length
 * byte counts the frame without its head and tail. The checksum is the byte-wrapped sum of every
 * byte from the length through the payload. ReqToBytes writes a text frame for order 0E, a
 * single-data-byte frame for other orders, and a result-plus-data frame in its three-argument
 * form, with orders, results and data given as hex strings. bytesToMap checks the checksum,
 * length, head and tail, then reads orders 02, 01 and 05 into a map of strings and returns null
 * for anything else.
 */
package xin.XBM_Browser;

import java.util.HashMap;

/**
 * CRC检验
 */
public class CRCVerify {
    /**
     * @param reqOrder  命令 2位
     * @param reqDatas  数据 n个字节
     */
    public static byte[] ReqToBytes (String reqOrder, String reqDatas) {
        // Filled by one of two branches: order 0E carries its text as raw string bytes, while
        // every other order carries one byte parsed from reqDatas as hex.
        byte[] bytes;
        if(reqOrder.equals("0E")) {
            // The length field counts the frame minus head and tail: length, order, the text's
            // bytes and checksum.
            String lengthHex = Integer.toHexString(3 + reqDatas.getBytes().length);
            if(lengthHex.length() == 1){
                lengthHex = "0" + lengthHex;
            }
            byte iLen = (byte) Integer.parseInt(lengthHex, 16);

            // reqOrder must be a hex string or Integer.parseInt throws NumberFormatException;
            // values above 7F become negative bytes when cast but keep the same bit pattern.
            byte iOrder = (byte) Integer.parseInt(reqOrder, 16);
            // The checksum is held in a byte, so each addition keeps only the low 8 bits; the +=
            // below casts back to byte implicitly.
            byte iVerify = (byte) (iLen + iOrder);
            // Empty text leaves the payload empty, giving the 5-byte frame 55 03 0E 11 AA (03+0E =
            // 11).
            byte[] bDatas = new byte[0];
            if (reqDatas != null && !reqDatas.equals("")) {
                // String.getBytes() uses the platform default charset, so on a UTF-8 device "AB"
                // becomes 41 42 and the frame is 55 05 0E 41 42 96 AA (05+0E+41+42 = 96).
                bDatas = reqDatas.getBytes();
                for(int i = 0;i<bDatas.length;i++){
                    iVerify += bDatas[i];
                }
            }
            // 0x55 fits in a signed byte; 0xAA is cast to the negative byte -86, which is written
            // as the same bit pattern.
            byte iHead = (byte) Integer.parseInt("55", 16);
            byte iTail = (byte) Integer.parseInt("AA", 16);
            // Head, length, order, checksum and tail add five bytes around the text.
            bytes = new byte[bDatas.length+5];
            bytes[0] = iHead;
            bytes[1] = iLen;
            bytes[2] = iOrder;
            for (int i = 0;i < bDatas.length;i++){
                bytes[3+i] = bDatas[i];
            }
            // Checksum and tail always take the last two slots, which is where bytesToMap reads
            // them from.
            bytes[bytes.length-2] = iVerify;
            bytes[bytes.length-1] = iTail;
        }else{
            // Example: ReqToBytes("03", "01") gives length 3+1=4 and checksum 04+03+01=08, so the
            // frame is 55 04 03 01 08 AA. The frame always carries one data byte, so the length
            // is 4 whatever reqDatas holds.
            String lengthHex = Integer.toHexString(3 + 1);
            if(lengthHex.length() == 1){
                lengthHex = "0" + lengthHex;
            }
            byte iLen = (byte) Integer.parseInt(lengthHex, 16);

            byte iOrder = (byte) Integer.parseInt(reqOrder, 16);
            byte iVerify = (byte) (iLen + iOrder);
            byte iDatas;
            // Empty or null data sends a zero data byte, which adds nothing to the checksum;
            // otherwise reqDatas must be hex, and the cast keeps only its low 8 bits.
            if (reqDatas != null && !reqDatas.equals("")) {
                iDatas = (byte) Integer.parseInt(reqDatas,16);
                iVerify += iDatas;
            }else{
                iDatas = 0;
            }
            byte iHead = (byte) Integer.parseInt("55", 16);
            byte iTail = (byte) Integer.parseInt("AA", 16);
            bytes = new byte[]{iHead,iLen,iOrder,iDatas,iVerify,iTail};
        }
        return bytes;
    }

    /**
     * @param reqOrder  命令 2位
     * @param reqResult  回执 n个字节
     * @param reqDatas  数据 n个字节
     */
    public static byte[] ReqToBytes(String reqOrder, String reqResult, String reqDatas) {
        // Length, order, result, one data byte and checksum.
        String lengthHex = Integer.toHexString(4 + 1);
        if(lengthHex.length() == 1){
            lengthHex = "0" + lengthHex;
        }
        byte iLen = (byte) Integer.parseInt(lengthHex, 16);

        byte iOrder = (byte) Integer.parseInt(reqOrder, 16);
        // reqResult must be a hex string; it is parsed without a null or empty check.
        byte iResult = (byte) Integer.parseInt(reqResult,16);
        // Example: ReqToBytes("01", "00", "02") gives checksum 05+01+00+02 = 08 and the frame 55
        // 05 01 00 02 08 AA.
        byte iVerify = (byte) (iLen + iOrder + iResult);
        byte iDatas;
        if (reqDatas != null && !reqDatas.equals("")) {
            iDatas = (byte) Integer.parseInt(reqDatas,16);
            iVerify += iDatas;
        }else{
            iDatas = 0;
        }
        byte iHead = (byte) Integer.parseInt("55", 16);
        byte iTail = (byte) Integer.parseInt("AA", 16);
        return new byte[]{iHead,iLen,iOrder,iResult,iDatas,iVerify,iTail};
    }

    /**
     * 55 长度 命令 回执 数据 校验码 AA
     * 55 长度 命令 数据 校验码 AA
     * 55 长度 命令 文本 校验码 AA
     * "length": 长度（一字节）,
     * "order": 命令（一字节）,
     * "result":回执（一字节）,
     * "datas": 数据（未知字节）,
     * "verify": 校验码（一字节，从长度到数据各字节相加和的后两位）
     */
    public static HashMap<String, Object> bytesToMap (byte[] bytes) {
        // Expects a whole frame, with the head at index 0 and the checksum and tail at the last
        // two indexes.
        byte iVerify = 0;
        byte iHead = bytes[0];
        byte iLen = bytes[1];
        byte iOrder = bytes[2];
        byte iResult;
        byte iDatas;
        byte iCheck = bytes[bytes.length-2];
        byte iTail = bytes[bytes.length-1];
        // Recomputes the checksum the same way ReqToBytes does, wrapping at 8 bits, so it can be
        // compared with the byte before the tail.
        for (int i = 1; i < bytes.length-2; i++) {
            iVerify += bytes[i];
        }
        // Every failed check below falls through to return null, so a caller cannot tell a bad
        // checksum from a wrong length, bad head or tail, or an unknown order.
        if(iVerify == bytes[bytes.length-2]){
            // The length byte must equal the frame size minus head and tail, for example 5 for a
            // 7-byte frame.
            if(iLen == bytes.length-2) {
                // Integer.toHexString sign-extends the byte 0xAA to "ffffffaa", so only the last
                // two characters, uppercased, are compared; the head 0x55 is positive and prints
                // as "55" directly.
                String iTailStr = Integer.toHexString(iTail);
                String sTail = iTailStr.substring(iTailStr.length() - 2, iTailStr.length()).toUpperCase().trim();
                if (Integer.toHexString(iHead).equals("55") && sTail.equals("AA")) {
                    // Order 02: every byte between the order and the checksum is text.
                    if (iOrder == 0x02) {
                        byte[] datas = new byte[bytes.length-5];
                        for (int i = 3; i < bytes.length-2; i++) {
                            datas[i-3] = bytes[i];
                        }
                        // Decoded with the platform default charset, matching how ReqToBytes
                        // encodes text.
                        String sDatas = new String(datas);

                        // Length and order are stored as lowercase hex, while the checksum below
                        // is uppercased.
                        String sLen = Integer.toHexString(iLen);
                        if(sLen.length() == 1){
                            sLen = "0" + sLen;
                        }
                        String sOrder = Integer.toHexString(iOrder);
                        if(sOrder.length() == 1){
                            sOrder = "0" + sOrder;
                        }
                        String iVerifyStr = Integer.toHexString(iCheck);
                        if(iVerifyStr.length() == 1){
                            iVerifyStr = "0" + iVerifyStr;
                        }
                        // Keeps the last two hex digits, so a negative checksum such as 0x9C,
                        // printed as "ffffff9c", is stored as "9C".
                        String sVerify = iVerifyStr.substring(iVerifyStr.length()-2 ,iVerifyStr.length()).toUpperCase().trim();
                        if(sVerify.length() == 1){
                            sVerify = "0" + sVerify;
                        }
                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("length",sLen);
                        hashMap.put("order",sOrder);
                        hashMap.put("datas",sDatas);
                        hashMap.put("verify",sVerify);
                        return hashMap;
                    }else if(iOrder == 0x01){
                        iResult = bytes[3];
                        byte[] datas = new byte[bytes.length-6];
                        for (int i = 4; i < bytes.length-2; i++) {
                            datas[i-4] = bytes[i];
                        }
                        String sDatas = new String(datas);

                        String sLen = Integer.toHexString(iLen);
                        if(sLen.length() == 1){
                            sLen = "0" + sLen;
                        }
                        String sOrder = Integer.toHexString(iOrder);
                        if(sOrder.length() == 1){
                            sOrder = "0" + sOrder;
                        }
                        // The result string is not padded, so a zero result is stored as "0".
                        String sResult = Integer.toHexString(iResult);
                        String iVerifyStr = Integer.toHexString(iCheck);
                        if(iVerifyStr.length() == 1){
                            iVerifyStr = "0" + iVerifyStr;
                        }
                        String sVerify = iVerifyStr.substring(iVerifyStr.length()-2 ,iVerifyStr.length()).toUpperCase().trim();

                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("length",sLen);
                        hashMap.put("order",sOrder);
                        hashMap.put("result",sResult);
                        hashMap.put("datas",sDatas);
                        hashMap.put("verify",sVerify);
                        return hashMap;
                    }else if(iOrder == 0x05){
                        iResult = bytes[3];
                        iDatas = bytes[4];

                        String dStr = Integer.toHexString(iDatas).toUpperCase();
                        if(dStr.length() == 1){
                            dStr = "0" + dStr;
                        }
                        // Trimming to the last two digits turns a sign-extended byte such as
                        // "FFFFFF9C" into "9C".
                        dStr = dStr.substring(dStr.length()-2,dStr.length()).toUpperCase().trim();

                        String sLen = Integer.toHexString(iLen);
                        if(sLen.length() == 1){
                            sLen = "0" + sLen;
                        }
                        String sOrder = Integer.toHexString(iOrder);
                        if(sOrder.length() == 1){
                            sOrder = "0" + sOrder;
                        }
                        String sResult = Integer.toHexString(iResult);
                        String iVerifyStr = Integer.toHexString(iCheck);
                        if(iVerifyStr.length() == 1){
                            iVerifyStr = "0" + iVerifyStr;
                        }
                        String sVerify = iVerifyStr.substring(iVerifyStr.length()-2 ,iVerifyStr.length()).toUpperCase().trim();

                        HashMap<String, Object> hashMap = new HashMap<>();
                        hashMap.put("length",sLen);
                        hashMap.put("order",sOrder);
                        hashMap.put("result",sResult);
                        hashMap.put("datas", dStr);
                        hashMap.put("verify",sVerify);
                        return hashMap;
                    }
                }
            }
        }
        return null;
    }
}
