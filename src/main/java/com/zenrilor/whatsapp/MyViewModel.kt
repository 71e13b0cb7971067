/*
 * A ViewModel that holds an observable string and an observable pair of strings.
 */
package com.zenrilor.whatsapp

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import kotlin.Pair

class MyViewModel : ViewModel() {
    val tmpUri = MutableLiveData<String>()
    val detectedParticipants = MutableLiveData<Pair<String, String>>()
}
