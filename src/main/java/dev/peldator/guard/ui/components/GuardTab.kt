/*
 * Defines three tabs in declaration order, each holding a fixed Chinese display label.
 */
package dev.peldator.guard.ui.components

enum class GuardTab(val label: String) { Guard("守护"), Records("记录"), Settings("设置") }
