// Stand-in for ConnectSDK's device picker (the SDK can't be had here): a real dialog listing the devices discovery found.
package com.connectsdk.device

import android.app.Activity
import android.app.AlertDialog
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import com.connectsdk.discovery.DiscoveryManager

class DevicePicker(private val activity: Activity?) {

    private var dialog: AlertDialog? = null
    var pickedDevice: ConnectableDevice? = null
        private set

    /**
     * The list is filled from the devices found so far each time the dialog shows. Clicking a device calls the
     * listener and closes the dialog.
     */
    fun getPickerDialog(message: String, listener: AdapterView.OnItemClickListener): AlertDialog {
        val adapter = ArrayAdapter<ConnectableDevice>(activity!!, android.R.layout.simple_list_item_1)
        val list = ListView(activity)
        list.adapter = adapter
        val picker = AlertDialog.Builder(activity).setTitle(message).setView(list).setCancelable(true).create()
        picker.setOnShowListener {
            adapter.clear()
            // Filled only when the dialog shows, so devices found while it is open do not appear;
            // ConnectSDK's picker list follows discovery as it runs.
            adapter.addAll(DiscoveryManager.getInstance().compatibleDevices.values)
        }
        list.setOnItemClickListener { parent, view, position, id ->
            listener.onItemClick(parent, view, position, id)
            picker.dismiss()
        }
        dialog = picker
        return picker
    }

    fun pickDevice(device: ConnectableDevice?) {
        pickedDevice = device
    }

    fun cancelPicker() {
        dialog?.dismiss()
        pickedDevice = null
    }
}
