package com.ixlevo

import androidx.core.content.FileProvider

/** FileProvider through which exported share cards are handed to other apps. */
class ShareCardProvider : FileProvider()
