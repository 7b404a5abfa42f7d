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

/**
 * Reply card for a feed detail. The state holders are shared with the caller, so the caller sees
 * every change to the text, the WebView and editor visibility.
 */
private class FeedDetailScreenCardContent(
    private val replyContent: MutableState<String>,
    private val webViewRef: MutableState<WebView?>,
    private val showReplyEditor: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: FeedViewModel,
    private val feed: FeedItem?,
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override operator fun invoke(cardScope: ColumnScope) {
        with(cardScope) {
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text("回复", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)

                // 富文本编辑器
                RichTextEditor(
                    value = replyContent.value,
                    onValueChange = { replyContent.value = it },
                    onEditorFocus = {},
                    onWebViewReady = { webViewRef.value = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 150.dp, max = 300.dp)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Cancel only hides the editor. The text is not cleared, so a draft is still
                    // there when the editor reopens.
                    TextButton(onClick = { showReplyEditor.value = false }) { Text("取消") }
                    Spacer(Modifier.width(8.dp))
                    Button(
                        onClick = {
                            val content = replyContent.value.trim()
                            if (content.isNotBlank()) {
                                // replyFeed runs in the coroutine so the click handler returns at
                                // once.
                                coroutineScope.launch {
                                    // feedId and parentId get the same value: feedId, else id,
                                    // else 0 when feed or both ids are null.
                                    val result = viewModel.replyFeed(
                                        feedId = feed?.feedId ?: feed?.id ?: 0,
                                        parentId = feed?.feedId ?: feed?.id ?: 0,
                                        content = content
                                    )
                                    // Text is cleared and the editor closed only on success. On
                                    // failure both stay, so the user can resend.
                                    result.onSuccess {
                                        replyContent.value = ""
                                        showReplyEditor.value = false
                                    }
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
