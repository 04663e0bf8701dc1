/*
 * Shows one padded TextView with the supported sensor models.
 */
package com.taltevex.mijiareader.supporteddevices

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.device.SensorModel
import com.taltevex.mijiareader.R

/**
 * Lists the sensor models the app reads.
 */
class SupportedDevicesFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        TextView(requireContext()).apply {
            // The values are in pixels: 48 on each side.
            setPadding(48, 48, 48, 48)
            // Each model's sensorId goes on its own line, and the joined text fills the
            // supported_devices format argument.
            text = getString(R.string.supported_devices, SensorModel.values().joinToString("\n") { it.sensorId })
        }
}
