/*
 * Eleven named text roles; declaration order fixes each entry's ordinal.
 */
package com.ixlevo

enum class FgTextStyle {
    LargeTitle,
    Title,
    Title2,
    Title3,
    Headline,
    Body,
    Callout,
    Subheadline,
    Footnote,
    Caption,
    Caption2,
}
