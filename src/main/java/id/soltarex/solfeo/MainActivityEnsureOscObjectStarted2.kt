package id.soltarex.solfeo

import android.util.Log

class MainActivityEnsureOscObjectStarted2 internal constructor() : MidiTransport.Listener {
    override fun onNote(channel: Int, note: Int, velocity: Int) {
        Log.d("MainActivity", "OSC RX note ch=$channel n=$note v=$velocity")
    }
}
