/*
 * Screen for editing one BLE device, driven by DeviceEditViewModel. The call order matters:
 * onAttach injects the factory, onCreate hands the device from the arguments to the view model,
 * onCreateView binds the layout to it, and onViewCreated starts watching UI events and time-sync
 * state.
 */
package com.taltevex.mijiareader.editsensor

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import app.device.BleDevice
import app.device.BleManager
import app.viewmodel.DeviceEditViewModel
import app.util.hideKeyboard
import com.taltevex.mijiareader.MijiaReaderApplication
import com.taltevex.mijiareader.R
import com.taltevex.mijiareader.databinding.FragmentDeviceEditBinding

class DeviceEditFragment : Fragment()
{
	lateinit var viewModelFactory: ViewModelProvider.Factory
	/**
	 * Created on first access, in onCreate, so viewModelFactory must already be injected by
	 * onAttach.
	 */
	private val viewModel: DeviceEditViewModel by viewModels { viewModelFactory }
	private lateinit var binding: FragmentDeviceEditBinding

	private fun observeViewModel()
	{
		// Both observers are tied to the view's lifecycle, so they stop when the view is
		// destroyed.
		viewModel.uiEvents.observe(viewLifecycleOwner) { handleUiEvent(it) }
		viewModel.syncState.observe(viewLifecycleOwner) { handleSyncState(it) }
	}

	private fun handleUiEvent(uiEvent: DeviceEditViewModel.UiEvent)
	{
		// Only Close is acted on, and the keyboard is hidden from the deviceName field before
		// navigating back.
		if (uiEvent == DeviceEditViewModel.UiEvent.Close)
		{
			val deviceNameText = requireView().findViewById<EditText>(R.id.deviceName)
			deviceNameText.hideKeyboard()
			findNavController().navigateUp()
		}
	}

	private fun handleSyncState(syncState: BleManager.SyncState)
	{
		// The progress container shows only while Syncing and is hidden in every other state.
		binding.timeSyncProgressContainer.visibility = if (syncState == BleManager.SyncState.Syncing) View.VISIBLE else View.GONE

		if (syncState is BleManager.SyncState.Failed)
		{
			Toast.makeText(context, syncState.messageRes, Toast.LENGTH_LONG).show()
		}
		else if (syncState is BleManager.SyncState.Completed)
		{
			Toast.makeText(context, R.string.time_sync_success, Toast.LENGTH_LONG).show()
			// After the success toast the view model is told that syncing finished.
			viewModel.onSyncCompleted()
		}
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?)
	{
		super.onViewCreated(view, savedInstanceState)
		observeViewModel()
	}

	override fun onAttach(context: Context)
	{
		super.onAttach(context)
		val application = requireActivity().application
		(application as MijiaReaderApplication).appComponent().fragmentComponent().create().inject(this)
	}

	override fun onCreate(savedInstanceState: Bundle?)
	{
		super.onCreate(savedInstanceState)
		// Null when no arguments or no "ble_device" entry exist, and that null is passed on as is.
		val selectedSensor = arguments?.getParcelable<BleDevice>("ble_device")
		viewModel.setDevice(selectedSensor)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
	{
		val binding = FragmentDeviceEditBinding.inflate(inflater)
		binding.viewModel = viewModel
		// Lets LiveData-backed binding expressions update with the view's lifecycle.
		binding.lifecycleOwner = this.viewLifecycleOwner
		this.binding = binding
		return binding.root
	}
}
