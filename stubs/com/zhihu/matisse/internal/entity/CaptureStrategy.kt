// Stand-in for Matisse's CaptureStrategy (com.zhihu.android:matisse): where the picker stand-in's
// camera capture puts its file (a FileProvider authority and a folder below the app's pictures).
package com.zhihu.matisse.internal.entity

class CaptureStrategy(val isPublic: Boolean, val authority: String, val directory: String)
