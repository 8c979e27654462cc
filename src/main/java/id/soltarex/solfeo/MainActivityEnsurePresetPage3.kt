package id.soltarex.solfeo

import android.text.Editable
import android.text.TextWatcher
import id.soltarex.diamondra_controller.MainActivity

class MainActivityEnsurePresetPage3 internal constructor(
    private val adapter: MainActivity.PresetAdapter,
    private val activity: MainActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        adapter.filter(s?.toString() ?: "")
        activity.selectedPositions.clear()
        adapter.setSelectedPositions(activity.selectedPositions)
    }
    override fun afterTextChanged(s: Editable?) {}
}
