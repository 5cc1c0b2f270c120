/*
 * Turns an item-level span function into the index-based form that a lazy grid span lambda takes,
 * keeping the span scope.
 */
package com.lanrelin.plus.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class GridItemSpanAt(

    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,

    private val items: List<Any?>,

) : (LazyGridItemSpanScope, Int) -> GridItemSpan {

    /**
     * Looks the item up by index; an index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])

}
