// Stand-in for the backend's points endpoints (rewards/*, share/link.php, sponsors/*, gift_points.php)
// and the sponsor list host. Balances, streaks, ad tokens and sponsor claims are kept in memory per user.
// Redeeming records premium days here only: premium_features.php and payment/status.php still answer unpaid.
package com.lanrelin.plus.stubs

import com.google.gson.JsonObject
import java.time.LocalDate
import java.util.UUID

class RewardsStub(seed: JsonObject) {
    companion object {
        const val SPONSOR_HOST = "www.app-host.example"
        val ENDPOINTS = setOf(
            "rewards/state.php", "rewards/checkin.php", "rewards/redeem.php", "rewards/ad_start.php", "rewards/ad_complete.php",
            "rewards/spend.php", "share/link.php", "sponsors/claim_visit.php", "gift_points.php",
        )
    }

    private class Account(var balance: Int = 0, var streak: Int = 0, var lastCheckin: LocalDate? = null, var premiumUntil: LocalDate? = null)
    private class AdToken(val userId: Int, val startedMs: Long)

    private val users = seed.getAsJsonArray("users").map { it.asJsonObject }
    private val rewards = seed.getAsJsonObject("rewards")
    private val catalog = rewards.getAsJsonArray("catalog").map { it.asJsonObject }
    private val sponsors = rewards.getAsJsonArray("sponsors").map { it.asJsonObject }
    private val minWatchSec = rewards["ad_min_watch_sec"].asInt
    private val accounts = mutableMapOf<Int, Account>()
    private val adTokens = mutableMapOf<String, AdToken>()
    private val sponsorClaims = mutableSetOf<Triple<Int, String, LocalDate>>()

    private fun account(user: JsonObject) = accounts.getOrPut(user["id"].asInt) { Account(balance = user["reward_balance"]?.asInt ?: 0) }

    @Synchronized
    fun handle(r: StubRequest, endpoint: String, user: JsonObject?): StubReply {
        if (user == null) return json(401, mapOf("error" to "Please log in"))
        val acc = account(user)
        return when (endpoint) {
            "rewards/state.php" -> json(200, state(acc))
            "rewards/checkin.php" -> checkin(acc)
            "rewards/redeem.php" -> redeem(r, acc)
            "rewards/ad_start.php" -> {
                val token = UUID.randomUUID().toString()
                adTokens[token] = AdToken(user["id"].asInt, System.currentTimeMillis())
                json(200, mapOf("ssv_token" to token, "ad_url" to "https://api.media-portal.example/s/ad_page.php?id=1", "min_watch_sec" to minWatchSec))
            }
            "rewards/ad_complete.php" -> {
                val token = adTokens[r.params["ssv_token"].orEmpty()]
                when {
                    token == null || token.userId != user["id"].asInt -> json(400, mapOf("error" to "Invalid ad token"))
                    System.currentTimeMillis() - token.startedMs < minWatchSec * 1000L -> json(400, mapOf("error" to "Ad not watched long enough"))
                    else -> {
                        adTokens.remove(r.params["ssv_token"])
                        acc.balance += rewards["ad_reward"].asInt
                        json(200, mapOf("balance" to acc.balance))
                    }
                }
            }
            "rewards/spend.php" ->
                if (acc.balance < 1) json(400, mapOf("error" to "Not enough points"))
                else { acc.balance -= 1; json(200, mapOf("balance" to acc.balance, "kind" to r.params["kind"])) }
            "share/link.php" -> {
                val slug = user["username"].asString
                json(200, mapOf("link" to "https://portal.example/s/r/$slug", "slug" to slug, "reward_points" to 15, "today_count" to 0,
                    "month_count" to 0, "daily_cap" to 5, "monthly_cap" to 30, "balance" to acc.balance))
            }
            "sponsors/claim_visit.php" -> {
                val id = r.params["sponsor_id"].orEmpty()
                val claim = Triple(user["id"].asInt, id, LocalDate.now())
                when {
                    sponsors.none { it["id"].asString == id } -> json(404, mapOf("error" to "Unknown sponsor"))
                    claim in sponsorClaims -> json(409, mapOf("error" to "Visit already claimed today"))
                    else -> {
                        sponsorClaims += claim
                        acc.balance += 2
                        json(200, mapOf("success" to true, "reward" to 2, "balance" to acc.balance, "message" to "You earned 2 points for visiting the sponsor!"))
                    }
                }
            }
            "gift_points.php" -> gift(r, user, acc)
            else -> json(404, mapOf("error" to "Unknown endpoint"))
        }
    }

