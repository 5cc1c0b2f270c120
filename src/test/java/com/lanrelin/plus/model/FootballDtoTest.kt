/*
 * Parses a sample match-list reply with Gson and checks the team display helpers, covering a
 * numeric score, a string score and the defaults of an empty TeamDto.
 */
package com.lanrelin.plus.model

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Test

class FootballDtoTest {

    @Test
    fun matchListParsesAndTeamsDisplay() {
        val json = """{"ok":true,"sport":"football","count":1,"data":[{"id":"m1","league_name":"Premier League",
            "kickoff":1700000000,"team1":{"name":"Arsenal","code":"null","score":2.0},
            "team2":{"short":"CHE","score":"1"},"stats":{"home":[{"name":"Possession","value":"55"}]}}]}"""
        val response = Gson().fromJson(json, MatchListResponseDto::class.java)
        val match = response.data!!.single()
        assertEquals(true, response.ok)
        assertEquals("Premier League", match.leagueName)
        assertEquals(1_700_000_000L, match.kickoff)
        // The score 2.0 arrives as a number and shows as 2, while team2's score is the string 1.
        assertEquals("2", match.team1!!.displayScore)
        assertEquals("Arsenal", match.team1!!.displayName)
        // The code is the string null, so ARS is expected from the name Arsenal instead.
        assertEquals("ARS", match.team1!!.displayCode)
        assertEquals("1", match.team2!!.displayScore)
        // team2 has no name, so its short form CHE is shown.
        assertEquals("CHE", match.team2!!.displayName)
        assertEquals("55", match.stats!!.getValue("home").single().value)
        assertEquals("0", TeamDto().displayScore)
        assertEquals("Player", TeamDto().displayName)
    }
}
