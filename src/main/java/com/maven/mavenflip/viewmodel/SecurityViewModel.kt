/*
 * Signs users in, validates an auth token, registers accounts and requests password-recovery email
 * against remote endpoints named in string resources. Each method returns a fresh LiveData that
 * its enqueued callback fills. login has two paths: a JSON POST to urlNewLogin through service 0
 * when that resource is non-empty, and otherwise a GET built from loginWebservice through service
 * 1. Both paths turn the reply into a User or null. The other methods post whether the HTTP
 * response was successful, and false on failure. No state is kept between calls.
 */
package com.maven.mavenflip.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.maven.mavenflip.MavenFlipApp
import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.model.NewLoginPost
import com.maven.mavenflip.model.User
import com.squareup.okhttp.ResponseBody
import java.net.URLEncoder
import java.util.Locale
import retrofit.Callback
import retrofit.Response
import retrofit.Retrofit

class SecurityViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Posts a filled User on success; it posts null on rejection, an empty body or a network
     * failure. password may be null when engine and token are used instead.
     */
    fun login(userName: String, password: String?, engine: String? = null, token: String? = null): LiveData<User> {
        val data = MutableLiveData<User>()
        val urlLogin = getApplication<Application>().resources.getString(R.string.urlNewLogin)
        // A social sign-in (engine set, no password) sends the provider's token in the body, for
        // the server to verify.
        if (urlLogin.isNotEmpty()) {
            MavenFlipApp.getService(0, getApplication())
                .newLogin(
                    urlLogin,
                    "application/json",
                    NewLoginPost(userName, password, engine, token)
                )
                .enqueue(object : Callback<User> {

                    override fun onResponse(response: Response<User>?, retrofit: Retrofit?) {
                        if (response?.body() != null) {
                            /**
                             * Deserialização do usuário
                             */
                            val usuario = response.body().usuario
                            val user = User()
                            user.id = usuario.id
                            user.name = usuario.nome
                            user.email = usuario.email

                            // The token inside usuario wins and the top-level token is the
                            // fallback; if both are null or empty, user.token is not assigned at
                            // all.
                            if (usuario.token != null && usuario.token.isNotEmpty()) {
                                user.token = usuario.token
                            } else if (response.body().token != null && response.body().token.isNotEmpty()) {
                                user.token = response.body().token
                            }

                            // An empty tipo defaults to "ASSINANTE", so the posted user never has
                            // an empty type.
                            user.type = if (usuario.tipo.isNotEmpty()) usuario.tipo else "ASSINANTE"
                            user.avatar = usuario.foto

                            /**
                             * entregando usuario completo
                             */
                            data.postValue(user)
                        } else {
                            data.postValue(null)
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        data.postValue(null)
                    }
                })
        } else {
            // The query is appended directly to loginWebservice, which must already end with the
            // separator that comes before username=. Values are UTF-8 URL-encoded, for example "a
            // b@c" becomes "a+b%40c".
            var loginUrl =
                getApplication<Application>().getString(R.string.loginWebservice) + "username=" + URLEncoder.encode(userName, "UTF-8")

            // A null or empty password leaves the password parameter out of the URL entirely.
            val encodedPassword =
                if (password.isNullOrEmpty()) null else URLEncoder.encode(password, "UTF-8")

            if (encodedPassword != null) {
                loginUrl += "&password=$encodedPassword"
            }

            if (engine != null) {
                loginUrl += "&engine=" + URLEncoder.encode(engine, "UTF-8")
            }

            // The log masks the password by replacing the exact encoded text appended above, so
            // both places must keep using the same encoding.
            Log.d(
                "SecurityViewModelLogin",
                if (encodedPassword == null) loginUrl else loginUrl.replace("&password=$encodedPassword", "&password=***")
            )
            // The generic GET returns the raw body, because this endpoint may reply with either a
            // bare boolean or JSON.
            MavenFlipApp.getService(1, getApplication()).getGeneric(loginUrl).enqueue(object : Callback<ResponseBody> {

                    override fun onResponse(
                        response: Response<ResponseBody>?,
                        retrofit: Retrofit?
                    ) {
                        val body = response?.body()
                        if (body != null) {
                            // The body is read once into result, and every comparison below reuses
                            // that string.
                            val result = body.string()
                            // Comparison ignores case, so "FALSE" also counts as a rejection;
                            // "true" yields a bare User() with no token, email or name.
                            if (result.lowercase(Locale.ROOT) == "false") {
                                data.postValue(null)
                            } else if (result.lowercase(Locale.ROOT) == "true") {
                                val user =
                                    if (result.lowercase(Locale.ROOT) == "true") User() else null
                                data.postValue(user)
                            } else {
                                // Any other text is parsed as LoginUser JSON. Only logged == true
                                // gives a User, built positionally with "ASSINANTE" and the
                                // reply's token, email and username.
                                val loginUser = Gson().fromJson(result, LoginUser::class.java)
                                if (loginUser.logged) {

                                    val user = User("", "", "", "ASSINANTE", loginUser.token,
                                        loginUser.email, loginUser.username, 1);

                                    data.postValue(user)
                                } else {
                                    data.postValue(null)
                                }
                            }
                        } else {
                            data.postValue(null)
                        }
                    }

                    override fun onFailure(t: Throwable?) {
                        data.postValue(null)
                    }
                })
        }
        return data
    }

    /**
     * Posts true only for a successful HTTP status and ignores the body; a null response or a
     * failure posts false.
     */
    fun authLogin(token: String): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        val securityUrl = getApplication<Application>().resources.getString(R.string.authToken)

        MavenFlipApp.getService(1, getApplication())
            .newAuthToken(token, securityUrl)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                    data.postValue(response?.isSuccess ?: false)
                }

                override fun onFailure(t: Throwable?) {
                    data.postValue(false)
                }
            })
        return data
    }

    fun registerUser(
        cd: String,
        userName: String,
        email: String,
        password: String
    ): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        val sUrl = getApplication<Application>().resources.getString(R.string.neoFlipUrlCadastro)

        // The argument order (cd, url, name, email, password) must match the service declaration;
        // the result is only whether the HTTP status was successful.
        MavenFlipApp.getService(1, getApplication())
            .registerUser(cd, sUrl, userName, email, password)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                    data.postValue(response?.isSuccess ?: false)
                }

                override fun onFailure(t: Throwable?) {
                    data.postValue(false)
                }
            })
        return data
    }

    fun sendRecoveryEmail(cd: String, email: String): LiveData<Boolean> {
        val data = MutableLiveData<Boolean>()
        val sUrl =
            getApplication<Application>().resources.getString(R.string.neoFlipUrlRecuperarSenha)

        // Sends the email together with a fixed true flag and cd. As with registration, observers
        // learn only whether the HTTP call succeeded.
        MavenFlipApp.getService(1, getApplication())
            .recoveryPassword(sUrl, email, true, cd)
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(response: Response<ResponseBody>?, retrofit: Retrofit?) {
                    data.postValue(response?.isSuccess ?: false)
                }

                override fun onFailure(t: Throwable?) {
                    data.postValue(false)
                }
            })
        return data
    }
}
