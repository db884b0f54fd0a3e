/*
 * Stand-in for google-api-client-android's GoogleAccountCredential, which needs the real Google
 * sign-in. It signs each Drive request with a bearer token naming the selected account, which the
 * Drive replacement server (com.rennedex.stubs.DriveReplacementServer) requires.
 */
package com.google.api.client.googleapis.extensions.android.gms.auth

import android.accounts.Account
import android.content.Context
import com.google.api.client.http.HttpRequest
import com.google.api.client.http.HttpRequestInitializer
import java.io.IOException

class GoogleAccountCredential private constructor(private val scopes: Collection<String>) : HttpRequestInitializer {
    var selectedAccount: Account? = null

    override fun initialize(request: HttpRequest) {
        val account = selectedAccount ?: throw IOException("No account selected")
        request.headers.authorization = "Bearer ${account.name} ${scopes.joinToString(" ")}"
    }

    companion object {
        @JvmStatic
        fun usingOAuth2(context: Context, scopes: Collection<String>) = GoogleAccountCredential(scopes)
    }
}
