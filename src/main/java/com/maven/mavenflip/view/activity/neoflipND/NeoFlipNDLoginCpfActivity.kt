/*
 * The button trims the typed CPF and asks IssueViewModel for the club card user of that CPF under
 * the app's R.string.cd, handling the answer once. While the request is pending the button is
 * disabled and the error is hidden. When a user comes back, the CPF is saved and used for the
 * login, and the activity finishes with RESULT_OK for its caller. A null answer shows the error
 * and enables the button again.
 */
package com.maven.mavenflip.view.activity.neoflipND

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.maven.mavenflip.R
import com.maven.mavenflip.model.LoginUser
import com.maven.mavenflip.util.StorageUtils
import com.maven.mavenflip.util.extension.observeOnce
import com.maven.mavenflip.view.activity.MavenFlipBaseActivity
import com.maven.mavenflip.viewmodel.IssueViewModel

/**
 * The subscriber signs in with the CPF of the club card: a CPF the club knows logs in, with the CPF
 * kept as the user (the club asks by it); an unknown one shows the error.
 */
class NeoFlipNDLoginCpfActivity : MavenFlipBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_neo_flip_nd_login_cpf)

        val txtCpf = findViewById<EditText>(R.id.txtCpf)
        val txtError = findViewById<TextView>(R.id.txtError)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            val cpf = txtCpf.text.toString().trim()
            txtError.visibility = View.INVISIBLE
            // Disabled so that a second tap can't start another lookup while one is pending.
            btnLogin.isEnabled = false
            val viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(application).create(IssueViewModel::class.java)
            // observeOnce handles only the first answer, so one tap gives one login or one error.
            viewModel.getCardClubUserData(getString(R.string.cd), cpf).observeOnce(this) { userData ->
                btnLogin.isEnabled = true
                if (userData != null) {
                    // The CPF is stored as the user, with an empty second value.
                    StorageUtils.saveUser(this, userData.cpf, "")
                    Login(true, userData.name, "", userData.cpf,
                        LoginUser(true, userData.cpf, null, userData.cpf, userData.name, "", true, true), false)
                    setResult(RESULT_OK)
                    finish()
                } else {
                    txtError.visibility = View.VISIBLE
                }
            }
        }
    }
}
