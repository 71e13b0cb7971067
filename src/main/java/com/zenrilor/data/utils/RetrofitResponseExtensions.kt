/*
 * Turns a Retrofit response into either its body or a thrown exception from the MeiExceptions
 * family. For a failing response, the error body is first parsed with Moshi into ErrorResponse.
 * The HTTP status then picks the mapping: 401 goes through tryHandleRegisterError, 400/403/404/422
 * through handleErrorCodeError, and 500 is handled inline. Redirect and informational statuses
 * return null. A successful response passes only when its body is a GenericResponse whose state is
 * exactly "Success".
 */
package com.zenrilor.data.utils

import com.zenrilor.api.models.GenericResponse
import com.zenrilor.data.models.ErrorResponse
import com.zenrilor.domain.exceptions.GenericException
import com.zenrilor.domain.exceptions.HandledException
import com.zenrilor.domain.exceptions.MeiExceptions
import com.zenrilor.domain.exceptions.OverrideException
import com.zenrilor.domain.exceptions.SessionExpiredException
import com.zenrilor.domain.exceptions.WrongCredentialsException
import com.squareup.moshi.Moshi
import okhttp3.Response

/**
 * True for 1xx status codes, which lets handleOtherErrors treat such responses as non-errors.
 */
fun Response.isInformational(): Boolean = code in 100..199

/**
 * funName matters only on a 500 without codiceErrore, where names in MAYBEOK_FUNCTIONS give
 * OverrideException instead of GenericException.
 */
fun <T> retrofit2.Response<T>.handleErrorOrReturn(funName: String? = null): T? {
    if (!isSuccessful) {
        // The body is parsed once, before the status switch. If a 401 body fails to parse,
        // SessionExpiredException is thrown from inside this call.
        val errorResponse = parseErrorResponse(this)

        when (code()) {
            // A 401 is matched on oicErrorCode first and falls back to the codiceErrore mapping.
            401 -> throw tryHandleRegisterError(errorResponse)
            400, 403, 404, 422 -> throw handleErrorCodeError(errorResponse)
            500 -> {
                val codiceErrore = errorResponse?.codiceErrore

                if (codiceErrore != null) {
                    throw HandledException(codiceErrore)
                } else if (funName == null) {
                    throw GenericException()
                } else if (funName in MAYBEOK_FUNCTIONS) {
                    throw OverrideException()
                } else {
                    throw GenericException()
                }
            }
            else -> {
                return handleOtherErrors(this)
            }
        }
    } else {
        val body = this.body()
        // The match is case-sensitive because ignoreCase is false. A body that is not a
        // GenericResponse, including null, ends in GenericException.
        if (body is GenericResponse && body.state.equals("Success", false)) {
            return body
        } else if (body is GenericResponse) {
            // This is a plain Exception, not a MeiExceptions subtype, carrying the server message.
            throw Exception(body.message)
        } else {
            throw GenericException()
        }
    }
}

/**
 * Used for statuses not listed above. For example, a 302 returns null and a 502 throws
 * GenericException.
 */
private fun <T> handleOtherErrors(response: retrofit2.Response<T>): T? {
    val okHttpResponse = response.raw()
    return if (okHttpResponse.isRedirect || okHttpResponse.isInformational()) {
        null
    } else {
        throw GenericException()
    }
}

/**
 * Returns null when there is no error body, or when parsing fails on any status other than 401. A
 * new Moshi instance is built on each call.
 */
private fun <T> parseErrorResponse(response: retrofit2.Response<T>): ErrorResponse? {
    return try {
        val errorBody = response.errorBody()
        errorBody?.string()?.let {
            val jsonAdapter = Moshi.Builder().build().adapter(ErrorResponse::class.java)
            jsonAdapter.fromJson(it)
        }
    } catch (_: Exception) {
        if (response.code() == 401) {
            throw SessionExpiredException()
        } else {
            null
        }
    }
}

private fun tryHandleRegisterError(response: ErrorResponse?): MeiExceptions {
    // A null response gives a null oicErrorCode, so it falls to the else branch and becomes
    // GenericException.
    when (response?.oicErrorCode) {
        "IDAAS-21029" -> return WrongCredentialsException(response.message)

        "SECURECALL06", "SECURECALL07" -> return WrongCredentialsException("A_CREDENZIALE_ERRATA")

        // The OTP error codes are passed through as they are
        "A_OUT_OF_CHANNEL_OTP_ERRATO", "A_OUT_OF_CHANNEL_OTP_SCADUTO", "A_OUT_OF_CHANNEL_OTP_ATTENDI_GENERAZIONE_CODICE",
        "A_OUT_OF_CHANNEL_OTP_GIA_UTILIZZATO", "A_BLOCCATO", "A_OUT_OF_CHANNEL_OTP_MAX_TENTATIVI_SUPERATO" -> {
            return WrongCredentialsException(response.oicErrorCode)
        }

        else -> {
            return handleErrorCodeError(response)
        }
    }
}

/**
 * codiceErrore takes priority over status. For example, status "new login required" with a null
 * codiceErrore gives SessionExpiredException.
 */
private fun handleErrorCodeError(response: ErrorResponse?): MeiExceptions {
    val codiceErrore = response?.codiceErrore
    if (response != null && codiceErrore != null) {
        return if (codiceErrore == "A_NON_AUTENTICATO") {
            SessionExpiredException()
        } else {
            HandledException(codiceErrore)
        }
    } else if (response?.status == "new login required") {
        return SessionExpiredException()
    } else {
        return GenericException()
    }
}

/**
 * funName is compared exactly, with case sensitivity, against these entries.
 */
private val MAYBEOK_FUNCTIONS = listOf(
    "BOLLETTINOBANCARIO",
    "BOLLETTINOPOSTALE",
    "PAGACI",
    "BONIFICOFISCALE",
    "BONIFICOESTERO",
    "BONIFICOGIRO",
    "BONIFICOSEPA",
    "BONIFICODEPOSITO",
    "BONIFICORIPETITIVO",
    "EBILLING",
    "F24ACCISE",
    "F24IDENTIFICATIVI",
    "F24SEMPLIFICATO",
    "F24STANDARD",
    "P2PPAGAMENTOJIFFY",
    "PAGMAV",
    "PAGRAV",
    "PAYPAL",
    "CARTARICARICABILEDISPO",
    "RICARICACELLULARE"
)
