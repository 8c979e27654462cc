/*
 * Rounds a Float toward negative infinity to an Int, so -1.5 gives -2.
 */
package id.soltarex.solfeo

import kotlin.math.floor

fun Float.floorToInt(): Int = floor(this.toDouble()).toInt()
