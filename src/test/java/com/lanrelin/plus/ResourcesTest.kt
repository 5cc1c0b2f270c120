/*
 * Checks under Robolectric that the app's own resources and its libraries' resources resolve
 * through their R ids: the app name (also by name lookup), a drawable, and a Compose string. It
 * also checks that the androidx core and drawable-painter R classes give the same id for one
 * shared name, and that the clip player layout inflates to a Media3 PlayerView.
 */
package com.lanrelin.plus

import android.view.LayoutInflater
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {

    @Test
    fun appAndLibraryResourcesLoadUnderTheCommittedIds() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals("LanreLin+", context.getString(R.string.app_name))
        assertEquals(R.string.app_name, context.resources.getIdentifier("app_name", "string", context.packageName))
        assertNotNull(context.getDrawable(R.drawable.ic_cb_download))
        assertEquals(androidx.core.R.id.accessibility_custom_action_0,
            com.google.accompanist.drawablepainter.R.id.accessibility_custom_action_0)
        assertTrue(context.getString(androidx.compose.ui.R.string.close_drawer).isNotBlank())
        val view = LayoutInflater.from(context).inflate(R.layout.clip_player_view, null)
        assertTrue(view is PlayerView)
    }
}
