/*
 * Renders an ad of a given Ad subtype with a callback of a matching AdRenderCallback subtype.
 */
package com.ralterix.android.statistics.core

interface AdRenderer<AD : Ad, RenderCallback : AdRenderCallback> {
    fun render(ad: AD, renderCallback: RenderCallback)
}
