/*
 * No-argument callback that passes its stored series id to onSeries.
 */
package com.nortetix.sleep

class OpenSeriesAction(
    private val onSeries: (String) -> Unit,
    private val id: String
) : () -> Unit {
    override fun invoke() {
        onSeries(id)
    }
}
