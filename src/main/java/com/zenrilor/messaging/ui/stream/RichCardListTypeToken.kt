/*
 * Carries the ArrayList<RichCard> generic type so Gson can deserialize the list.
 */
package com.zenrilor.messaging.ui.stream

import com.google.gson.reflect.TypeToken
import com.zenrilor.messaging.crushh.models.RichCard

class RichCardListTypeToken : TypeToken<ArrayList<RichCard>>()
