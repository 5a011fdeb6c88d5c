package co.kr.garrera.android

import android.app.Activity
import android.provider.ContactsContract

/**
 * The contacts handler of "requestContactList": once READ_CONTACTS is granted it reads the phone's contacts and
 * answers the pending request {requestId, isSuccess, contacts:[{name, phoneNumber}]}, or {requestId, isSuccess:false,
 * code} when denied. Each request gets one reply.
 */
class ContactsResponder(val host: Activity) {

    var pendingRequest: ClientRequest? = null

    fun proceed() {
        val request = pendingRequest ?: return
        pendingRequest = null
        val contacts = ArrayList<Map<String, String?>>()
        host.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                contacts.add(mapOf("name" to cursor.getString(0), "phoneNumber" to cursor.getString(1)))
            }
        }
        reply(request, mapOf("requestId" to request.requestId, "isSuccess" to true, "contacts" to contacts))
    }

    fun onPermissionGranted() = proceed()

    fun onPermissionDenied(code: String) = onDenied(code)

    fun onDenied(code: String) {
        val request = pendingRequest ?: return
        pendingRequest = null
        reply(request, mapOf("requestId" to request.requestId, "isSuccess" to false, "code" to code))
    }

    private fun reply(request: ClientRequest, result: Map<String, Any>) {
        (host as MainActivity).callJsFunction(request.callbackFunctionName, AppGlobals.gson.toJson(result))
    }
}
