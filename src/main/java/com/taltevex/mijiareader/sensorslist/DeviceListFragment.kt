/*
 * Shows the sensor list in a RecyclerView bound to DeviceListViewModel and turns the view model's
 * UI events into screen changes. Those changes are navigation, a rate-app dialog, a store page or
 * a feedback email. Injection in onAttach must happen before the viewModels delegate first reads
 * viewModelFactory, which happens in onCreateView. The rate dialog reports each user choice back
 * to the view model. Opening the store waits for the view model's later RatingAgreed event.
 */
package com.taltevex.mijiareader.sensorslist

import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.LinearLayoutManager
import com.taltevex.mijiareader.BuildConfig
import com.taltevex.mijiareader.MijiaReaderApplication
import com.taltevex.mijiareader.R
import com.taltevex.mijiareader.databinding.FragmentDeviceListBinding
import devicelist.DeviceListAdapter
import sensorslist.DeviceListViewModel
import javax.inject.Inject
import app.util.navigateSafely

class DeviceListFragment : Fragment() {

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory

    /**
     * Created on first access. That first access happens in onCreateView, after onAttach has set
     * viewModelFactory.
     */
    private val viewModel: DeviceListViewModel by viewModels {
        viewModelFactory
    }

    private lateinit var binding: FragmentDeviceListBinding

    /**
     * Rate-app dialog, kept so it can be dismissed when shown again or when the view is destroyed.
     */
    private var dialog: AlertDialog? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        val activity = requireActivity()
        val application = activity.application
        val component = (application as MijiaReaderApplication).appComponent()

        val fragmentComponent = component
            .deviceListComponentFactory()
            .create()
        fragmentComponent.inject(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Setting viewLifecycleOwner lets LiveData-based binding expressions update only while
        // this view exists.
        binding = FragmentDeviceListBinding.inflate(inflater).apply {
            this.viewModel = this@DeviceListFragment.viewModel
            this.lifecycleOwner = this@DeviceListFragment.viewLifecycleOwner
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        val adapter = DeviceListAdapter(viewModel)
        binding.recyclerView.layoutManager = LinearLayoutManager(context)
        binding.recyclerView.adapter = adapter

        // Observing with viewLifecycleOwner ties the observer to the current view, so a recreated
        // view does not add a second one.
        viewModel.eventStream.observe(viewLifecycleOwner) { event ->
            when (event) {
                is DeviceListViewModel.UiEvent.NavigateToEditMode -> {
                    // The device is passed as a Parcelable under "ble_device", and the edit screen
                    // must read that same key.
                    findNavController().navigateSafely(
                        R.id.action_deviceListFragment_to_deviceEditFragment,
                        Bundle().apply { putParcelable("ble_device", event.device) }
                    )
                }
                // Returns to the permissions screen, whose onResume flow asks to enable Bluetooth
                // again.
                DeviceListViewModel.UiEvent.BluetoothOff -> {
                    val action =
                        R.id.action_deviceListFragment_to_permissionsFragment
                    findNavController().navigateSafely(action)
                }
                DeviceListViewModel.UiEvent.ShowRatingPrompt -> {
                    showRateAppDialog()
                }
                DeviceListViewModel.UiEvent.RatingAgreed -> {
                    openPlayStore()
                }
                DeviceListViewModel.UiEvent.DeviceNotFound -> {
                    val action =
                        R.id.action_deviceListFragment_to_supportedDevicesFragment
                    findNavController().navigateSafely(action)
                }
            }
        }
    }

    /**
     * Tries the store deep link first and falls back to the web URL when no app handles it. Both
     * URIs are string resources formatted with the package name.
     */
    private fun openPlayStore() {
        val packageName = requireContext().packageName
        try {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.playstore_deeplink_uri, packageName))
                )
            )
        } catch (e: ActivityNotFoundException) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(getString(R.string.playstore_web_url, packageName))
                )
            )
        }
    }

    /**
     * The subject combines the app name and version name. ACTION_SENDTO with a mailto: URI targets
     * mail apps, and a chooser wraps the intent. If no activity can take it, a short toast is
     * shown instead.
     */
    private fun sendFeedbackEmail() {
        val appName = getString(R.string.app_name)
        val versionName = BuildConfig.VERSION_NAME
        val subject = getString(R.string.feedback_subject, appName, versionName)
        val feedbackMail = getString(R.string.feedback_mail)
        Intent(Intent.ACTION_SENDTO).apply {
            type = "message/rfc822"
            data = Uri.parse("mailto:")
            putExtra(
                Intent.EXTRA_EMAIL, arrayOf(feedbackMail)
            ) // recipients
            putExtra(Intent.EXTRA_SUBJECT, subject)
        }.also { intent ->
            try {
                startActivity(Intent.createChooser(intent, getString(R.string.send_email_intent_creator)))
            } catch (ex: ActivityNotFoundException) {
                Toast.makeText(
                    requireContext(),
                    R.string.no_mail_app,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    /**
     * Any earlier dialog is dismissed first so copies do not stack. Each button dismisses the
     * dialog, then calls the matching view model callback.
     */
    private fun showRateAppDialog() {
        dialog?.dismiss()
        val dialogView = layoutInflater.inflate(R.layout.dialog_rate_app, null)
        // The ?.run skips wiring when the layout lacks that button.
        dialogView.findViewById<Button>(R.id.dialog_confirm)?.run {
            setOnClickListener {
                dialog?.dismiss()
                viewModel.onRatingAgreed()
            }
        }
        dialogView.findViewById<Button>(R.id.dialog_close)?.run {
            setOnClickListener {
                dialog?.dismiss()
                viewModel.onRatingDeclined()
            }
        }
        dialogView.findViewById<Button>(R.id.dialog_send_feedback)?.run {
            setOnClickListener {
                dialog?.dismiss()
                viewModel.onRatingSendFeedback()
                // Reports the choice before launching the mail intent, so the view model learns of
                // it even if no mail app exists.
                sendFeedbackEmail()
            }
        }

        AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
            .run {
                // onRatingShown runs only after show(), and the dialog is stored so later dismiss
                // calls can reach it.
                show()
                viewModel.onRatingShown()
                dialog = this
            }
    }

    override fun onDestroyView() {
        // Dismissed before the view goes away so the dialog does not outlive it.
        dialog?.dismiss()
        super.onDestroyView()
    }
}
