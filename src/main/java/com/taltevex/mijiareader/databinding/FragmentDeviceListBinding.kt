/*
 * Setting either the view model or the lifecycle owner calls bind, which returns early until both
 * are set. Then it wires the retry and not-listed buttons to the view model and observes its
 * state. Each state shows or hides the searching, failed and list views through the view model's
 * checks, and it submits the state's device list when the adapter is a DeviceListAdapter. The
 * three views are looked up once, when the binding is made.
 */
package com.taltevex.mijiareader.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import com.taltevex.mijiareader.R
import devicelist.DeviceListAdapter
import sensorslist.DeviceListViewModel

/**
 * Written by hand in place of a generated data binding: once the view model and the lifecycle
 * owner are both set, the views follow the view model's state.
 */
class FragmentDeviceListBinding private constructor(val root: View) {
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    private val searchingView: View = root.findViewById(R.id.searchingView)
    private val failedView: View = root.findViewById(R.id.failedView)

    var viewModel: DeviceListViewModel? = null
        set(value) {
            field = value
            bind()
        }

    var lifecycleOwner: LifecycleOwner? = null
        set(value) {
            field = value
            bind()
        }

    private fun bind() {
        val viewModel = viewModel ?: return
        // Either setter may come first; the second one to arrive does the wiring.
        val owner = lifecycleOwner ?: return
        root.findViewById<Button>(R.id.retryButton).setOnClickListener { viewModel.onRetryScan() }
        root.findViewById<Button>(R.id.notListedButton).setOnClickListener { viewModel.onDeviceNotFound() }
        viewModel.state.observe(owner) { state ->
            searchingView.visibility = visibleIf(viewModel.isSearching(state))
            failedView.visibility = visibleIf(viewModel.isFailedToFind(state))
            recyclerView.visibility = visibleIf(viewModel.hasDiscoveredDevices(state))
            (recyclerView.adapter as? DeviceListAdapter)?.submitList(state.deviceList)
        }
    }

    companion object {
        /**
         * GONE, not INVISIBLE, so a hidden view takes no space; the edit binding uses this too.
         */
        fun visibleIf(visible: Boolean) = if (visible) View.VISIBLE else View.GONE

        fun inflate(inflater: LayoutInflater) =
            FragmentDeviceListBinding(inflater.inflate(R.layout.fragment_device_list, null, false))
    }
}
