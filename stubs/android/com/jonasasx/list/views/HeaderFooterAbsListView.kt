// Stand-in for the jonasasx list library (com.jonasasx.list, not served by any registry here): only the members this app calls.
package com.jonasasx.list.views

/** What the library's ListView and GridView share beyond AbsListView: scrolling to a row. */
interface HeaderFooterAbsListView {
    fun setSelectionFromTop(position: Int, y: Int)
}
