/*
 * Hosts a contenteditable HTML editor in a WebView inside Compose and keeps its HTML in step with
 * a caller-held string in both directions. Edits leave the page through the script's
 * window.Android bridge and reach onContentChange. Incoming content is pushed with
 * evaluateJavascript: first in onPageFinished, then by an effect that re-runs on every content
 * change once a 200 ms delay has passed. Image insertion is a round trip: the toolbar button
 * triggers onImageInsert, and the host later calls insertImageBase64 or insertImageUrl on the
 * WebView it received through onWebViewReady. Every string spliced into a script passes through
 * escapeJsString.
 */
package com.raldetro.ui.components

import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.delay

@Composable
fun RichTextEditor(
    content: String,
    onContentChange: (String) -> Unit,
    onImageInsert: (() -> Unit)? = null,
    onWebViewReady: ((WebView) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Set inside the AndroidView factory. The sync effect below does nothing until this is
    // non-null.
    var webView by remember { mutableStateOf<WebView?>(null) }
    var isInitialized by remember { mutableStateOf(false) }
    // onPageFinished is built once in the factory, so it reads the content through this holder to
    // get the newest value rather than the one captured at creation.
    val latestContent by rememberUpdatedState(content)

    // 延迟 200ms 后标记编辑器已初始化
    LaunchedEffect(Unit) {
        // Because isInitialized is a key of the sync effect, flipping it re-runs that effect,
        // which pushes whatever content is current at that moment.
        delay(200)
        isInitialized = true
    }

    // 当外部 content 变化时，更新 WebView（仅在编辑器已初始化后；初始化时再补上此前的变化）
    LaunchedEffect(content, isInitialized) {
        // The script compares editor.innerHTML with the new value before assigning it. Text typed
        // in the editor comes back here through onContentChange and is then equal, so the DOM is
        // not rewritten under the user. If #editor does not exist yet, the script does nothing and
        // onPageFinished supplies the content instead.
        if (isInitialized && webView != null) {
            val script = "var editor = document.getElementById('editor'); if (editor && editor.innerHTML !== " +
                escapeJsString(content) + ") { editor.innerHTML = " + escapeJsString(content) + "; }"
            webView?.evaluateJavascript(script, null)
        }
    }

    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // 注入当前内容
                        if (latestContent.isNotEmpty() && view != null) {
                            view.evaluateJavascript("document.getElementById('editor').innerHTML = ${escapeJsString(latestContent)};", null)
                        }
                    }
                }
                // The page is loaded from the in-memory editorHtml string with no base URL.
                loadDataWithBaseURL(null, editorHtml, "text/html", "UTF-8", null)

                // 添加 JavaScript 接口，接收内容变化和插入图片请求
                addJavascriptInterface(object {
                    @JavascriptInterface
                    fun onContentChange(html: String) {
                        // The page calls this on input, keyup, paste, toolbar formatting and image
                        // insertion, and also every 500 ms through setInterval. The same HTML
                        // therefore arrives many times in a row.
                        onContentChange(html)
                    }

                    @JavascriptInterface
                    fun onImageInsertRequest() {
                        onImageInsert?.invoke()
                    }
                }, "Android")

                // Publishing the instance lets the sync effect reach it. onWebViewReady hands it
                // to the host so the host can call the insertImage extensions.
                webView = this
                onWebViewReady?.invoke(this)
            }
        },
        onRelease = { it.destroy() },
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 200.dp, max = 400.dp)
    )
}

/**
 * The page builds an img whose src is this string exactly as given, so it must already be a
 * complete src value such as a data URL. The img replaces the current selection, or is appended to
 * the end of #editor when there is no selection. The page then reports the new HTML.
 */
fun WebView.insertImageBase64(base64Data: String) {
    val script = "insertImageBase64(${escapeJsString(base64Data)});"
    evaluateJavascript(script, null)
}

/**
 * Follows the same insertion and notification path as insertImageBase64, using the URL as the img
 * src.
 */
fun WebView.insertImageUrl(imageUrl: String) {
    val script = "insertImageUrl(${escapeJsString(imageUrl)});"
    evaluateJavascript(script, null)
}

/**
 * Wraps the input in single quotes to form a JavaScript string literal. Backslashes are escaped
 * first so that the backslashes added by later replacements are not doubled. For example, the
 * input a'b\ becomes 'a\'b\\', and a line break becomes the two characters \n.
 */
private fun escapeJsString(str: String): String {
    return "'" + str
        .replace("\\", "\\\\")
        .replace("'", "\\'")
        .replace("\n", "\\n")
        .replace("\r", "\\r")
        .replace("\"", "\\\"") + "'"
}

/**
 * Toolbar buttons apply document.execCommand to the current selection, refocus #editor and report
 * the result. The paste handler cancels the default paste and inserts only the clipboard's plain
 * text, so pasted formatting is dropped. The focus and blur handlers switch the border color.
 * Scripts in this page call the Kotlin side only through window.Android, and each call is guarded
 * so nothing fails when the bridge is absent.
 */
