/*
 * Wraps the Spotify Android auth SDK and Spotify content links. A single shared instance comes
 * from getInstance. authorize opens Spotify's login screen to request an access token, and the
 * result comes back to the calling activity under AUTH_TOKEN_REQUEST_CODE. openExternal builds a
 * Spotify link that deep-links to a URL and falls back to the same URL.
 */
package com.maven.mavenflip.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.maven.mavenflip.R
import com.spotify.sdk.android.auth.AuthorizationClient
import com.spotify.sdk.android.auth.AuthorizationRequest
import com.spotify.sdk.android.auth.AuthorizationResponse

class SpotifyUtil {

    companion object {

        private var spotifyUtil: SpotifyUtil? = null
        /**
         * Created on first call and reused afterwards.
         */
        fun getInstance(): SpotifyUtil {
            if (spotifyUtil == null) spotifyUtil = SpotifyUtil()
            return spotifyUtil!!
        }

        const val REDIRECT_URI: String = "spotify-sdk://auth"
        const val AUTH_TOKEN_REQUEST_CODE = 0x10
        const val AUTH_CODE_REQUEST_CODE = 0x11
    }

    var accessToken: String = ""

    fun connect() {
    }

    fun authorize(activity: Activity) {
        AuthorizationClient.openLoginActivity(activity, AUTH_TOKEN_REQUEST_CODE, getAuthenticationRequest(activity, AuthorizationResponse.Type.TOKEN))
    }

    private fun getClientId(context: Context): String {
        return context.getString(R.string.neoFlipSpotifyClientId)
    }

    /**
     * Reads the client id from a string resource, skips the confirmation dialog and asks only for
     * the user-read-email scope.
     */
    private fun getAuthenticationRequest(context: Context, type: AuthorizationResponse.Type): AuthorizationRequest {
        return AuthorizationRequest.Builder(getClientId(context), type, REDIRECT_URI)
            .setShowDialog(false)
            .setScopes(arrayOf("user-read-email"))
            .setCampaign("your-campaign-token")
            .build()
    }

    fun openExternal(context: Context, url: String) {
        val spotifyUrl = "https://spotify.link/content_linking?~campaign=" + context.packageName + "&\$deeplink_path=" + url + "&\$fallback_url=" + url
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(spotifyUrl)
        context.startActivity(intent)
    }

}
