/*
 * Holds a title, subtitle, URL and optional callback function name.
 */
package co.kr.garrera.android

class TitledLink (val title: String, val subTitle: String, val url: String, val callback_function: String?)
