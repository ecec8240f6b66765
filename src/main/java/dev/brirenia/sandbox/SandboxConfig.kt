package dev.brirenia.sandbox

import android.content.Context

// Persisted sandbox connection — backend + auth + the web session cookie.
class SandboxConfig(ctx: Context) {
    private val prefs = ctx.getSharedPreferences("sandbox", Context.MODE_PRIVATE)

    var baseUrl: String
        get() = prefs.getString("baseUrl", "https://sandbox.example").orEmpty().trimEnd('/')
        set(v) { prefs.edit().putString("baseUrl", v.trim().trimEnd('/')).apply() }

    var user: String
        get() = prefs.getString("user", "sandboxuser") ?: "sandboxuser"
        set(v) { prefs.edit().putString("user", v.trim()).apply() }

    var pass: String
        get() = prefs.getString("pass", "").orEmpty()
        set(v) { prefs.edit().putString("pass", v).apply() }

    var displayName: String
        get() = prefs.getString("displayName", "Guest") ?: "Guest"
        set(v) { prefs.edit().putString("displayName", v.trim()).apply() }

    // The sandbox_session cookie from the last login, sent with every request.
    var webSession: String?
        get() = prefs.getString("webSession", null)
        set(v) { prefs.edit().putString("webSession", v).apply() }

    // Voice-dictation language for the mic button: "multi" (default) or a
    // language tag, stored lowercased.
    var voiceLang: String
        get() = prefs.getString("voiceLang", "multi") ?: "multi"
        set(v) { prefs.edit().putString("voiceLang", v.trim().lowercase()).apply() }

    val configured: Boolean get() = pass.isNotEmpty()
}
