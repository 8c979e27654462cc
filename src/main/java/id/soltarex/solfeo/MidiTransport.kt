/*
 * Defines a MIDI transport started with an optional listener that receives incoming notes.
 */
package id.soltarex.solfeo

import android.content.Context

interface MidiTransport {
    fun start(ctx: Context, listener: Listener?)
    fun stop()
    fun send(data: ByteArray?)
    interface Listener { fun onNote(channel1based: Int, note: Int, velocity: Int) }
}
