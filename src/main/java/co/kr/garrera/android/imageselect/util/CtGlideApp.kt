package co.kr.garrera.android.imageselect.util

import com.bumptech.glide.module.AppGlideModule

/**
 * Adds no behavior of its own; everything comes from AppGlideModule.
 */
class CtGlideApp : AppGlideModule()
