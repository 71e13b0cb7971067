/*
 * Lists the user's second numbers and drives a checkbox that either enables second-number use or
 * acquires a new number. onViewCreated registers LiveData observers, restores the checkbox,
 * attaches its listener, then shows progress and asks the view model for the number list. The list
 * observer hides progress, toggles placeholders and sets hasSecondNumber, which decides what a
 * later check does. A newly acquired number triggers a snackbar and
 * UploadUtil.enableSecondNumberOnAI, and any reported error shows a generic themed toast.
 */
package com.zenrilor.messaging.ui.acquire_number

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.zenrilor.databinding.AcquireNumberFragmentBinding
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.messages.improved.R
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.crushh.utillities.UploadUtil
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.interfaces.OptPollingResponseListener
import com.zenrilor.messaging.utils.Console
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class AcquireNumberFragment :
    Hilt_AcquireNumberFragment(R.layout.acquire_number_fragment) {

    companion object {
        fun newInstance() = AcquireNumberFragment()
    }

    private lateinit var binding: AcquireNumberFragmentBinding
    private val viewModel: AcquireNumberViewModel by viewModels()
    /**
     * Null until the first list arrives; only an explicit false, meaning an empty list, makes
     * checking the box request a new number.
     */
    private var hasSecondNumber: Boolean? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding = AcquireNumberFragmentBinding.bind(view)
        registerObservers()
        setUI()
        // The listener is attached after setUI restores isChecked, so that initial assignment
        // neither requests a number nor rewrites the preference.
        setObservers()
        // Hidden again by whichever of the three observers fires next.
        showProgressDialog()
        viewModel.getMyNumbers()
    }


    private fun setObservers() {
        binding.checkbox.setOnCheckedChangeListener { _, isChecked ->

            if (isChecked && hasSecondNumber == false) {
                showProgressDialog()
                viewModel.getNewNumber()
            } else {
                CAPreferences.setBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED, isChecked)
            }
        }
    }

    private fun setUI() {
        binding.checkbox.isChecked = CAPreferences.getBoolean(CAPreference.IS_SECOND_NUMBER_ENABLED)
        binding.numberList.adapter = SecondNumbersAdapter(
            listener = object : SecondNumbersAdapter.OnItemSelectedListener {
                override fun onItemDeleted(position: Int, item: MASecondNumber) {
                }
            })
    }

    private fun registerObservers() {
        viewModel.numberList.observe(viewLifecycleOwner, object : Observer<List<MASecondNumber>> {
            override fun onChanged(numbers: List<MASecondNumber>) {
                hideProgressDialog()
                handlePlaceHolder(numbers.isEmpty())
                handleSwitch(numbers.isEmpty())
                // Set after handleSwitch, so a listener call triggered there still sees the
                // previous value.
                hasSecondNumber = !numbers.isEmpty()
                if (hasSecondNumber == true) {
                    // The first number in the list is stored as the active second number.
                    CAPreferences.setString(
                        CAPreference.MY_SECOND_PHONE_NUMBER,
                        numbers.first().phoneNumber
                    )
                }
                (binding.numberList.adapter as SecondNumbersAdapter?)?.submitList(numbers)
            }
        })

        viewModel.newNumber.observe(viewLifecycleOwner, object : Observer<CDIncomingPhoneNumber?> {
            override fun onChanged(t: CDIncomingPhoneNumber?) {
                hideProgressDialog()
                Console.showSnackBar(
                    this@AcquireNumberFragment.activity,
                    String.format(
                        getString(R.string.new_number_acquired_successfully),
                        t?.phoneNumber?.rawNumber
                    ),
                    5,
                    true,
                    null,
                    null
                )

                // Runs on every newNumber emission, after the snackbar.
                UploadUtil.enableSecondNumberOnAI(
                    requireContext(),
                    object : OptPollingResponseListener {
                        override fun onFailure(errorMessage: String) {
                        }

                        override fun onSuccess(fromOptIn: String) {
                        }
                    })
            }
        })

        viewModel.errorHandler.observe(viewLifecycleOwner, object : Observer<String?> {
            override fun onChanged(t: String?) {
                hideProgressDialog()
                // The received message is not shown; every error gets the same unknown-error text.
                Console.toastThemed(getString(R.string.error_unknown), true, 1)

            }
        })
    }

    private fun handleSwitch(isEmpty: Boolean) {
        binding.checkbox.isEnabled = true
        if (isEmpty) {
            // This assignment fires the checkbox listener when it was checked, storing false for
            // IS_SECOND_NUMBER_ENABLED.
            binding.checkbox.isChecked = false
        }
    }

    private fun handlePlaceHolder(isEmpty: Boolean) {
        // The three placeholder views are visible only while the list is empty.
        binding.placeholderIcon.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding.placeholderTitle.visibility = if (isEmpty) View.VISIBLE else View.GONE
        binding.placeholderSubtitle.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