private val editorHtml = """
<!DOCTYPE html>
<html>
<head>
    <meta charset="UTF-8">
    <meta name="viewport" content="width=device-width, initial-scale=1.0">
    <style>
        body {
            margin: 0;
            padding: 8px;
            font-family: Arial, sans-serif;
        }
        #toolbar {
            display: flex;
            gap: 4px;
            padding: 8px;
            background: #f5f5f5;
            border-bottom: 1px solid #ddd;
            flex-wrap: wrap;
        }
        .toolbar-btn {
            padding: 6px 12px;
            border: 1px solid #ccc;
            background: white;
            border-radius: 4px;
            cursor: pointer;
            font-size: 14px;
        }
        .toolbar-btn:hover {
            background: #e0e0e0;
        }
        .toolbar-btn.active {
            background: #2196F3;
            color: white;
            border-color: #2196F3;
        }
        #editor {
            min-height: 150px;
            padding: 12px;
            border: 1px solid #ddd;
            border-radius: 4px;
            outline: none;
            font-size: 16px;
            line-height: 1.5;
        }
        #editor:focus {
            border-color: #2196F3;
        }
    </style>
</head>
<body>
    <div id="toolbar">
        <button class="toolbar-btn" onclick="formatDoc('bold')" title="加粗">
            <b>B</b>
        </button>
        <button class="toolbar-btn" onclick="formatDoc('italic')" title="斜体">
            <i>I</i>
        </button>
        <button class="toolbar-btn" onclick="formatDoc('underline')" title="下划线">
            <u>U</u>
        </button>
        <button class="toolbar-btn" onclick="formatDoc('strikeThrough')" title="删除线">
            <s>S</s>
        </button>
        <button class="toolbar-btn" onclick="formatDoc('justifyLeft')" title="左对齐">⬅</button>
        <button class="toolbar-btn" onclick="formatDoc('justifyCenter')" title="居中">⬌</button>
        <button class="toolbar-btn" onclick="formatDoc('justifyRight')" title="右对齐">➡</button>
        <button class="toolbar-btn" onclick="formatDoc('insertUnorderedList')" title="无序列表">• 列表</button>
        <button class="toolbar-btn" onclick="formatDoc('insertOrderedList')" title="有序列表">1. 列表</button>
        <button class="toolbar-btn" onclick="insertImage()" title="插入图片">🖼️ 图片</button>
    </div>
    <div id="editor" contenteditable="true" placeholder="请输入内容..."></div>
    
    <script>
        function formatDoc(cmd, value) {
            document.execCommand(cmd, false, value);
            document.getElementById('editor').focus();
            notifyContentChange();
        }
        
        function insertImage() {
            if (window.Android && window.Android.onImageInsertRequest) {
                window.Android.onImageInsertRequest();
            }
        }
        
        function insertImageBase64(base64Data) {
            var img = document.createElement('img');
            img.src = base64Data;
            img.style.maxWidth = '100%';
            img.style.height = 'auto';
            var selection = window.getSelection();
            if (selection.rangeCount > 0) {
                var range = selection.getRangeAt(0);
                range.deleteContents();
                range.insertNode(img);
            } else {
                document.getElementById('editor').appendChild(img);
            }
            notifyContentChange();
        }
        
        function insertImageUrl(imageUrl) {
            var img = document.createElement('img');
            img.src = imageUrl;
            img.style.maxWidth = '100%';
            img.style.height = 'auto';
            var selection = window.getSelection();
            if (selection.rangeCount > 0) {
                var range = selection.getRangeAt(0);
                range.deleteContents();
                range.insertNode(img);
            } else {
                document.getElementById('editor').appendChild(img);
            }
            notifyContentChange();
        }
        
        function notifyContentChange() {
            var content = document.getElementById('editor').innerHTML;
            if (window.Android) {
                window.Android.onContentChange(content);
            }
        }
        
        // 监听内容变化
        var editor = document.getElementById('editor');
        editor.addEventListener('input', notifyContentChange);
        editor.addEventListener('keyup', notifyContentChange);
        editor.addEventListener('paste', function(e) {
            e.preventDefault();
            var text = (e.clipboardData || window.clipboardData).getData('text');
            document.execCommand('insertText', false, text);
            notifyContentChange();
        });
        
        // 定期检查内容变化（用于处理某些格式变化）
        setInterval(notifyContentChange, 500);
        
        // 初始化
        document.getElementById('editor').addEventListener('focus', function() {
            this.style.borderColor = '#2196F3';
        });
        
        document.getElementById('editor').addEventListener('blur', function() {
            this.style.borderColor = '#ddd';
        });
    </script>
</body>
</html>
""".trimIndent()
