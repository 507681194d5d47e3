/*
 * Robolectric tests for device discovery and the record store. The first test starts the main
 * screen through Screens, sends fake ACTION_FOUND broadcasts, checks the count and the detail
 * list, and then reads the rows back from the database. The second test drives RecordDao directly,
 * and the third checks a Parcel round trip and Record equality. Every database call goes through
 * off, because Room refuses the main thread.
 */
package com.fentaro.wict.vp;

import static com.fentaro.wict.vp.Screens.click;
import static com.fentaro.wict.vp.Screens.text;
import static com.fentaro.wict.vp.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Parcel;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.fentaro.wict.vp.dao.AppDatabase;
import com.fentaro.wict.vp.dao.Record;
import com.fentaro.wict.vp.dao.RecordDao;
import com.fentaro.wict.vp.ui.MainActivity;
import com.fentaro.wict.vp.ui.main.detail.DeviceDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

/** Jobs 8 and 15: Bluetooth discovery of nearby devices, and the database of found devices. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /**
     * The broadcast has the shape the system sends, a device extra and a short RSSI extra, so
     * MainActivity's receiver handles it as a real discovery.
     */
    private static void found(Application app, String mac, String name, short rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi));
    }

    /** Room refuses the main thread, as in the app. */
    private static <T> T off(Callable<T> call) throws Exception {
        // get blocks until the call finishes, so the test stays in order. An exception inside the
        // call comes back wrapped in an ExecutionException.
        return Executors.newSingleThreadExecutor().submit(call).get();
    }

    @Test
    public void nearbyDevicesAreCountedListedAndSaved() throws Exception {
        MainActivity main = Screens.startMain("13900000001");
        Application app = main.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Switch bluetooth = main.findViewById(R.id.sw_ble_ctr);
        // Once the main screen is up, the switch is on, the adapter is discovering and it is in
        // connectable, discoverable mode.
        assertTrue(bluetooth.isChecked());
        assertTrue(adapter.isDiscovering());
        assertEquals(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, adapter.getScanMode());
        // The later btName check needs the name that arrives from the device sync, so the test
        // waits for the adapter to carry it.
        waitFor("device sync", () -> "VP-C0001".equals(adapter.getName()));

        found(app, "00:11:22:33:44:01", "phone one", (short) -40);
        found(app, "00:11:22:33:44:02", "phone two", (short) -70);
        // This is the same MAC seen again at -45. The count then expects 2 devices after 3
        // broadcasts, while each broadcast is still saved: 3 rows here and 1 more below make the 4
        // rows checked later.
        found(app, "00:11:22:33:44:01", "phone one", (short) -45);
        waitFor("count", () -> "附近设备 2 台".equals(text(main.findViewById(R.id.tv_count_device))));
        click(main, R.id.tv_count_device);
        DeviceDetailActivity detail = Screens.next(main, DeviceDetailActivity.class);
        RecyclerView list = detail.findViewById(R.id.rv_device_detail);
        assertEquals(2, list.getAdapter().getItemCount());
        found(app, "00:11:22:33:44:03", "phone three", (short) -80);
        // The detail screen is already open and must grow to 3 entries without being reopened.
        waitFor("live list", () -> list.getAdapter().getItemCount() == 3);

        // A second Room instance on the same file reads what the app saved.
        List<Record> saved = off(() -> {
            AppDatabase database = AppDatabase.create(app);
            try {
                return database.recordDao().getAllRecords();
            } finally {
                database.close();
            }
        });
        assertEquals(4, saved.size());
        // Row 0 is the last device found, so getAllRecords returns the newest record first.
        assertEquals("phone three", saved.get(0).device_name);
        // rssi is a short holding -80. It is widened to int for the comparison.
        assertEquals(-80, saved.get(0).rssi);
        assertEquals("VP-C0001", saved.get(0).btName);

        // Turning the switch off turns the adapter off.
        bluetooth.performClick();
        assertFalse(adapter.isEnabled());
        assertFalse(bluetooth.isChecked());
        // Turning it back on first asks for discoverable mode, and the switch stays off until the
        // radio reports that it is on.
        bluetooth.performClick();
        Intent request = Screens.started(main);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request.getAction());
        assertFalse(bluetooth.isChecked());
        // The user consents: the answer is the discoverable time, and the radio is still coming on.
        shadowOf(main).receiveResult(request, 120, null);
        shadowOf(adapter).setEnabled(true);
        // The STATE_ON broadcast follows setEnabled. Only then is the switch expected to turn on
        // and discovery to restart.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor("discovery", () -> bluetooth.isChecked() && adapter.isDiscovering());
    }

    @Test
    public void recordStoreSavesReadsListsUpdatesAndDeletes() throws Exception {
        AppDatabase database = AppDatabase.create(Screens.app());
        RecordDao dao = database.recordDao();
        Record older = new Record();
        older.date = 1000;
        older.device_mac = "00:11:22:33:44:01";
        Record newer = new Record();
        newer.date = 2000;
        newer.device_mac = "00:11:22:33:44:02";
        long olderId = off(() -> dao.save(older));
        newer._id = off(() -> dao.save(newer));
        assertEquals("00:11:22:33:44:01", off(() -> dao.getRecordById(olderId)).device_mac);
        assertEquals(newer._id, (long) off(() -> dao.getAllRecords()).get(0)._id);

        newer.updated = true;
        newer.rssi = -60;
        // update matches the row by _id and returns the number of rows changed, which is 1 here.
        assertEquals(1, (int) off(() -> dao.update(newer)));
        Record read = off(() -> dao.getRecordById(newer._id));
        assertTrue(read.updated);
        assertEquals(-60, read.rssi);

        // A cut of 1000 removes the record dated 1000 but not the one dated 2000, so a record
        // dated exactly at the cut is deleted.
        assertEquals(1, (int) off(() -> dao.deleteByTime(1000)));
        assertNull(off(() -> dao.getRecordById(olderId)));
        // delete matches by primary key, so newer's saved _id is needed here.
        assertEquals(1, (int) off(() -> dao.delete(newer)));
        assertTrue(off(() -> dao.getAllRecords()).isEmpty());
        database.close();
    }

    @Test
    public void recordTravelsInAParcelAndOneDeviceIsOneRecord() {
        Record record = new Record();
        record._id = 7;
        record.date = 1234567890123L;
        record.btName = "VP-C0001";
        record.device_name = "phone";
        record.device_mac = "00:11:22:33:44:01";
        record.rssi = -52;
        record.type = BluetoothDevice.DEVICE_TYPE_DUAL;
        record.updated = true;
        Parcel parcel = Parcel.obtain();
        record.writeToParcel(parcel, 0);
        // The read position goes back to the start before the same bytes are read back.
        parcel.setDataPosition(0);
        Record copy = Record.CREATOR.createFromParcel(parcel);
        assertEquals(record._id, copy._id);
        assertEquals(record.date, copy.date);
        // A null string field comes back as null.
        assertNull(copy.ssid);
        assertEquals(record.btName, copy.btName);
        assertEquals(record.device_name, copy.device_name);
        assertEquals(record.rssi, copy.rssi);
        assertEquals(record.type, copy.type);
        assertTrue(copy.updated);

        Record again = new Record();
        again.device_mac = record.device_mac;
        again.rssi = -90;
        // rssi differs, but equality compares only device_mac, so the two records are equal.
        assertEquals(record, again);
        again.device_mac = "00:11:22:33:44:02";
        assertFalse(record.equals(again));
    }
}
