/*
 * Sends the typed reply for one feed item in a coroutine, then clears the text and hides the
 * editor.
 */
package com.raldetro.ui.screens

import com.raldetro.api.FeedItem
import com.raldetro.viewmodel.FeedViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SendReplyAction(
    private val coroutineScope: CoroutineScope,
    private val replyContentState: androidx.compose.runtime.MutableState<String>,
    private val viewModel: FeedViewModel,
    private val feed: FeedItem,
    private val showReplyEditorState: androidx.compose.runtime.MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Blank or whitespace-only text sends nothing and leaves the editor open.
        if (replyContentState.value.isNotBlank()) {
            coroutineScope.launch {
                viewModel.createFeedReply(feed.id, replyContentState.value)
                // These resets run only after createFeedReply returns, so if it throws, the text
                // and editor stay as they were.
                replyContentState.value = ""
                showReplyEditorState.value = false
            }
        }
    }
}
