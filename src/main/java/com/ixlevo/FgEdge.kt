package com.ixlevo

// Logical box edges; Start/End follow the layout direction.
enum class FgEdge { Top, Bottom, Start, End }
