/*
 * Turns a Boolean into the text "1" for true or "0" for false.
 */
package id.soltarex.diamondra_controller

/** Booléen -> ("1"/"0") comme CharSequence. */
object BooleanFlagToText : (Boolean) -> CharSequence {
    override fun invoke(value: Boolean): CharSequence = if (value) "1" else "0"
}
