// Stand-in for Matisse's ImageEngine (com.zhihu.android:matisse): how the picker stand-in loads a
// thumbnail into a row.
package com.zhihu.matisse.engine

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView

interface ImageEngine {
    fun loadThumbnail(context: Context, resize: Int, placeholder: Drawable?, imageView: ImageView, uri: Uri)
}
