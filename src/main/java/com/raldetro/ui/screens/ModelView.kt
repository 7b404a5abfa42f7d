/*
 * A TextView that renders no 3D content; loadModel records the last URL and shows it as centered
 * white text.
 */
package com.raldetro.ui.screens

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.TextView

/**
 * 3D 模型视图的替身（stand-in）：不渲染模型，只显示已加载的模型文件地址。
 */
class ModelView(context: Context) : TextView(context) {
    /** 最近一次加载的模型地址 */
    var modelUrl: String? = null
        private set

    init {
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
    }

    fun loadModel(url: String?) {
        modelUrl = url
        text = "3D模型: $url"
    }
}
