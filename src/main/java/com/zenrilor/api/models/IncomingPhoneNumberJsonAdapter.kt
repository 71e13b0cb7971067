/*
 * Converts IncomingPhoneNumber objects to and from JSON objects with Moshi, using one reusable
 * delegate per property type taken from the Moshi instance when the adapter is built. Reading
 * walks the object's names and matches each against a fixed name table. The matching delegate
 * decodes the value, and one bit is cleared in one of two masks to record that the name appeared.
 * The values and masks then go to IncomingPhoneNumber's Kotlin default-argument constructor, which
 * is found by reflection once and cached, so absent names take the class's defaults. Writing emits
 * all 34 properties in the same fixed order.
 */
package com.zenrilor.api.models

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor
import java.net.URI

/**
 * Keeps no per-call state apart from the cached constructor. Delegates are resolved once here, so
 * a Moshi instance with no adapter for one of the property types fails when this adapter is
 * created rather than on the first read.
 */
public class IncomingPhoneNumberJsonAdapter(
  moshi: Moshi
) : JsonAdapter<IncomingPhoneNumber>() {
  /**
   * selectName returns the position of a matched name in this table, so this order fixes the
   * branch numbers in fromJson: index 0 is accountSid and index 33 is status. Inserting a name
   * anywhere but the end shifts every later index, and the when branches and their mask bits must
   * be renumbered to match.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("accountSid", "addressSid",
      "addressRequirements", "apiVersion", "beta", "capabilities", "dateCreated", "dateUpdated",
      "friendlyName", "identitySid", "phoneNumber", "origin", "sid", "smsApplicationSid",
      "smsFallbackMethod", "smsFallbackUrl", "smsMethod", "smsUrl", "statusCallback",
      "statusCallbackMethod", "trunkSid", "uri", "voiceReceiveMode", "voiceApplicationSid",
      "voiceCallerIdLookup", "voiceFallbackMethod", "voiceFallbackUrl", "voiceMethod", "voiceUrl",
      "emergencyStatus", "emergencyAddressSid", "emergencyAddressStatus", "bundleSid", "status")

  /**
   * One String delegate serves every String property for both reading and writing. The name
   * argument is accountSid even though the same delegate also handles addressSid, apiVersion, uri,
   * status and the rest.
   */
  private val nullableStringAdapter: JsonAdapter<String?> =
      moshi.adapter(String::class.java, emptySet(), "accountSid")

  private val nullableAddressRequirementAdapter:
      JsonAdapter<IncomingPhoneNumber.AddressRequirement?> =
      moshi.adapter(IncomingPhoneNumber.AddressRequirement::class.java, emptySet(),
      "addressRequirements")

  /**
   * javaObjectType requests the boxed java.lang.Boolean, so a JSON null decodes to null instead of
   * failing as it would for a primitive boolean. The delegate is shared by beta and
   * voiceCallerIdLookup.
   */
  private val nullableBooleanAdapter: JsonAdapter<Boolean?> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "beta")

  private val nullablePhoneNumberCapabilitiesAdapter: JsonAdapter<PhoneNumberCapabilities?> =
      moshi.adapter(PhoneNumberCapabilities::class.java, emptySet(), "capabilities")

  /**
   * Shared by dateCreated and dateUpdated.
   */
  private val nullableZonedDateTimeAdapter: JsonAdapter<ZonedDateTime?> =
      moshi.adapter(ZonedDateTime::class.java, emptySet(), "dateCreated")

  private val nullablePhoneNumberAdapter: JsonAdapter<PhoneNumber?> =
      moshi.adapter(PhoneNumber::class.java, emptySet(), "phoneNumber")

  /**
   * Shared by all five method properties: smsFallbackMethod, smsMethod, statusCallbackMethod,
   * voiceFallbackMethod and voiceMethod.
   */
  private val nullableHttpMethodAdapter: JsonAdapter<HttpMethod?> =
      moshi.adapter(HttpMethod::class.java, emptySet(), "smsFallbackMethod")

  /**
   * Shared by smsFallbackUrl, smsUrl, statusCallback, voiceFallbackUrl and voiceUrl. The uri
   * property itself is read and written as a String, not through this delegate.
   */
  private val nullableURIAdapter: JsonAdapter<URI?> = moshi.adapter(java.net.URI::class.java,
      emptySet(), "smsFallbackUrl")

  private val nullableVoiceReceiveModeAdapter: JsonAdapter<IncomingPhoneNumber.VoiceReceiveMode?> =
      moshi.adapter(IncomingPhoneNumber.VoiceReceiveMode::class.java, emptySet(), "voiceReceiveMode")

  private val nullableEmergencyStatusAdapter: JsonAdapter<IncomingPhoneNumber.EmergencyStatus?> =
      moshi.adapter(IncomingPhoneNumber.EmergencyStatus::class.java, emptySet(), "emergencyStatus")

  private val nullableEmergencyAddressStatusAdapter:
      JsonAdapter<IncomingPhoneNumber.EmergencyAddressStatus?> =
      moshi.adapter(IncomingPhoneNumber.EmergencyAddressStatus::class.java, emptySet(), "emergencyAddressStatus")

  /**
   * Caches the reflective constructor lookup made in fromJson. It is volatile so that a value
   * stored by one thread is seen by others, though concurrent first reads may each perform the
   * lookup and each store an equivalent constructor.
   */
  @Volatile
  private var constructorRef: Constructor<IncomingPhoneNumber>? = null

  /**
   * The capacity 41 is the exact length of the label: 21 characters of prefix, 19 of the class
   * name and one closing parenthesis, so the builder never has to grow.
   */
  override fun toString(): String = buildString(41) {
      append("GeneratedJsonAdapter(").append("IncomingPhoneNumber").append(')') }

  /**
   * Every property starts as null, so an absent name and a name given as JSON null both leave the
   * local null; only the mask bits tell the two cases apart.
   */
  override fun fromJson(reader: JsonReader): IncomingPhoneNumber {
    var accountSid: String? = null
    var addressSid: String? = null
    var addressRequirements: IncomingPhoneNumber.AddressRequirement? = null
    var apiVersion: String? = null
    var beta: Boolean? = null
    var capabilities: PhoneNumberCapabilities? = null
    var dateCreated: ZonedDateTime? = null
    var dateUpdated: ZonedDateTime? = null
    var friendlyName: String? = null
    var identitySid: String? = null
    var phoneNumber: PhoneNumber? = null
    var origin: String? = null
    var sid: String? = null
    var smsApplicationSid: String? = null
    var smsFallbackMethod: HttpMethod? = null
    var smsFallbackUrl: URI? = null
    var smsMethod: HttpMethod? = null
    var smsUrl: URI? = null
    var statusCallback: URI? = null
    var statusCallbackMethod: HttpMethod? = null
    var trunkSid: String? = null
    var uri: String? = null
    var voiceReceiveMode: IncomingPhoneNumber.VoiceReceiveMode? = null
    var voiceApplicationSid: String? = null
    var voiceCallerIdLookup: Boolean? = null
    var voiceFallbackMethod: HttpMethod? = null
    var voiceFallbackUrl: URI? = null
    var voiceMethod: HttpMethod? = null
    var voiceUrl: URI? = null
    var emergencyStatus: IncomingPhoneNumber.EmergencyStatus? = null
    var emergencyAddressSid: String? = null
    var emergencyAddressStatus: IncomingPhoneNumber.EmergencyAddressStatus? = null
    var bundleSid: String? = null
    var status: String? = null
    // A set bit marks a parameter that was not seen, and -1 starts with all 32 bits set. mask0
    // covers options 0 to 31 at bits 0 to 31, while mask1 covers options 32 and 33 at bits 0 and
    // 1; its higher bits are never cleared. Example: reading only accountSid and beta clears bits
    // 0 and 4, giving mask0 = 0xffffffee, which is -18.
    var mask0 = -1
    var mask1 = -1
    // If the next token is not the start of an object, beginObject throws before any property is
    // read.
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated name runs its branch again, so the last value wins and its bit simply stays
      // cleared.
      when (reader.selectName(options)) {
        0 -> {
          // accountSid
          accountSid = nullableStringAdapter.fromJson(reader)
          // Bit 0 is cleared even when the value is JSON null, so the constructor receives an
          // explicit null rather than falling back to the default for accountSid.
          mask0 = mask0 and 0xfffffffe.toInt()
        }
        1 -> {
          // addressSid
          addressSid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffd.toInt()
        }
        2 -> {
          // addressRequirements
          addressRequirements = nullableAddressRequirementAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffffb.toInt()
        }
        3 -> {
          // apiVersion
          apiVersion = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffff7.toInt()
        }
        4 -> {
          // beta
          beta = nullableBooleanAdapter.fromJson(reader)
          // Index 4 maps to bit 4, whose value is 16, and the constant is that bit inverted. Every
          // branch below index 32 follows the same pattern, with bit n for index n.
          mask0 = mask0 and 0xffffffef.toInt()
        }
        5 -> {
          // capabilities
          capabilities = nullablePhoneNumberCapabilitiesAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffdf.toInt()
        }
        6 -> {
          // dateCreated
          dateCreated = nullableZonedDateTimeAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffffbf.toInt()
        }
        7 -> {
          // dateUpdated
          dateUpdated = nullableZonedDateTimeAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffff7f.toInt()
        }
        8 -> {
          // friendlyName
          friendlyName = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffeff.toInt()
        }
        9 -> {
          // identitySid
          identitySid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffdff.toInt()
        }
        10 -> {
          // phoneNumber
          phoneNumber = nullablePhoneNumberAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffffbff.toInt()
        }
        11 -> {
          // origin
          origin = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffff7ff.toInt()
        }
        12 -> {
          // sid
          sid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffefff.toInt()
        }
        13 -> {
          // smsApplicationSid
          smsApplicationSid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffdfff.toInt()
        }
        14 -> {
          // smsFallbackMethod
          smsFallbackMethod = nullableHttpMethodAdapter.fromJson(reader)
          mask0 = mask0 and 0xffffbfff.toInt()
        }
        15 -> {
          // smsFallbackUrl
          smsFallbackUrl = nullableURIAdapter.fromJson(reader)
          mask0 = mask0 and 0xffff7fff.toInt()
        }
        16 -> {
          // smsMethod
          smsMethod = nullableHttpMethodAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffeffff.toInt()
        }
        17 -> {
          // smsUrl
          smsUrl = nullableURIAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffdffff.toInt()
        }
        18 -> {
          // statusCallback
          statusCallback = nullableURIAdapter.fromJson(reader)
          mask0 = mask0 and 0xfffbffff.toInt()
        }
        19 -> {
          // statusCallbackMethod
          statusCallbackMethod = nullableHttpMethodAdapter.fromJson(reader)
          mask0 = mask0 and 0xfff7ffff.toInt()
        }
        20 -> {
          // trunkSid
          trunkSid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffefffff.toInt()
        }
        21 -> {
          // uri
          uri = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xffdfffff.toInt()
        }
        22 -> {
          // voiceReceiveMode
          voiceReceiveMode = nullableVoiceReceiveModeAdapter.fromJson(reader)
          mask0 = mask0 and 0xffbfffff.toInt()
        }
        23 -> {
          // voiceApplicationSid
          voiceApplicationSid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xff7fffff.toInt()
        }
        24 -> {
          // voiceCallerIdLookup
          voiceCallerIdLookup = nullableBooleanAdapter.fromJson(reader)
          mask0 = mask0 and 0xfeffffff.toInt()
        }
        25 -> {
          // voiceFallbackMethod
          voiceFallbackMethod = nullableHttpMethodAdapter.fromJson(reader)
          mask0 = mask0 and 0xfdffffff.toInt()
        }
        26 -> {
          // voiceFallbackUrl
          voiceFallbackUrl = nullableURIAdapter.fromJson(reader)
          mask0 = mask0 and 0xfbffffff.toInt()
        }
        27 -> {
          // voiceMethod
          voiceMethod = nullableHttpMethodAdapter.fromJson(reader)
          mask0 = mask0 and 0xf7ffffff.toInt()
        }
        28 -> {
          // voiceUrl
          voiceUrl = nullableURIAdapter.fromJson(reader)
          mask0 = mask0 and 0xefffffff.toInt()
        }
        29 -> {
          // emergencyStatus
          emergencyStatus = nullableEmergencyStatusAdapter.fromJson(reader)
          mask0 = mask0 and 0xdfffffff.toInt()
        }
        30 -> {
          // emergencyAddressSid
          emergencyAddressSid = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and 0xbfffffff.toInt()
        }
        31 -> {
          // emergencyAddressStatus
          emergencyAddressStatus = nullableEmergencyAddressStatusAdapter.fromJson(reader)
          // Bit 31 is the sign bit, so its inverted mask 0x7fffffff already fits in an Int and
          // needs no toInt conversion like the constants above it.
          mask0 = mask0 and 0x7fffffff
        }
        32 -> {
          // bundleSid
          bundleSid = nullableStringAdapter.fromJson(reader)
          // Options past index 31 no longer fit in mask0, so bundleSid restarts at bit 0 of mask1.
          mask1 = mask1 and 0xfffffffe.toInt()
        }
        33 -> {
          // status
          status = nullableStringAdapter.fromJson(reader)
          mask1 = mask1 and 0xfffffffd.toInt()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // selectName leaves an unmatched name unread, so skipName consumes it and skipValue
          // discards its value, including any nested object or array. Without both calls the loop
          // would resume on an unread token.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The lookup signature lists the 34 property types in declaration order, then two Int masks
    // and the marker class, for 37 parameters in all. A property added to IncomingPhoneNumber
    // needs its type inserted here at the matching position, or getDeclaredConstructor throws
    // NoSuchMethodException. Boolean uses javaObjectType to match the nullable parameter, and the
    // masks use javaPrimitiveType because they are plain int.
    val localConstructor: Constructor<IncomingPhoneNumber> = this.constructorRef ?:
        IncomingPhoneNumber::class.java.getDeclaredConstructor(String::class.java,
        String::class.java, IncomingPhoneNumber.AddressRequirement::class.java, String::class.java,
        Boolean::class.javaObjectType, PhoneNumberCapabilities::class.java, ZonedDateTime::class.java,
        ZonedDateTime::class.java, String::class.java, String::class.java, PhoneNumber::class.java,
        String::class.java, String::class.java, String::class.java, HttpMethod::class.java, URI::class.java,
        HttpMethod::class.java, URI::class.java, URI::class.java, HttpMethod::class.java, String::class.java,
        String::class.java, IncomingPhoneNumber.VoiceReceiveMode::class.java, String::class.java,
        Boolean::class.javaObjectType, HttpMethod::class.java, URI::class.java, HttpMethod::class.java,
        URI::class.java, IncomingPhoneNumber.EmergencyStatus::class.java, String::class.java,
        IncomingPhoneNumber.EmergencyAddressStatus::class.java, String::class.java, String::class.java,
        Int::class.javaPrimitiveType, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
        // The constructor is stored only after a successful lookup, so a lookup that throws is
        // attempted again on the next call.
        this.constructorRef = it }
    // Arguments must follow the same order as the lookup signature. mask0 and mask1 select which
    // parameters take the class's defaults, and the final null fills the marker slot, which serves
    // only to give this constructor a distinct signature.
    return localConstructor.newInstance(accountSid, addressSid, addressRequirements, apiVersion, beta,
        capabilities, dateCreated, dateUpdated, friendlyName, identitySid, phoneNumber, origin, sid,
        smsApplicationSid, smsFallbackMethod, smsFallbackUrl, smsMethod, smsUrl, statusCallback,
        statusCallbackMethod, trunkSid, uri, voiceReceiveMode, voiceApplicationSid, voiceCallerIdLookup,
        voiceFallbackMethod, voiceFallbackUrl, voiceMethod, voiceUrl, emergencyStatus, emergencyAddressSid,
        emergencyAddressStatus, bundleSid, status, mask0, mask1, null)
  }

  /**
   * A null object is refused with an exception rather than written as JSON null. Wrapping this
   * adapter with nullSafe handles null before this method is reached.
   */
  override fun toJson(writer: JsonWriter, value: IncomingPhoneNumber?) {
    if (value == null) {
      throw NullPointerException("value was null! Wrap in .nullSafe() to write nullable values.")
    }

    // Each name is written even when its value is null. Whether such a pair reaches the output
    // depends on the writer's serializeNulls setting: when it is off, Moshi drops names whose
    // value is null.
    writer.beginObject()
    writer.name("accountSid")
    nullableStringAdapter.toJson(writer, value.accountSid)

    writer.name("addressSid")
    nullableStringAdapter.toJson(writer, value.addressSid)

    writer.name("addressRequirements")
    nullableAddressRequirementAdapter.toJson(writer, value.addressRequirements)

    writer.name("apiVersion")
    nullableStringAdapter.toJson(writer, value.apiVersion)

    writer.name("beta")
    nullableBooleanAdapter.toJson(writer, value.beta)

    writer.name("capabilities")
    nullablePhoneNumberCapabilitiesAdapter.toJson(writer, value.capabilities)

    writer.name("dateCreated")
    nullableZonedDateTimeAdapter.toJson(writer, value.dateCreated)

    writer.name("dateUpdated")
    nullableZonedDateTimeAdapter.toJson(writer, value.dateUpdated)

    writer.name("friendlyName")
    nullableStringAdapter.toJson(writer, value.friendlyName)

    writer.name("identitySid")
    nullableStringAdapter.toJson(writer, value.identitySid)

    writer.name("phoneNumber")
    nullablePhoneNumberAdapter.toJson(writer, value.phoneNumber)

    writer.name("origin")
    nullableStringAdapter.toJson(writer, value.origin)

    writer.name("sid")
    nullableStringAdapter.toJson(writer, value.sid)

    writer.name("smsApplicationSid")
    nullableStringAdapter.toJson(writer, value.smsApplicationSid)

    writer.name("smsFallbackMethod")
    nullableHttpMethodAdapter.toJson(writer, value.smsFallbackMethod)

    writer.name("smsFallbackUrl")
    nullableURIAdapter.toJson(writer, value.smsFallbackUrl)

    writer.name("smsMethod")
    nullableHttpMethodAdapter.toJson(writer, value.smsMethod)

    writer.name("smsUrl")
    nullableURIAdapter.toJson(writer, value.smsUrl)

    writer.name("statusCallback")
    nullableURIAdapter.toJson(writer, value.statusCallback)

    writer.name("statusCallbackMethod")
    nullableHttpMethodAdapter.toJson(writer, value.statusCallbackMethod)

    writer.name("trunkSid")
    nullableStringAdapter.toJson(writer, value.trunkSid)

    writer.name("uri")
    nullableStringAdapter.toJson(writer, value.uri)

    writer.name("voiceReceiveMode")
    nullableVoiceReceiveModeAdapter.toJson(writer, value.voiceReceiveMode)

    writer.name("voiceApplicationSid")
    nullableStringAdapter.toJson(writer, value.voiceApplicationSid)

    writer.name("voiceCallerIdLookup")
    nullableBooleanAdapter.toJson(writer, value.voiceCallerIdLookup)

    writer.name("voiceFallbackMethod")
    nullableHttpMethodAdapter.toJson(writer, value.voiceFallbackMethod)

    writer.name("voiceFallbackUrl")
    nullableURIAdapter.toJson(writer, value.voiceFallbackUrl)

    writer.name("voiceMethod")
    nullableHttpMethodAdapter.toJson(writer, value.voiceMethod)

    writer.name("voiceUrl")
    nullableURIAdapter.toJson(writer, value.voiceUrl)

    writer.name("emergencyStatus")
    nullableEmergencyStatusAdapter.toJson(writer, value.emergencyStatus)

    writer.name("emergencyAddressSid")
    nullableStringAdapter.toJson(writer, value.emergencyAddressSid)

    writer.name("emergencyAddressStatus")
    nullableEmergencyAddressStatusAdapter.toJson(writer, value.emergencyAddressStatus)

    writer.name("bundleSid")
    nullableStringAdapter.toJson(writer, value.bundleSid)

    writer.name("status")
    nullableStringAdapter.toJson(writer, value.status)

    // The written names match the options table exactly. With serializeNulls on, output from this
    // method reads back through fromJson with every bit cleared; with it off, omitted null
    // properties take the class defaults when read back.
    writer.endObject()
  }
}
