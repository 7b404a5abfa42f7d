/*
 * Uploads a temporary image through the forum view model, then inserts the returned file URL into
 * the held WebView via a posted task; a missing URL does nothing and a failed upload is only
 * logged.
 */
package com.raldetro.ui.screens

import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.raldetro.ui.components.insertImageUrl
import com.raldetro.viewmodel.ForumViewModel
import java.io.File

@Suppress("unused")
suspend fun uploadForumImage(viewModel: ForumViewModel, tmpFile: File, webViewRef: MutableState<WebView?>) {
    val result = viewModel.uploadAttachment(tmpFile)
    result.fold(onSuccess = { attachment ->
        attachment.fileUrl?.let { url ->
            webViewRef.value?.post {
                // The reference is read again when the posted task runs, so a WebView cleared in
                // between gets no insert.
                insertImageIntoWebView(url, webViewRef)
            }
        }
    }, onFailure = { error ->
        Log.e("Forum", "图片上传失败", error)
    })
}

private fun insertImageIntoWebView(url: String, webViewRef: MutableState<WebView?>) {
    webViewRef.value?.insertImageUrl(url)
}
