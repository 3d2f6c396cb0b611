/*
 * Maps decimal digits and page positions onto a level scale from 1 to MAX_LEVEL. Digits pass
 * straight through as page indexes, and levelForDigit shifts each one up by one.
 */
package cn.dalrenia.realtime.core.device

object AnalogScale {
    const val MAX_LEVEL: Int = 15
    const val MAX_DIGIT: Int = 9
    const val BOOK_PAGES: Int = 15
    const val NO_BOOK: Int = -1

    fun pageForDigit(digit: Int): Int {
        require(isDigit(digit)) { "digit must be between 0 and $MAX_DIGIT" }
        return digit
    }

    fun levelForDigit(digit: Int): Int = pageForDigit(digit) + 1

    fun level(page: Int, pageCount: Int): Int {
        require(pageCount >= 0) { "pageCount must not be negative" }
        require(page in 0 until pageCount.coerceAtLeast(1)) {
            "page must be between 0 and ${pageCount.coerceAtLeast(1) - 1}"
        }
        return if (pageCount <= 1) {
            MAX_LEVEL
        } else {
            // For 5 pages, page 2 gives 1 + (0.5 * 14).toInt() = 8; page 0 gives 1 and the last
            // page gives 15.
            1 + ((page.toDouble() / (pageCount - 1)) * (MAX_LEVEL - 1)).toInt()
        }
    }

    fun isDigit(value: Int): Boolean = value in 0..MAX_DIGIT
}
