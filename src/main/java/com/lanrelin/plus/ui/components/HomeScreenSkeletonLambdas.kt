/*
 * Builds skeleton layouts for a loading home screen. Each one is a composable lambda with a
 * LazyItemScope receiver, so a lazy list can place it as an item. The two row lambdas pass the
 * single-card lambdas as itemContent to LazyRow items, so changing categoryChip or posterCard
 * changes every copy in its row. Every block applies shimmerEffect after clip, so whatever it
 * draws stays inside the rounded or circular shape.
 */
package com.lanrelin.plus.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Shimmering placeholder blocks shown while the home screen content loads.
object HomeScreenSkeletonLambdas {

  // Top bar: logo and title on the left, three action icons on the right.
  internal val topBar: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
      1397450279, false,
      @Composable
      fun LazyItemScope.() {
          // SpaceBetween pushes the two inner groups to opposite edges, with the 16dp horizontal
          // padding kept on both sides.
          Row(
              modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
              horizontalArrangement = Arrangement.SpaceBetween,
              verticalAlignment = Alignment.CenterVertically
          ) {
              // The left group is 24 + 12 + 120 = 156dp wide and 24dp tall.
              Row(
                  horizontalArrangement = Arrangement.Start,
                  verticalAlignment = Alignment.CenterVertically
              ) {
                  Box(
                      Modifier.size(Dp(24f)).clip(CircleShape)
                          .shimmerEffect()
                  )
                  // This fixed gap is what separates the circle from the title block, because this
                  // Row uses Arrangement.Start and not spacedBy.
                  Spacer(Modifier.width(Dp(12f)))
                  Box(
                      Modifier.size(Dp(120f), Dp(24f))
                          .clip(RoundedCornerShape(Dp(4f)))
                          .shimmerEffect()
                  )
              }
              // The three icons measure 24 + 12 + 24 + 12 + 32 = 104dp across. Because of
              // Alignment.Top, the two 24dp circles line up with the top of the 32dp one instead
              // of its centre.
              Row(
                  horizontalArrangement = Arrangement.spacedBy(Dp(12f)),
                  verticalAlignment = Alignment.Top
              ) {
                  Box(
                      Modifier.size(Dp(24f)).clip(CircleShape)
                          .shimmerEffect()
                  )
                  Box(
                      Modifier.size(Dp(24f)).clip(CircleShape)
                          .shimmerEffect()
                  )
                  Box(
                      Modifier.size(Dp(32f)).clip(CircleShape)
                          .shimmerEffect()
                  )
              }
          }
      }
  ) as @Composable LazyItemScope.() -> Unit

  // Single category chip.
  internal val categoryChip: @Composable LazyItemScope.(Int) -> Unit = composableLambdaInstance(
      -800235022, false,
      @Composable
      fun LazyItemScope.(it: Int) {
          // The index argument is ignored, so all chips are the same size.
          Box(
              Modifier.size(Dp(70f), Dp(24f))
                  .clip(RoundedCornerShape(Dp(12f)))
                  .shimmerEffect()
          )
      }
  ) as @Composable LazyItemScope.(Int) -> Unit

  // Row of category chips.
  internal val categoryChipRow: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
      -500744674, false,
      @Composable
      fun LazyItemScope.() {
          // The outer padding adds only vertical space. The 16dp contentPadding insets the first
          // and last chip while still letting them scroll to the screen edge. Six 70dp chips with
          // five 16dp gaps plus 32dp of padding make 532dp of content.
          LazyRow(
              modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
              contentPadding = PaddingValues(horizontal = 16.dp),
              horizontalArrangement = Arrangement.spacedBy(Dp(16f))
          ) {
              // Reads the categoryChip property when this lambda runs, so the object is already
              // fully initialised by then.
              items(
                  count = 6,
                  itemContent = categoryChip
              )
          }
      }
  ) as @Composable LazyItemScope.() -> Unit

  // Large featured banner.
  internal val featuredBanner: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
      222545759, false,
      @Composable
      fun LazyItemScope.() {
          // Padding comes after height, so the 16dp is taken from inside the 380dp. The shimmering
          // area is 348dp tall and 32dp narrower than the width, and its corners are rounded after
          // the inset.
          Box(
              Modifier.fillMaxWidth()
                  .height(Dp(380f))
                  .padding(Dp(16f))
                  .clip(RoundedCornerShape(Dp(12f)))
                  .shimmerEffect()
          )
      }
  ) as @Composable LazyItemScope.() -> Unit

  // Single poster card.
  internal val posterCard: @Composable LazyItemScope.(Int) -> Unit = composableLambdaInstance(
      2087318778, false,
      @Composable
      fun LazyItemScope.(it: Int) {
          // The index is ignored, so all poster cards are identical.
          Box(
              Modifier.size(Dp(110f), Dp(160f))
                  .clip(RoundedCornerShape(Dp(8f)))
                  .shimmerEffect()
          )
      }
  ) as @Composable LazyItemScope.(Int) -> Unit

  // Section with a title bar and a row of poster cards.
  internal val posterSection: @Composable LazyItemScope.(Int) -> Unit = composableLambdaInstance(
      1717259696, false,
      @Composable
      fun LazyItemScope.(it: Int) {
          Column(
              modifier = Modifier.padding(horizontal = 0.dp, vertical = 12.dp),
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.Start
          ) {
              // Padding is applied before size, so the Box takes up 182 by 36dp. Only the inner
              // 150 by 20dp title bar is clipped and shimmers.
              Box(
                  Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                      .size(Dp(150f), Dp(20f))
                      .clip(RoundedCornerShape(Dp(4f)))
                      .shimmerEffect()
              )
              // Five 110dp cards with four 12dp gaps plus 32dp of content padding make 630dp, so
              // this row scrolls horizontally when the screen is narrower than that.
              LazyRow(
                  contentPadding = PaddingValues(horizontal = 16.dp),
                  horizontalArrangement = Arrangement.spacedBy(Dp(12f))
              ) {
                  // The section's own Int index is not used here, so every poster section renders
                  // the same five cards.
                  items(
                      count = 5,
                      itemContent = posterCard
                  )
              }
          }
      }
  ) as @Composable LazyItemScope.(Int) -> Unit
}
