package com.ixlevo

// Search query and list scroll position retained across tab swaps.
internal object SearchScroll { var query = ""; var first = 0; var offset = 0 }
