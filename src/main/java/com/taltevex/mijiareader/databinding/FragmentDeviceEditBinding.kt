package com.taltevex.mijiareader.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.LifecycleOwner
import app.device.DeviceType
import app.viewmodel.DeviceEditViewModel
import com.taltevex.mijiareader.R

/**
 * Written by hand in place of a generated data binding: the name field edits the view model's
 * name, and the buttons call it. Only the LYWSD02 (DeviceType.V3) has a clock to set.
 */
class FragmentDeviceEditBinding private constructor(val root: View) {
    val timeSyncProgressContainer: View = root.findViewById(R.id.timeSyncProgressContainer)

    var lifecycleOwner: LifecycleOwner? = null

    var viewModel: DeviceEditViewModel? = null
        set(value) {
            field = value ?: return
            val deviceName = root.findViewById<EditText>(R.id.deviceName)
            deviceName.setText(value.name.value)
            deviceName.doAfterTextChanged { value.name.value = it.toString() }
            root.findViewById<Button>(R.id.saveButton).setOnClickListener { value.onSaveClicked() }
            root.findViewById<Button>(R.id.syncButton).apply {
                visibility = FragmentDeviceListBinding.visibleIf(value.device?.type == DeviceType.V3)
                setOnClickListener { value.onSyncTimeClicked() }
            }
        }

    companion object {
        fun inflate(inflater: LayoutInflater) =
            FragmentDeviceEditBinding(inflater.inflate(R.layout.fragment_device_edit, null, false))
    }
}
