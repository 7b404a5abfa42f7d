/*
 * Uploads an image through the view model and inserts its URL into the editor web view; failures
 * are only logged.
 */
package com.raldetro.ui.screens

import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.MutableState
import com.raldetro.ui.components.insertImageUrl
import com.raldetro.viewmodel.ForumViewModel
import java.io.File

internal suspend fun uploadImageAndInsert(
    model: ForumViewModel,
    file: File,
    webViewRef: MutableState<WebView?>,
) {
    model.uploadAttachment(file)
        .onSuccess { attachment ->
            val imageUrl = attachment.fileUrl ?: return@onSuccess
            // post runs the insertion on the UI thread; reading the ref again there skips a view
            // that has since been cleared.
            webViewRef.value?.post {
                webViewRef.value?.insertImageUrl(imageUrl)
            }
        }
        .onFailure { throwable ->
            Log.e("Forum", "图片上传失败", throwable)
        }
}
