/*
 * Holds process-wide mutable settings in a singleton: the current key count, per-count colour
 * patterns and three colour values.
 */
package id.soltarex.solfeo

import android.graphics.Color

object AppState {
    var keyCount = 4
    /**
     * Row index is the key count minus one, and each row has as many entries as keys.
     */
    var colors: ArrayList<ArrayList<Int>> = arrayListOf(
        arrayListOf(2),//1
        arrayListOf(0,0),//2
        arrayListOf(0,2,0),//3
        arrayListOf(0,1,1,0),//4
        arrayListOf(0,1,2,1,0),//5
        arrayListOf(0,1,0,0,1,0),//6
        arrayListOf(0,1,0,2,0,1,0),//7
        arrayListOf(0,1,1,0,0,1,1,0),//8
        arrayListOf(0,1,1,0,2,0,1,1,0)//9
    )

    var whiteColor = Color.BLUE
    var magentaColor = Color.MAGENTA
    var yellowColor = Color.YELLOW
}
