package belvaza.mask

/**
 * Yields half of the given [lineSpacing].
 */
private class LineSpacingPerLine(private val lineSpacing: Float) : () -> Float {

    /**
     * For example, 8f yields 4f. The value is fixed at construction.
     */
    override fun invoke(): Float {
        return lineSpacing / 2
    }
}