    /** sponsors.php and the checkout page on [SPONSOR_HOST]. The page takes no payment: the user stays unpaid. */
    fun handleSponsorHost(r: StubRequest): StubReply = when (r.path.substringBefore("?")) {
        "s/sponsors/sponsors.php" -> json(200, mapOf("status" to "ok", "sponsors" to sponsors))
        "s/payment/pay.php" -> StubReply(200, "<html><body><h1>LanreLin+ Premium</h1><p>Payments are not taken here.</p>" +
            "<a href=\"lanrelin://premium/success\">Back to the app</a></body></html>", "text/html; charset=utf-8")
        else -> json(404, mapOf("error" to "Unknown endpoint ${r.path}"))
    }

    private fun state(acc: Account): Map<String, Any?> {
        val today = LocalDate.now()
        val checkedIn = acc.lastCheckin == today
        val next = if (acc.lastCheckin == today.minusDays(1) && acc.streak < 7) acc.streak + 1 else 1
        return mapOf(
            "balance" to acc.balance, "is_premium" to false, "premium_until" to acc.premiumUntil?.toString(),
            "checkin" to mapOf("streak_day" to acc.streak, "checked_in_today" to checkedIn, "last_checkin_date" to acc.lastCheckin?.toString(),
                "next_streak" to next, "next_reward" to if (next == 7) 3 else 1),
            "last_checkin_date" to acc.lastCheckin?.toString(), "tasks" to emptyMap<String, String>(),
            "catalog" to catalog.map { c ->
                mapOf("id" to c["id"].asInt, "points_cost" to c["points_cost"].asInt, "premium_days" to c["premium_days"].asInt,
                    "affordable" to (acc.balance >= c["points_cost"].asInt))
            },
        )
    }

    private fun checkin(acc: Account): StubReply {
        val today = LocalDate.now()
        if (acc.lastCheckin == today) return json(409, mapOf("error" to "You have already checked in today"))
        acc.streak = if (acc.lastCheckin == today.minusDays(1) && acc.streak < 7) acc.streak + 1 else 1
        acc.lastCheckin = today
        val reward = if (acc.streak == 7) 3 else 1
        acc.balance += reward
        return json(200, mapOf("reward" to reward, "balance" to acc.balance, "streak_day" to acc.streak, "message" to "Day ${acc.streak} claimed"))
    }

    private fun redeem(r: StubRequest, acc: Account): StubReply {
        val item = catalog.firstOrNull { it["id"].asString == r.params["catalog_id"] } ?: return json(404, mapOf("error" to "Unknown reward"))
        val cost = item["points_cost"].asInt
        if (acc.balance < cost) return json(400, mapOf("error" to "Not enough points: $cost needed, you have ${acc.balance}"))
        acc.balance -= cost
        val from = acc.premiumUntil?.takeIf { it.isAfter(LocalDate.now()) } ?: LocalDate.now()
        acc.premiumUntil = from.plusDays(item["premium_days"].asLong)
        return json(200, mapOf("premium_until" to acc.premiumUntil.toString(), "balance" to acc.balance))
    }

    private fun gift(r: StubRequest, user: JsonObject, acc: Account): StubReply {
        val target = r.params["send"].orEmpty().trim()
        val amount = r.params["amount"]?.toIntOrNull() ?: 0
        val receiver = users.firstOrNull { target.equals(it["username"].asString, true) || target.equals(it["email"].asString, true) }
        return when {
            receiver == null -> json(404, mapOf("error" to "User not found"))
            receiver["id"].asInt == user["id"].asInt -> json(400, mapOf("error" to "You cannot send points to yourself"))
            amount <= 0 -> json(400, mapOf("error" to "Invalid amount"))
            acc.balance < amount -> json(400, mapOf("error" to "Not enough points"))
            else -> {
                acc.balance -= amount
                account(receiver).balance += amount
                json(200, mapOf("success" to true, "receiver" to receiver["username"].asString, "balance" to acc.balance))
            }
        }
    }
}
