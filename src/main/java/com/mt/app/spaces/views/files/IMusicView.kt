package com.mt.app.spaces.views.files

/**
 * A view that shows a playing track: the player pushes its state, position, length and buffered
 * part to it. Positions and lengths are in the player's units.
 */
interface IMusicView {
    fun setPosition(position: Int): IMusicView

    fun setTotal(total: Int): IMusicView

    fun setState(state: Int)

    fun setBuffered(position: Int)
}
