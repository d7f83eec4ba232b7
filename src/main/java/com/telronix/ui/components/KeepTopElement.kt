/*
 * Wraps a TopLink as a modifier element: create builds a KeepTopNode for it, and update relinks an
 * existing node to the new link.
 */
package com.telronix.ui.components

import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.platform.InspectorInfo

internal class KeepTopElement(private val link: TopLink) : ModifierNodeElement<KeepTopNode>() {
    override fun create(): KeepTopNode = KeepTopNode(link)
    override fun update(node: KeepTopNode) = node.relink(link)
    override fun InspectorInfo.inspectableProperties() { name = "keepTopInSight"; properties["state"] = link.state }
    /**
     * Comparing only the link lets Compose skip update when an equal link is passed again.
     */
    override fun equals(other: Any?) = other is KeepTopElement && other.link == link
    override fun hashCode() = link.hashCode()
}
