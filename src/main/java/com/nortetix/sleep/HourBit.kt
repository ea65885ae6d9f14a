/*
 * Pairs a label and a temperature string with a code defaulting to 3.
 */
package com.nortetix.sleep

data class HourBit(val label: String, val temp: String, val code: Int = 3)
