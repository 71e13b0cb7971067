/*
 * Captures ArrayList<RichCard> as a Gson type token for deserializing card lists.
 */
package com.zenrilor.messaging.ui.stream

import com.google.gson.reflect.TypeToken
import com.zenrilor.messaging.crushh.models.RichCard

class RichCardArrayListTypeToken : TypeToken<java.util.ArrayList<RichCard>>()
