/*
 * Records which touch pointer holds a button; pointerId is mutable.
 */
package id.soltarex.solfeo

data class ButtonState(var pointerId: Int)
