package com.lanrelin.plus.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.lanrelin.plus.data.CollectionDetails
import com.lanrelin.plus.data.CollectionSummary
import com.lanrelin.plus.repository.CollectionRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Runs as a coroutine body. Loading is set to true before the fetch and cleared on both success
 * and failure.
 */
internal class LoadCollectionDetails(
    private val collectionRepo: CollectionRepository,
    private val idx: Int,
    private val isLoadingCollection: MutableState<Boolean>,
    private val movieCollections: MutableState<List<CollectionSummary>>,
    private val activeCollectionDetails: MutableState<CollectionDetails?>,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {
    
    override suspend operator fun invoke(scope: CoroutineScope) {
        isLoadingCollection.value = true
        // idx is read against the list as it is when this runs, not when this object was built.
        val id = movieCollections.value[idx].id
        collectionRepo.getCollectionDetails(id).apply {
            onSuccess { activeCollectionDetails.value = it; isLoadingCollection.value = false }
            onFailure { isLoadingCollection.value = false; Toast.makeText(context, "Couldn't load collection", Toast.LENGTH_SHORT).show() }
        }
    }
}
