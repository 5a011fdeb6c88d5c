package co.kr.garrera.android

/** The "share" request: the link, its text and the chooser title. */
class ShareInfo(val url: String?, val subject: String?, val shareTitle: String?)
