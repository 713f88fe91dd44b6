package com.ixlevo

/** The specks and hairlines that make up one grain tile. */
internal data class PaperGrainOps(val specks: List<Speck>, val hairlines: List<Hairline>)
