/*
 * Builds the body of the reply card: a heading, a rich text editor between 150 and 300 dp tall,
 * and a right-aligned cancel and send row. Every piece of state is a MutableState passed in by the
 * caller, so the editor, the buttons and whoever created those holders read and write the same
 * values. The editor's change and WebView callbacks are ReplyContentUpdater and WebViewRefUpdater
 * built over those holders. Sending trims the text, calls createFeedReply inside coroutineScope,
 * then empties the text and hides the editor; cancel goes through HideReplyEditorAction.
 */
package com.raldetro.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.raldetro.api.FeedItem
import com.raldetro.ui.components.RichTextEditor
import com.raldetro.viewmodel.FeedViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FeedDetailScreenCardContent(
    private val replyContent: MutableState<String>,
    private val webViewRef: MutableState<WebView?>,
    private val showReplyEditor: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: FeedViewModel,
    private val feed: FeedItem?,
    private val onImageInsert: () -> Unit,
) {
    /**
     * The column scope arrives as a parameter rather than a receiver, so with(cardScope) is used
     * to run the layout inside it.
     */
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        with(cardScope) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("回复", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)

                // 富文本编辑器
                RichTextEditor(
                    content = replyContent.value,
                    onContentChange = ReplyContentUpdater(replyContent),
                    onImageInsert = onImageInsert,
                    onWebViewReady = WebViewRefUpdater(webViewRef),
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 150.dp, max = 300.dp)
                )

                // Arrangement.End pushes cancel and send to the right edge, and the spacer keeps
                // them 8 dp apart.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = HideReplyEditorAction(showReplyEditor)) { Text("取消") }
                    Spacer(Modifier.width(8.dp))
                    // enabled reads replyContent.value, so the button is recomputed on every edit;
                    // whitespace-only text such as "   " keeps it disabled, and "  hi " is sent as
                    // "hi" after trim.
                    Button(
                        onClick = {
                            val content = replyContent.value.trim()
                            if (content.isNotBlank()) {
                                // createFeedReply runs in the coroutine so the click handler
                                // returns at once.
                                coroutineScope.launch {
                                    // The feed's id, else 0 when feed is null.
                                    viewModel.createFeedReply(
                                        feedId = feed?.id ?: 0,
                                        content = content
                                    )
                                    // createFeedReply only starts the request: text is cleared and
                                    // the editor closed at once; the detail reloads on success.
                                    replyContent.value = ""
                                    // Both resets run inside the coroutine after createFeedReply
                                    // returns, not in the click handler itself.
                                    showReplyEditor.value = false
                                }
                            }
                        },
                        enabled = replyContent.value.isNotBlank()
                    ) { Text("发送") }
                }
            }
        }
    }
}
