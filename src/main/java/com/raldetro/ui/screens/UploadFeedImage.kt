/*
 * Uploads an image through the feed view model and, on success, inserts the returned URL into the
 * WebView currently held by the shared reference; failures are only logged.
 */
package com.raldetro.ui.screens

import android.util.Log
import android.webkit.WebView

import androidx.compose.runtime.MutableState

import com.raldetro.ui.components.insertImageUrl
import com.raldetro.viewmodel.FeedViewModel

import java.io.File

internal suspend fun uploadFeedImage(
    viewModel: FeedViewModel,
    file: File,
    webViewRef: MutableState<WebView?>,
) {
    viewModel.uploadAttachment(file)
        .onSuccess { att ->
            val url = att.fileUrl
            // A successful upload with no URL, or with no WebView held, inserts nothing.
            if (url != null) {
                // Insert on the WebView's UI thread, re-reading the current reference there
                webViewRef.value?.post { webViewRef.value?.insertImageUrl(url) }
            }
        }
        .onFailure { Log.e("Feed", "图片上传失败", it) }
}
