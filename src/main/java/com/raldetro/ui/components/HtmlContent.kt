/*
 * Renders HTML body text and then shows, one below another, each image that the markup references.
 */
package com.raldetro.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.fromHtml
import coil.compose.AsyncImage

/**
 * Captures the src value of each img tag in single or double quotes; for example, <IMG alt=x
 * src='a.png'> yields a.png.
 */
private val imageSource = Regex("""<img\s[^>]*?src\s*=\s*["']([^"']+)["']""", RegexOption.IGNORE_CASE)

/** 富文本正文：fromHtml 显示文字（会丢掉 <img>），其下依次显示正文中的每张图片 */
@Composable
fun HtmlContent(html: String) {
    Text(AnnotatedString.fromHtml(html))
    // Images follow in markup order; &amp; is unescaped because the regex reads the raw markup,
    // not decoded text.
    imageSource.findAll(html).forEach { match ->
        AsyncImage(
            model = match.groupValues[1].replace("&amp;", "&"),
            contentDescription = "图片",
            contentScale = ContentScale.FillWidth,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
