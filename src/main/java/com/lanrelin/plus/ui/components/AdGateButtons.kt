/*
 * Renders a column with a button that hands control to the caller's onWatch callback and, for
 * signed-in users with a balance of at least 1, a second button that spends one point through
 * RewardsRepository for the given kind. The spend runs in a coroutine scoped to this composition,
 * and onSkipped is called only after the spend reports success.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanrelin.plus.data.RewardsRepository
import com.lanrelin.plus.data.UserDataStore
import kotlinx.coroutines.launch

@Composable
fun AdGateButtons(
    balance: Int,
    kind: String,
    onWatch: () -> Unit,
    onSkipped: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Guards against double spending: it is set before the coroutine launches and cleared when the
    // spend returns, and it also disables the button while a request is in flight.
    var isSpending by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Button(
            onClick = onWatch,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary)
        ) {
            Text("Pular anúncios (assistir anúncio)", color = Color.White, fontWeight = FontWeight.Bold)
        }

        // Spending a point is only offered to signed-in users with a positive balance
        if (UserDataStore.isLoggedIn && balance >= 1) {
            OutlinedButton(
                onClick = {
                    if (!isSpending) {
                        isSpending = true
                        scope.launch {
                            val result = RewardsRepository().spend(kind)
                            // Cleared once spend returns, whatever the outcome, so a failed spend
                            // leaves the button usable for a retry without calling onSkipped.
                            isSpending = false
                            if (result.isSuccess) {
                                onSkipped()
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !isSpending,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFFFD936))
            ) {
                Text("Gastar 1 ponto", fontWeight = FontWeight.Bold)
            }
        }
    }
}
