/*
 * Declares the three BrandLayout values, which carry no data or behavior.
 */
package com.telronix.ui.components

enum class BrandLayout {
    Auto,

    Row,

    Stacked,
}
