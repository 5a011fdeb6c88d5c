package app.imageselect.work

import androidx.fragment.app.W_2
import java.util.concurrent.CopyOnWriteArrayList
import host.AnalyticsClient

class CallbackHolder {
    var kind: Int = 0
    var owner: Any? = null
    var isGlobal: Boolean = false
    val listeners: CopyOnWriteArrayList<Any> = CopyOnWriteArrayList()
    var reference: kotlin.jvm.internal.h_2? = null

    /**
     * This sets only isGlobal. kind stays 0 and owner stays null.
     */
    constructor(global: Boolean) {
        this.isGlobal = global
    }

    /**
     * An analytics owner is always global and keeps the given kind.
     */
    constructor(owner: AnalyticsClient, kind: Int) : this(true) {
        this.kind = kind
        this.owner = owner
    }

    /**
     * A W_2 owner is never global, and its kind is fixed at 2.
     */
    constructor(manager: W_2) : this(false) {
        this.kind = 2
        this.owner = manager
    }
}
