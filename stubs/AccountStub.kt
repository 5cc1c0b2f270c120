// The account endpoints of the backend stand-in: register and verify, password reset, profile changes,
// kids PIN, TV pairing, Google sign-in and the FCM token. Users and sessions are BackendStub's; the codes
// it "mails" are kept here, where a test reads them as a person reads their inbox.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.Base64
import java.util.Random

class AccountStub(private val backend: BackendStub) {
    companion object {
        val ENDPOINTS = setOf(
            "register.php", "verify.php", "resend_code.php", "forgot_password.php", "reset_password_verify.php",
            "google_login.php", "update_profile.php", "upload_avatar.php", "change_email.php", "verify_new_email.php",
            "change_password.php", "delete_account.php", "kids_mode.php", "tv_login.php", "update_fcm_token.php",
        )
        // The audience a Google ID token must name: the app's server client id (GoogleSignInHelper.WEB_CLIENT_ID).
        const val GOOGLE_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
    }

    private val random = Random()
    private val mailbox = mutableMapOf<String, String>()          // "<purpose>:<email>" -> code
    private val pendingEmails = mutableMapOf<Int, String>()       // user id -> the new email awaiting its code
    private val tvPairings = mutableMapOf<String, String?>()      // pairing code -> token given to the TV, once authorized

    /** The last code sent to [email] for [purpose] ("verify", "reset" or "email_change"). */
    @Synchronized
    fun codeSentTo(email: String, purpose: String = "verify"): String? = mailbox["$purpose:${email.lowercase()}"]

    /** What a TV asks for when it shows its QR code: a new pairing code. */
    @Synchronized
    fun startTvPairing(): String = (100000 + random.nextInt(900000)).toString().also { tvPairings[it] = null }

    /** The session token a TV received for [code], or null while it is not authorized. */
    @Synchronized
    fun tvToken(code: String): String? = tvPairings[code]

    private fun sendCode(purpose: String, email: String): String =
        (100000 + random.nextInt(900000)).toString().also { mailbox["$purpose:${email.lowercase()}"] = it }

    private fun byEmail(email: String?) = backend.users.firstOrNull { email != null && email.equals(it.str("email"), true) }
    private fun fail(code: Int, error: String) = json(code, mapOf("success" to false, "error" to error))
    private fun ok(vararg pairs: Pair<String, Any?>) = json(200, mapOf("success" to true, *pairs))

    @Synchronized
    internal fun handle(r: StubRequest, user: BackendStub.User?): StubReply {
        val p = r.params
        val endpoint = r.path.removePrefix("s/").substringBefore("?")
        if (r.method != "POST" && !(endpoint == "kids_mode.php" && r.method == "GET")) return fail(405, "POST only")
        when (endpoint) {
            "register.php" -> return register(p)
            "verify.php" -> {
                val target = byEmail(p["email"]) ?: return fail(404, "No account with that email")
                if (p["code"].isNullOrBlank() || p["code"] != codeSentTo(p["email"]!!)) return fail(400, "Invalid verification code")
                target.data.addProperty("verified", true)
                mailbox.remove("verify:${p["email"]!!.lowercase()}")
                return ok("message" to "Email verified")
            }
            "resend_code.php" -> {
                val target = byEmail(p["email"]) ?: return fail(404, "No account with that email")
                if (target.data["verified"]?.asBoolean != false) return fail(400, "This email is already verified")
                sendCode("verify", target.str("email")!!)
                return ok("message" to "A new code was sent")
            }
            "forgot_password.php" -> {
                val target = byEmail(p["email"]) ?: return fail(404, "No account with that email")
                sendCode("reset", target.str("email")!!)
                return ok("message" to "A reset code was sent")
            }
            "reset_password_verify.php" -> {
                val target = byEmail(p["email"]) ?: return fail(404, "No account with that email")
                if (p["code"].isNullOrBlank() || p["code"] != codeSentTo(p["email"]!!, "reset")) return fail(400, "Invalid or expired code")
                if (p["new_password"].isNullOrBlank()) return fail(400, "A new password is required")
                target.data.addProperty("password", p["new_password"])
                mailbox.remove("reset:${p["email"]!!.lowercase()}")
                return ok("message" to "Password reset")
            }
            "google_login.php" -> return googleLogin(p["id_token"].orEmpty())
        }
        // Everything below acts on the signed-in account.
        val me = user ?: return json(401, mapOf("error" to "Unauthorized"))
        return when (endpoint) {
            "update_profile.php" -> {
                val name = p["username"]?.trim().orEmpty().ifBlank { me.str("username").orEmpty() }
                if (backend.users.any { it !== me && name.equals(it.str("username"), true) }) return fail(409, "Username taken")
                p["display_name"]?.trim()?.takeIf { it.isNotBlank() }?.let { me.data.addProperty("display_name", it) }
                me.data.addProperty("username", name)
                ok("display_name" to me.str("display_name"), "username" to me.str("username"))
            }
            "upload_avatar.php" -> {
                val key = if (p["mode"] == "kids") "kids_avatar_url" else "avatar_url"
                me.data.addProperty(key, "https://${r.host}/s/avatars/${me.id}_${if (key == "avatar_url") "normal" else "kids"}_${random.nextInt(1_000_000)}.jpg")
                ok(key to me.str(key))
            }
            "change_email.php" -> {
                val email = p["new_email"]?.trim().orEmpty()
                if (!email.contains("@")) return fail(400, "A valid email is required")
                if (byEmail(email) != null) return fail(409, "That email is already in use")
                pendingEmails[me.id] = email
                sendCode("email_change", email)
                ok("message" to "Verification code sent")
            }
            "verify_new_email.php" -> {
                val email = pendingEmails[me.id] ?: return fail(400, "No email change pending")
                if (p["code"].isNullOrBlank() || p["code"] != codeSentTo(email, "email_change")) return fail(400, "Invalid verification code")
                me.data.addProperty("email", email)
                pendingEmails.remove(me.id)
                ok("email" to email)
            }
            "change_password.php" -> {
                if (p["current_password"] != me.str("password")) return fail(403, "Current password is incorrect")
                if (p["new_password"].isNullOrBlank()) return fail(400, "A new password is required")
                me.data.addProperty("password", p["new_password"])
                ok("message" to "Password updated")
            }
            "delete_account.php" -> {
                if (p["password"] != me.str("password")) return fail(403, "Password is incorrect")
                backend.users.remove(me)
                backend.sessions.values.removeIf { it === me }
                ok("message" to "Account deleted")
            }
            "kids_mode.php" -> kidsMode(r, me)
            "tv_login.php" -> {
                // The app reads any reply holding "success", "authorized" or "true" as done, so a refusal holds none.
                val code = p["pairing_code"]?.trim().orEmpty()
                if (code !in tvPairings || tvPairings[code] != null) return json(404, mapOf("error" to "Invalid or expired TV code"))
                if (p["token"] != r.bearer) return json(403, mapOf("error" to "Token mismatch"))
                val tvToken = java.util.UUID.randomUUID().toString().replace("-", "")
                backend.sessions[tvToken] = me
                tvPairings[code] = tvToken
                json(200, mapOf("success" to true, "authorized" to true))
            }
            "update_fcm_token.php" -> {
                if (p["fcm_token"].isNullOrBlank()) return fail(400, "fcm_token is required")
                me.data.addProperty("fcm_token", p["fcm_token"])
                ok()
            }
            else -> json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
        }
    }

