/*
 * Lets the user pick a Bluetooth device and returns its address and name. Bonded devices are
 * listed first, then devices found by discovery, with each address shown once. Three lists are
 * kept in the same order, so a tapped row's position indexes the address and name directly. The
 * receiver and discovery exist only when an adapter is present, and they are stopped in onDestroy
 * under the same condition.
 */
package xin.XBM_Browser;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Set;

/**
 * 选择蓝牙打印机：列出已配对和搜索到的设备，点击后返回设备地址和名称
 */
public class BluetoothDeviceList extends Activity {
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
    public static final String EXTRA_DEVICE_NAME = "device_name";

    private BluetoothAdapter m_xxAdapter;
    private ArrayAdapter<String> m_xxDevices;
    /**
     * Parallel to m_xxNames and the adapter rows; index i is the same device in all three.
     */
    private ArrayList<String> m_xxAddress = new ArrayList<String>();
    private ArrayList<String> m_xxNames = new ArrayList<String>();

    // 搜索到新设备时加入列表
    private final BroadcastReceiver m_xxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                BluetoothDevice xxDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (xxDevice != null) {
                    AddDevice(xxDevice);
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_list);
        // Preset so that leaving with back returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        m_xxDevices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView xxList = findViewById(R.id.deviceList);
        xxList.setAdapter(m_xxDevices);
        xxList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> xxParent, View xxView, int nIndex, long nId) {
                if (m_xxAdapter != null) {
                    // Discovery is stopped before handing the chosen device back.
                    m_xxAdapter.cancelDiscovery();
                }
                Intent xxIntent = new Intent();
                xxIntent.putExtra(EXTRA_DEVICE_ADDRESS, m_xxAddress.get(nIndex));
                xxIntent.putExtra(EXTRA_DEVICE_NAME, m_xxNames.get(nIndex));
                setResult(Activity.RESULT_OK, xxIntent);
                finish();
            }
        });

        m_xxAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware the list stays empty and no receiver is registered; onDestroy
        // checks the same condition before unregistering.
        if (m_xxAdapter == null) {
            return;
        }

        Set<BluetoothDevice> xxBonded = m_xxAdapter.getBondedDevices();
        if (xxBonded != null) {
            for (BluetoothDevice xxDevice : xxBonded) {
                AddDevice(xxDevice);
            }
        }

        // Registered before discovery starts so no found event is missed.
        registerReceiver(m_xxReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        m_xxAdapter.startDiscovery();
    }

    private void AddDevice(BluetoothDevice xxDevice) {
        String strAddr = xxDevice.getAddress();
        // A bonded device found again by discovery, or a device found repeatedly, is added only
        // once.
        if (m_xxAddress.contains(strAddr)) {
            return;
        }
        String strName = xxDevice.getName();
        m_xxAddress.add(strAddr);
        // The name can be null; it is stored and returned as null, while the row shows an empty
        // name line above the address.
        m_xxNames.add(strName);
        m_xxDevices.add((strName != null ? strName : "") + "\n" + strAddr);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (m_xxAdapter != null) {
            m_xxAdapter.cancelDiscovery();
            unregisterReceiver(m_xxReceiver);
        }
    }
}
