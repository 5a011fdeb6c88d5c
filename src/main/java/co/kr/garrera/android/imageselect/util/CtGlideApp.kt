package co.kr.garrera.android.imageselect.util

import module.BaseAppModule

/**
 * Adds no behavior of its own; everything comes from BaseAppModule constructed with 0.
 */
class CtGlideApp : BaseAppModule(0)
