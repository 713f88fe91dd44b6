package com.ixlevo.fultongrid.android

// Default per-item lookup that yields null for every item.
object NullKeyLambda : (Any?) -> Any? {
    /**
     * It holds no state, so one shared object can serve every caller.
     */
    override fun invoke(item: Any?): Any? = null
}
