package xin.XBM_Browser;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;

/**
 * 接收其它蓝牙设备发来的数据
 */
public class AcceptThread extends Thread{
    /**
     * Static, so one flag is shared by every AcceptThread; a new AcceptThread sets it true again,
     * and cancel() on any instance stops the loops of all of them.
     */
    public static boolean flag = true;
    private BluetoothSocket socket = null;
    private Handler mHandler;
    public AcceptThread(BluetoothSocket socket, Handler mHandler) {
        this.socket = socket;
        this.mHandler = mHandler;
        flag = true;
    }
    @Override
    public void run() {
        // End of stream or an IOException means the remote device or cancel() closed the
        // connection, so the thread ends instead of reopening the stream.
        while(flag){
            if(socket != null){
                InputStream inputStream = null;
                try {
                    inputStream = socket.getInputStream();
                    byte[] datas = new byte[1024];
                    int rec = 0;
                    // read() blocks until data arrives and returns -1 at end of stream; closing
                    // the socket from cancel() makes it throw instead.
                    while ((rec = inputStream.read(datas)) != -1){
                        Message msg = new Message();
                        msg.what = Helper.ACCEPTDATAS;
                        // Copies only the rec bytes just read into a new array, since the
                        // 1024-byte buffer is reused by the next read.
                        byte[] dat = new byte[rec];
                        for (int i = 0; i < rec; i++) {
                            dat[i] = datas[i];
                        }
                        msg.obj = dat;
                        mHandler.sendMessage(msg);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(inputStream != null){
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }
    /**
     * 关闭蓝牙连接并停止接收线程
     */
    public void cancel(){
        // The socket is closed before the flag is cleared, so a read blocked in run() is released;
        // if close throws, the flag keeps its value.
        try {
            if(socket != null){
                socket.close();
                flag = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
