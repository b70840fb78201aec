/*
 * This is the launcher screen, which either skips ahead to MainActivity or shows the sign-in form.
 * onCreate checks the stored session first; when the user is signed in it leaves before any layout
 * is inflated, so binding stays uninitialised on that path. Otherwise login checks the fields,
 * disables the button while AuthRepository.login runs in lifecycleScope, and then either opens
 * MainActivity or re-enables the button and shows the error.
 */
package com.zentalix.blizzard.ui.auth

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.zentalix.blizzard.data.repository.AuthRepository
import com.zentalix.blizzard.databinding.ActivityLoginBinding
import com.zentalix.blizzard.ui.MainActivity
import com.zentalix.blizzard.util.UiColors
import dagger.hilt.android.AndroidEntryPoint
import javax.inject.Inject
import kotlinx.coroutines.launch
import retrofit2.Retrofit

/**
 * The launcher screen. A signed-in user goes straight on to MainActivity; anyone else signs in
 * here with username and password.
 */
@AndroidEntryPoint(AppCompatActivity::class)
class LoginActivity : Hilt_LoginActivity() {

    @Inject
    lateinit var authRepository: AuthRepository

    @Inject
    lateinit var retrofit: Retrofit

    private lateinit var binding: ActivityLoginBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (authRepository.isLoggedIn()) {
            openMain()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Shows the Retrofit base URL, so the user can see which server the sign-in goes to.
        binding.tvServerUrl.text = "Server: ${retrofit.baseUrl()}"
        binding.btnLogin.setOnClickListener { login() }
    }

    private fun login() {
        // Only the username is trimmed; the password keeps any spaces as typed.
        val username = binding.etUsername.text?.toString()?.trim().orEmpty()
        val password = binding.etPassword.text?.toString().orEmpty()
        if (username.isEmpty() || password.isEmpty()) {
            showHint("Enter your username and password", error = true)
            return
        }
        // The button is disabled so repeated taps cannot start a second login while one is
        // pending.
        binding.btnLogin.isEnabled = false
        showHint("Signing in…", error = false)
        lifecycleScope.launch {
            authRepository.login(username, password)
                .onSuccess { openMain() }
                .onFailure {
                    binding.btnLogin.isEnabled = true
                    showHint(it.message ?: "Login failed", error = true)
                }
        }
    }

    private fun showHint(text: String, error: Boolean) {
        binding.tvLoginHint.text = text
        binding.tvLoginHint.setTextColor(if (error) UiColors.error(this) else UiColors.secondaryText(this))
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes this screen, so Back from MainActivity does not return to the login form.
        finish()
    }
}
