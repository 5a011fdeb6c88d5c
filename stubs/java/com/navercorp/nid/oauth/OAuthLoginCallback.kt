// Stand-in for the Naver login SDK (com.navercorp.nid:oauth is not served): only the members the app calls.
package com.navercorp.nid.oauth

interface OAuthLoginCallback {
    fun onSuccess()
    fun onFailure(httpStatus: Int, message: String)
    fun onError(errorCode: Int, message: String)
}
