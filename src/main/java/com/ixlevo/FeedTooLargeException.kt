package com.ixlevo

import java.io.IOException

// Thrown when a feed response exceeds the size cap.
internal class FeedTooLargeException : IOException("Response exceeds the feed size cap")
