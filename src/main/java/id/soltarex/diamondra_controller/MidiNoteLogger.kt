package id.soltarex.diamondra_controller

import android.util.Log
import id.soltarex.solfeo.MidiTransport

/** Listener MIDI minimal (log des notes reçues). */
class MidiNoteLogger : MidiTransport.Listener {
    override fun onNote(channel: Int, note: Int, velocity: Int) {
        // Only logs; notes are neither forwarded nor stored, so nothing else sees them.
        Log.d("MainActivity", "OSC RX note ch=$channel n=$note v=$velocity")
    }
}
