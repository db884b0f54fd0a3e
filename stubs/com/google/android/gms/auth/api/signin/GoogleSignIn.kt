/*
 * Stand-in for Google sign-in (play-services-auth), which is not rebuilt here. It keeps the real
 * package and only the members that DriveSyncService and RenneDexApp call. Signing in is played by
 * whoever answers signInIntent: the result intent names the account in its "authAccount" extra.
 * The account is then the last signed-in one, for the whole process, until signOut forgets it.
 */
package com.google.android.gms.auth.api.signin

import android.accounts.Account
import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

object GoogleSignIn {
    @Volatile
    internal var lastAccount: GoogleSignInAccount? = null

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions): GoogleSignInClient = GoogleSignInClient(context, options)

    @JvmStatic
    fun getLastSignedInAccount(context: Context): GoogleSignInAccount? = lastAccount

    /** Fails when the result carries no account, as a cancelled sign-in does. */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val email = data?.getStringExtra("authAccount") ?: return Task(false, null)
        val account = GoogleSignInAccount(email, Account(email, "com.google"))
        lastAccount = account
        return Task(true, account)
    }
}

class GoogleSignInClient internal constructor(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
            .putExtra("scopes", options.scopes.map { it.scopeUri }.toTypedArray())

    fun signOut(): Task<Void> {
        GoogleSignIn.lastAccount = null
        return Task(true, null)
    }
}

class GoogleSignInAccount internal constructor(val email: String?, val account: Account?)

class GoogleSignInOptions private constructor(internal val scopes: List<Scope>) {
    class Builder(options: GoogleSignInOptions) {
        private val scopes = options.scopes.toMutableList()

        fun requestEmail(): Builder = this

        fun requestScopes(scope: Scope, vararg scopes: Scope): Builder {
            this.scopes += scope
            this.scopes += scopes
            return this
        }

        fun build(): GoogleSignInOptions = GoogleSignInOptions(scopes)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(emptyList())
    }
}
