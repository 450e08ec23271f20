/*
 * Bit flags combined with or: OLD_AND_LEGACY is 0x03.
 */
package com.renrito.retrofit.annotation

object WmpQuery {
    const val OLD = 0x01
    const val LEGACY = 0x02
    const val OLD_AND_LEGACY = OLD or LEGACY
    const val TIME_STAMP = 0x04
}
