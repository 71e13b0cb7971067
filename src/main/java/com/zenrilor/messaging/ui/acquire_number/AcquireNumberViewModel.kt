/*
 * Loads the phone numbers a user holds and requests a new one, exposing results to the UI through
 * LiveData. Both operations read the hashed and encrypted user ids from CAPreferences, call a use
 * case inside viewModelScope, and publish results with postValue. Any exception is printed, and
 * its message, or "Generic error" when it has none, goes to errorHandler. A successful new-number
 * request posts the number to newNumber and then reloads the list.
 */
package com.zenrilor.messaging.ui.acquire_number

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zenrilor.domain.models.twilio.CDIncomingPhoneNumber
import com.zenrilor.domain.models.twilio.CDNumber
import com.zenrilor.domain.usecases.twilio.GetMyPhoneNumbersUseCase
import com.zenrilor.domain.usecases.twilio.GetNewPhoneNumberUseCase
import com.zenrilor.messaging.common.CAPreferences
import com.zenrilor.messaging.enums.CAPreference
import com.zenrilor.messaging.utils.KSingleLiveEvent
import kotlinx.coroutines.launch

class AcquireNumberViewModel(
    private val getMyPhoneNumbersUseCase: GetMyPhoneNumbersUseCase,
    private val getNewPhoneNumberUseCase: GetNewPhoneNumberUseCase
) : ViewModel() {

    /**
     * Only this class can write the list; observers get the read-only numberList view of it.
     */
    private val mutableNumberList = MutableLiveData<List<MASecondNumber>>()
    val numberList: LiveData<List<MASecondNumber>> = mutableNumberList

    val newNumber = KSingleLiveEvent<CDIncomingPhoneNumber>()
    val errorHandler = KSingleLiveEvent<String>()

    /**
     * Replaces the whole list with the use case's result mapped to MASecondNumber; on failure the
     * previous list stays as it was.
     */
    fun getMyNumbers() {
        viewModelScope.launch {
            try {
                val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                val numbers = getMyPhoneNumbersUseCase(hashedUserId, encryptedUserId)
                mutableNumberList.postValue(numbers.toUISecondNumber())
            } catch (e: Exception) {
                e.printStackTrace()
                errorHandler.postValue(e.localizedMessage ?: "Generic error")
            }
        }
    }

    fun getNewNumber() {
        viewModelScope.launch {
            try {
                val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                val phoneNumber = getNewPhoneNumberUseCase(hashedUserId, encryptedUserId)
                // A null response or an empty raw number is reported as an error, with no event
                // and no list refresh.
                if (!phoneNumber?.phoneNumber?.rawNumber.isNullOrEmpty()) {
                    newNumber.postValue(phoneNumber)
                    // The list is reloaded only after newNumber has been posted, so if this reload
                    // throws, observers receive both the new number and an error message.
                    val hashedUserId = CAPreferences.getString(CAPreference.HASHED_USER_ID)
                    val encryptedUserId = CAPreferences.getString(CAPreference.ENCRYPTED_USER_ID)
                    val numbers = getMyPhoneNumbersUseCase(hashedUserId, encryptedUserId)
                    mutableNumberList.postValue(numbers.toUISecondNumber())
                } else {
                    errorHandler.postValue("Generic error")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                errorHandler.postValue(e.localizedMessage ?: "Generic error")
            }
        }
    }

    /**
     * Copies just five fields, so lata, rateCenter, latitude, longitude and postalCode keep their
     * null defaults; an empty input gives an empty list.
     */
    private fun List<CDNumber>.toUISecondNumber(): List<MASecondNumber> {
        return this.map {
            MASecondNumber(
                friendlyName = it.friendlyName,
                phoneNumber = it.phoneNumber,
                locality = it.locality,
                region = it.region,
                isoCountry = it.isoCountry
            )
        }
    }
}
