package com.mt.app.spaces.interfaces

/**
 * A child of BlocksLayout that is laid out in rows by its aspect ratio.
 */
interface BlockView {
    /**
     * Width divided by height of the shown object.
     */
    fun getRatio(): Double

    /**
     * The object's own width in site units, or 0 when unknown.
     */
    fun getObjectWidth(): Double

    /**
     * The object's own height in site units, or 0 when unknown.
     */
    fun getObjectHeight(): Double

    /**
     * True while the view's ratio has changed since the last layout, so the rows must be
     * measured again.
     */
    fun changed(): Boolean
}
