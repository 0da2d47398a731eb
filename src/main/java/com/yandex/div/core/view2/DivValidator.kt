/*
 * Checks Div layouts before they are shown. It returns false only for a grid whose children cannot
 * be packed into its columns, and every other Div kind falls to defaultVisit, which returns true.
 */
package com.yandex.div.core.view2

import com.yandex.div.core.dagger.DivScope
import com.yandex.div.internal.Assert
import com.yandex.div.internal.core.DivVisitor
import com.yandex.div.json.expressions.ExpressionResolver
import com.yandex.div2.Div
import com.yandex.div2.DivSize
import javax.inject.Inject
import kotlin.math.max

@DivScope
internal open class DivValidator @Inject constructor() :
    DivVisitor<Boolean>() {

    override fun defaultVisit(data: Div, resolver: ExpressionResolver) = true

    open fun validate(
        div: Div,
        resolver: ExpressionResolver
    ): Boolean = visit(div, resolver)

    /**
     * offsets[i] counts the rows that column i stays occupied. Each child starts at the first
     * column with the smallest count, and all counts drop by that minimum. For 2 columns with
     * spans (1 col, 2 rows), (1,1), (1,1), the offsets go [2,0], [2,1], then [1,1], so the check
     * returns true.
     */
    override fun visit(data: Div.Grid, resolver: ExpressionResolver): Boolean {
        val column = data.value.columnCount.evaluate(resolver).toIntSafely()
        val offsets = IntArray(column)
        var fullWidthChildren = 0
        var fullHeightChildren = 0
        for (child in data.value.items) {
            val minValue = offsets.minOrNull() ?: 0
            val startIndex = offsets.indexOf(minValue)
            offsets.forEachIndexed { i, offset -> offsets[i] = max(0, offset - minValue) }

            val width = child.value().columnSpan?.evaluate(resolver)?.toIntSafely() ?: 1
            val height = child.value().rowSpan?.evaluate(resolver)?.toIntSafely() ?: 1

            // The child would run past the last column.
            if (startIndex + width > column) return false
            for (i in startIndex until (startIndex + width)) {
                // The child would overlap a cell still held by an earlier child's row span.
                if (offsets[i] > 0) return false
                offsets[i] += height
            }

            if (child.value().width is DivSize.MatchParent) fullWidthChildren++
            if (child.value().height is DivSize.MatchParent) fullHeightChildren++
        }

        // No child gives the grid a size in this direction. An empty wrap-content grid also fails,
        // since 0 equals 0.
        if (data.value.width is DivSize.WrapContent && fullWidthChildren == data.value.items.size) return false
        if (data.value.height is DivSize.WrapContent && fullHeightChildren == data.value.items.size) return false

        // Every column must end on the same row.
        return offsets.all { it == offsets.first() }
    }
}

// Converts to Int, clamping to the Int range (and reporting an assertion) when the value does not fit.
private fun Long.toIntSafely(): Int {
    // The value fits in an Int only when the top 33 bits are all 0 or all 1. For example, 2^31
    // gives high 1 and clamps to Int.MAX_VALUE.
    val high = this shr 31
    return if (high == 0L || high == -1L) {
        toInt()
    } else {
        if (Assert.isEnabled()) {
            Assert.fail("Unable convert '$this' to Int")
        }
        if (this > 0L) Int.MAX_VALUE else Int.MIN_VALUE
    }
}
