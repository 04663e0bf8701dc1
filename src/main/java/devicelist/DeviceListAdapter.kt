/*
 * Shows the device list that the view model submits in a RecyclerView, with one inflated
 * item_device row for each device. ListAdapter diffs each new list against the old one with
 * DiffCallback: rows count as the same device by address, and a row is redrawn when the devices
 * are not equal. Tapping a row passes that device's address to the view model.
 */
package devicelist

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.device.BleDevice
import com.taltevex.mijiareader.R
import sensorslist.DeviceListViewModel

/**
 * One row a sensor with its latest reading; tapping a row opens its edit screen.
 */
class DeviceListAdapter(private val viewModel: DeviceListViewModel) :
    ListAdapter<BleDevice, DeviceListAdapter.ViewHolder>(DiffCallback) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_device, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(getItem(position))

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(device: BleDevice) = with(itemView) {
            // The device's background value is used directly as a drawable resource id.
            findViewById<ImageView>(R.id.icon).setImageResource(device.background)
            findViewById<TextView>(R.id.name).text = device.name
            // Formatted in the default locale with one decimal, so 21f shows "21.0 °C" and the
            // separator may be a comma.
            findViewById<TextView>(R.id.temperature).text = "%.1f °C".format(device.temp)
            // "%%" prints a literal percent sign: 45.6f shows "45.6 %".
            findViewById<TextView>(R.id.humidity).text = "%.1f %%".format(device.humidity)
            findViewById<TextView>(R.id.battery).text = "${device.battery} %"
            findViewById<TextView>(R.id.time).apply {
                // A device with an empty time hides that text instead of leaving a blank line.
                visibility = if (device.time.isEmpty()) View.GONE else View.VISIBLE
                text = device.time
            }
            findViewById<TextView>(R.id.lastUpdate).text = device.formattedTime
            setOnClickListener { viewModel.onEditDevice(device.deviceAddress) }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<BleDevice>() {
        override fun areItemsTheSame(oldItem: BleDevice, newItem: BleDevice) =
            oldItem.deviceAddress == newItem.deviceAddress

        /**
         * Relies on BleDevice's equals, so any changed field redraws the row.
         */
        override fun areContentsTheSame(oldItem: BleDevice, newItem: BleDevice) = oldItem == newItem
    }
}
