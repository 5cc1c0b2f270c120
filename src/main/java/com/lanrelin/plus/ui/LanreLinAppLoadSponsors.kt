/*
 * Loads sponsors by calling SponsorManager.loadSponsors from a suspend invoke operator.
 */
package com.lanrelin.plus.ui

import com.lanrelin.plus.data.SponsorManager

class LanreLinAppLoadSponsors {
    suspend operator fun invoke() {
        SponsorManager.loadSponsors()
    }
}