    private fun register(p: Map<String, String>): StubReply {
        val username = p["username"]?.trim().orEmpty()
        val email = p["email"]?.trim().orEmpty()
        val password = p["password"].orEmpty()
        if (username.isBlank() || !email.contains("@") || password.isBlank()) return fail(400, "Username, a valid email and a password are required")
        if (backend.users.any { username.equals(it.str("username"), true) || email.equals(it.str("email"), true) }) {
            return fail(409, "Username or email already in use")
        }
        val data = JsonObject().apply {
            addProperty("id", (backend.users.maxOfOrNull { it.id } ?: 0) + 1)
            addProperty("username", username)
            addProperty("email", email)
            addProperty("password", password)
            addProperty("display_name", p["display_name"]?.trim()?.ifBlank { null } ?: username)
            addProperty("is_admin", 0)
            addProperty("verification_color", "")
            addProperty("verified", false)
        }
        backend.users += BackendStub.User(data)
        sendCode("verify", email)
        return ok("message" to "Verification code sent", "email" to email)
    }

    // A plain stand-in for Google's ID token: header.payload.signature with a base64url JSON payload. The
    // payload must name this app's client id, a Google issuer, an email and a time not yet past.
    private fun googleLogin(idToken: String): StubReply {
        val payload = runCatching {
            // Only the payload part is decoded and the signature part is never checked here,
            // whereas a Google ID token is valid only once its signature verifies against Google's
            // public keys.
            JsonParser.parseString(String(Base64.getUrlDecoder().decode(idToken.split(".")[1]))).asJsonObject
        }.getOrNull() ?: return fail(401, "Invalid Google token")
        val email = payload["email"]?.asString
        if (payload["aud"]?.asString != GOOGLE_CLIENT_ID || payload["iss"]?.asString?.endsWith("accounts.google.com") != true ||
            (payload["exp"]?.asLong ?: 0) * 1000 < System.currentTimeMillis() || email.isNullOrBlank()
        ) return fail(401, "Invalid Google token")
        val user = byEmail(email) ?: BackendStub.User(JsonObject().apply {
            addProperty("id", (backend.users.maxOfOrNull { it.id } ?: 0) + 1)
            addProperty("username", email.substringBefore("@"))
            addProperty("email", email)
            addProperty("display_name", payload["name"]?.asString ?: email.substringBefore("@"))
            addProperty("is_admin", 0)
            addProperty("verification_color", "")
        }).also { backend.users += it }
        return backend.loginReplyFor(user)
    }

    private fun kidsMode(r: StubRequest, me: BackendStub.User): StubReply {
        val pin = r.params["pin"].orEmpty()
        val current = me.str("kids_pin")
        if (r.method == "GET") return json(200, mapOf("is_kid" to (me.data["is_kid"]?.asBoolean ?: false), "has_pin" to (current != null)))
        return when (r.params["action"]) {
            "set_pin" -> {
                if (!pin.matches(Regex("\\d{4,6}"))) return fail(400, "The PIN must be 4 to 6 digits")
                if (current != null && r.params["current_pin"] != current) return fail(403, "Current PIN is incorrect")
                me.data.addProperty("kids_pin", pin)
                ok("has_pin" to true)
            }
            "enable", "disable" -> {
                if (current == null || pin != current) return fail(403, "Incorrect PIN")
                me.data.addProperty("is_kid", r.params["action"] == "enable")
                ok("is_kid" to (r.params["action"] == "enable"))
            }
            else -> fail(400, "Unknown action")
        }
    }
}
