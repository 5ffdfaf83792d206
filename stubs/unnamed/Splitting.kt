// Stand-ins for Guava-style Splitter and its splitting iterator. The separator is the delegate of the
// RouterApi that plays the splitting strategy.
package unnamed

/** A splitter's settings; RouterApi's strategy needs none of them. */
class TextSplitter

/**
 * The splitter is never read. Guava's splitting iterator applies the splitter's trimmer,
 * omitEmptyStrings and limit here.
 */
class SplitIterator(
    private val strategy: RouterApi,
    private val splitter: TextSplitter,
    private val text: CharSequence
) : Iterator<String> {
    private var offset = 0
    private var next: String? = null

    override fun hasNext(): Boolean {
        if (next == null && offset >= 0) {
            val separator = strategy.delegate.toString()
            val end = text.indexOf(separator, offset)
            next = text.substring(offset, if (end < 0) text.length else end)
            offset = if (end < 0) -1 else end + separator.length
        }
        return next != null
    }

    override fun next(): String {
        if (!hasNext()) {
            throw NoSuchElementException()
        }
        val piece = next!!
        next = null
        return piece
    }
}
