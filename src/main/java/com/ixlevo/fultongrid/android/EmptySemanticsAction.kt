package com.ixlevo.fultongrid.android

import androidx.compose.ui.semantics.SemanticsPropertyReceiver

// Semantics block that sets nothing, leaving the cleared row without semantics.
internal object EmptySemanticsAction : (SemanticsPropertyReceiver) -> Unit {
    /**
     * As an object, every use shares one instance and one lambda identity.
     */
    override fun invoke(unused: SemanticsPropertyReceiver) {}
}
