/*
 * Refilters the preset adapter with the new text on every change. It then empties the activity's
 * selected positions and passes that emptied set back to the adapter, so no earlier selection
 * survives a new filter.
 */
package id.soltarex.diamondra_controller

import android.text.Editable
import android.text.TextWatcher

/** Watcher de filtre de preset. */
class PresetFilterWatcher(
    private val adapter: MainActivity.PresetAdapter,
    private val activity: MainActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        // A null text is filtered as an empty string.
        adapter.filter(s?.toString().orEmpty())
        activity.selectedPositions.clear()
        adapter.setSelectedPositions(activity.selectedPositions)
    }

    override fun afterTextChanged(s: Editable?) = Unit
}
