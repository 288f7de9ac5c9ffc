/*
 * Turns Bluetooth broadcasts into short toasts: the adapter turning on and off, device links
 * connecting and disconnecting, pairing requests and bond state changes. A device is labelled by
 * its name, or by its address when it has no name. An unmatched action or state leaves the text
 * null, and nothing is shown. Which broadcasts arrive depends on how the receiver is registered.
 */
package xin.XBM_Browser;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * 蓝牙状态监听：开关、设备连接断开、配对请求和配对状态，逐一提示用户
 */
public class BluetoothMonitorReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String strAction = intent.getAction();
        if (strAction == null) {
            return;
        }

        String strText = null;
        // Adapter state broadcasts carry no device, so the label stays empty for them.
        BluetoothDevice xxDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        String strName = "";
        if (xxDevice != null) {
            strName = xxDevice.getName() != null ? xxDevice.getName() : xxDevice.getAddress();
        }

        switch (strAction) {
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // The default 0 matches none of the four states, so a missing extra shows nothing.
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    case BluetoothAdapter.STATE_TURNING_ON:
                        strText = "蓝牙正在打开";
                        break;
                    case BluetoothAdapter.STATE_ON:
                        strText = "蓝牙已经打开";
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        strText = "蓝牙正在关闭";
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        strText = "蓝牙已经关闭";
                        break;
                }
                break;

            case BluetoothDevice.ACTION_ACL_CONNECTED:
                strText = "蓝牙设备已连接：" + strName;
                break;

            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                strText = "蓝牙设备已断开：" + strName;
                break;

            // Only a toast is shown; the pairing request itself is not answered here.
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                strText = "蓝牙设备请求配对：" + strName;
                break;

            case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                // A missing bond state defaults to BOND_NONE and is shown as a cancelled pairing.
                switch (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)) {
                    case BluetoothDevice.BOND_BONDING:
                        strText = "正在配对：" + strName;
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        strText = "配对完成：" + strName;
                        break;
                    case BluetoothDevice.BOND_NONE:
                        strText = "取消配对：" + strName;
                        break;
                }
                break;
        }

        if (strText != null) {
            Toast.makeText(context, strText, Toast.LENGTH_SHORT).show();
        }
    }
}
