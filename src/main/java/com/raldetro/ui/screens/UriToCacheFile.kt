/*
 * Copies picked content to a new cache subfolder under the content's display name and returns the
 * file.
 */
package com.raldetro.ui.screens

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File

/**
 * 将选取的内容（图片或附件）复制为缓存目录中的文件，保留其显示名称，供上传使用
 */
internal fun copyToCacheFile(context: Context, uri: Uri): File {
    val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
        ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "file"
    // The nanoTime folder keeps same-named picks apart. If no input stream opens, the returned
    // file is never written.
    val file = File(File(context.cacheDir, "upload_${System.nanoTime()}").apply { mkdirs() }, name)
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}
