/*
 * Stand-in for the sign-in library's OAuth scope name (play-services-base), which is not served
 * here; see GoogleSignIn.kt.
 */
package com.google.android.gms.common.api

class Scope(val scopeUri: String)
