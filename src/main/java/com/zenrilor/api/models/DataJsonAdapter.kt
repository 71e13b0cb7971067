/*
 * Moshi adapter that reads and writes Data as a JSON object with keys numbers, incomingPhoneNumber
 * and message, handing each value to a delegate adapter obtained from the Moshi instance at
 * construction. Reading tracks which keys appeared in a bit mask, then builds Data through its
 * reflective defaults constructor, cached after first use, so absent keys receive the class's null
 * defaults. Writing names the three keys in fixed order.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

class DataJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<Data>() {

    /**
     * Cached lookup of Data's defaults constructor; volatile so a value stored by one thread is
     * seen by others, and a race between threads only repeats the lookup.
     */
    @Volatile
    private var constructorRef: Constructor<Data>? = null

    /**
     * The index selectName returns follows this order: 0 numbers, 1 incomingPhoneNumber, 2
     * message.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
            "numbers",
            "incomingPhoneNumber",
            "message"
            )

    private val nullableListOfNumberAdapter: JsonAdapter<List<Number>?> = moshi.adapter(Types.newParameterizedType(List::class.java, Number::class.java), emptySet(), "numbers")
    private val nullableIncomingPhoneNumberAdapter: JsonAdapter<IncomingPhoneNumber?> = moshi.adapter(IncomingPhoneNumber::class.java, emptySet(), "incomingPhoneNumber")
    private val nullableMessageAdapter: JsonAdapter<Message?> = moshi.adapter(Message::class.java, emptySet(), "message")

    /**
     * Capacity 26 matches the length of GeneratedJsonAdapter(Data).
     */
    override fun toString(): String = buildString(26) { append("GeneratedJsonAdapter(").append("Data").append(')') }

    override fun fromJson(reader: JsonReader): Data {
        reader.beginObject()
        var numbers1: List<Number>? = null
        var incomingPhoneNumber1: IncomingPhoneNumber? = null
        var message1: Message? = null
        // All bits start set and each key found clears its bit. Example: input holding only
        // message gives -1 and 0xfffffffb, leaving bits 0 and 1 set, so numbers and
        // incomingPhoneNumber take defaults. An explicit JSON null still clears the bit.
        var mask0 = -1
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    numbers1 = nullableListOfNumberAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    incomingPhoneNumber1 = nullableIncomingPhoneNumberAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    message1 = nullableMessageAdapter.fromJson(reader)
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // The synthetic defaults constructor fills in every field whose bit is still set in mask0
        val localConstructor: Constructor<Data> = this.constructorRef ?: Data::class.java.getDeclaredConstructor(
            List::class.java,
            IncomingPhoneNumber::class.java,
            Message::class.java,
            Int::class.javaPrimitiveType,
            Util.DEFAULT_CONSTRUCTOR_MARKER
        ).also { this.constructorRef = it }
        return localConstructor.newInstance(
            numbers1,
            incomingPhoneNumber1,
            message1,
            mask0,
            null
        )
    }

    override fun toJson(writer: JsonWriter, value: Data?) {
        if (value == null) {
            throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("numbers")
        nullableListOfNumberAdapter.toJson(writer, value.numbers)
        writer.name("incomingPhoneNumber")
        nullableIncomingPhoneNumberAdapter.toJson(writer, value.incomingPhoneNumber)
        writer.name("message")
        nullableMessageAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
