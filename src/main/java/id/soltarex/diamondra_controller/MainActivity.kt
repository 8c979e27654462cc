/*
 * Runs the controller screen. A MidiSliderView shows one of three value pages (upper, lower,
 * knobs) or a row of switches, and a separate preset list takes its place on the presets page.
 * Slider moves are stored in pageValues and sent two ways: as MIDI control changes over the OSC
 * transport, and as organ commands through DiamondraClient. Organ state messages come back through
 * the client's callbacks onto the main thread and into the same arrays. A scanned or typed
 * IP:PORT:SECRET code creates the client, and a successful connection starts the OSC transport.
 * Values are saved on pause and restored on create.
 */
package id.soltarex.diamondra_controller

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import id.soltarex.solfeo.MidiSliderView
import id.soltarex.solfeo.OSCTransport
import java.util.concurrent.Executors

/** The one screen: the slider view, its pages, the organ link, the QR scan and the activation check. */
class MainActivity : ComponentActivity() {

    companion object {
        /** 0 upper manual, 1 lower manual, 2 drawbars 0..2 and knobs 3..8 (read by MidiSliderView). */
        var currentPage = 0

        /**
         * Page numbers 3 and 4 follow the value pages 0..2; only pages 0..2 ever become
         * currentPage.
         */
        private const val PAGE_SWITCHES = 3
        private const val PAGE_PRESETS = 4
        /**
         * Titles are indexed by page number, so their order must match the page constants.
         */
        private val PAGE_TITLES = listOf("Upper", "Lower", "Knobs", "Switches", "Presets")
        /**
         * Menu ids PAGE_ITEM_ID..PAGE_ITEM_ID+4 are turned back into page numbers by subtraction
         * in onOptionsItemSelected.
         */
        private const val PAGE_ITEM_ID = Menu.FIRST + 100
        /**
         * Slots of the knobs page (page 2) that go to the organ as reverb mix and expression
         * instead of drawbars.
         */
        private const val REVERB_SLOT = 4
        private const val VOLUME_SLOT = 5
        /**
         * Control numbers 70..78 map to slots 0..8; for example, CC 74 is slot 4.
         */
        private const val FIRST_CC = 70
        private const val OSC_CLIENT_PORT = 9001
        private const val REQUEST_CAMERA = 1
        private const val STATE_PREFS = "controller_state"
    }

    private lateinit var slider: MidiSliderView
    /**
     * One row of nine slot values for each of pages 0..2. Both slider moves and organ states write
     * here, so a page can be redrawn when it is shown again.
     */
    private val pageValues = Array(3) { IntArray(9) }
    /**
     * Switch order: 0 and 1 are upper and lower vibrato, 2..5 are percussion on, volume, decay and
     * harmonic, and 6 and 7 are the leslie switches. sendSwitch and the organ state callbacks both
     * use this order.
     */
    private val switchStates = BooleanArray(8)

    private var client: DiamondraClient? = null
    private var transport: OSCTransport? = null
    /**
     * Parses both scanned and typed codes; every result comes back through onScanResult.
     */
    private val qrAnalyzer = QRCodeAnalyzer(::onScanResult)
    /**
     * Created only when the first scan binds the camera analyzer.
     */
    private val cameraExecutor by lazy { Executors.newSingleThreadExecutor() }
    private var cameraProvider: ProcessCameraProvider? = null
    private var scanDialog: AlertDialog? = null

    private var presetPage: View? = null
    private var presetAdapter: PresetAdapter? = null
    /**
     * The bank, upper and lower preset last reported by the organ. It stays null until a preset
     * state arrives, and until then markPresetRows does nothing.
     */
    private var presetState: Triple<Int, Int, Int>? = null
    /**
     * Positions in the currently filtered preset list, not preset numbers. The list is rebuilt on
     * each click or preset state and copied into the adapter.
     */
    val selectedPositions = mutableListOf<Int>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        slider = requireViewById(R.id.midiSliderView)
        // Saved values and switches are loaded before the slider callbacks are attached and before
        // showPage draws page 0 from pageValues.
        restoreState()
        slider.onControlChange = ::onSliderChange
        slider.onButtonChange = { index, on ->
            switchStates[index] = on
            sendSwitch(index, on)
        }
        showPage(0)

        // The stored activation is checked again on every start and the result is saved. A stored
        // code that does not verify therefore brings back the demo mode.
        val activated = loadAndValidateActivation(this)
        saveActivationStatus(this, activated)
        if (!activated) {
            actionBar?.apply {
                // The demo label replaces the title; tapping it reopens the activation dialog.
                customView = layoutInflater.inflate(R.layout.actionbar_demo, null)
                customView.requireViewById<View>(R.id.txtDemo).setOnClickListener { showActivationDialog() }
                setDisplayShowCustomEnabled(true)
            }
            showActivationDialog()
        }
    }

    override fun onPause() {
        super.onPause()
        saveState()
    }

    override fun onDestroy() {
        // Closes the organ link, the OSC transport and any camera binding before the activity is
        // destroyed.
        client?.disconnect()
        stopOsc()
        stopCamera()
        super.onDestroy()
    }

    // === Pages and controls ===

    private fun showPage(page: Int) {
        // Every call first shows the slider and hides the preset list, so only the presets branch
        // leaves the list visible.
        presetPage?.visibility = View.GONE
        slider.visibility = View.VISIBLE
        when (page) {
            // The switches page keeps the slider on screen in button mode and leaves currentPage
            // at the last value page. Organ states for that page still update the slider.
            PAGE_SWITCHES -> slider.isButtonMode = true
            PAGE_PRESETS -> {
                slider.visibility = View.GONE
                ensurePresetPage().visibility = View.VISIBLE
            }
            else -> {
                slider.isButtonMode = false
                // The view clamps by the current page, so the page is set before its values.
                currentPage = page
                pageValues[page].forEachIndexed(slider::setDrawbarValue)
            }
        }
    }

    /**
     * Called by the slider with a control number and value. The slot value is read back from the
     * view and stored. The raw value goes out as a control change on channel page: page 1 with CC
     * 72 gives status 0xB1 and slot 2. Knob slots 4 and 5 become reverb mix and expression scaled
     * to 0..1, where 127 gives 1.0. Drawbar slots (every slot on pages 0 and 1, slots 0..2 on page
     * 2) go to setDrawbar. The remaining knobs go only to the transport.
     */
    private fun onSliderChange(cc: Int, value: Int) {
        val page = currentPage
        val index = cc - FIRST_CC
        val slotValue = slider.getDrawbarValue(index)
        pageValues[page][index] = slotValue
        transport?.send(byteArrayOf((0xB0 or page).toByte(), cc.toByte(), value.toByte()))
        when {
            page == 2 && index == REVERB_SLOT -> client?.setReverbMix(slotValue / 127f)
            page == 2 && index == VOLUME_SLOT -> client?.setExpression(slotValue / 127f)
            page < 2 || index < 3 -> client?.setDrawbar(page, index, slotValue)
        }
    }

    /**
     * Sends 1 for on and 0 for off. Switches 6 and 7 both set the leslie speed: switch 6 chooses 1
     * or 0, and switch 7 chooses 2 or 1. This mirrors onLeslieState, where speed 2 sets both
     * switches and speed 1 sets only switch 6.
     */
    private fun sendSwitch(index: Int, on: Boolean) {
        val value = if (on) 1 else 0
        when (index) {
            0 -> client?.setVibrato("upper", value)
            1 -> client?.setVibrato("lower", value)
            in 2..5 -> client?.setPercussion(listOf("on", "volume", "decay", "harmonic")[index - 2], value)
            6 -> client?.setLeslieSpeed(if (on) 1 else 0)
            7 -> client?.setLeslieSpeed(if (on) 2 else 1)
        }
    }

    /** Stores a value of a page and shows it when that page is on screen. */
    private fun setPageValue(page: Int, index: Int, value: Int) {
        pageValues[page][index] = value
        if (currentPage == page) slider.setDrawbarValue(index, value)
    }

    private fun saveState() {
        getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE).edit().apply {
            // Each page is saved as nine comma-separated numbers under the keys page0..page2.
            pageValues.forEachIndexed { page, values -> putString("page$page", values.joinToString(",")) }
            // Stored as one character per switch; restoreState reads '1' as on and any other
            // character as off.
            putString("switches", switchStates.joinToString("", transform = BooleanFlagToText))
        }.apply()
    }

    private fun restoreState() {
        val prefs = getSharedPreferences(STATE_PREFS, Context.MODE_PRIVATE)
        // A missing key leaves the zeros. A stored entry must split into at most nine integers.
        pageValues.forEachIndexed { page, values ->
            prefs.getString("page$page", null)?.split(",")?.forEachIndexed { i, v -> values[i] = v.toInt() }
        }
        prefs.getString("switches", null)?.forEachIndexed { i, c -> switchStates[i] = c == '1' }
        // Pushes the restored switches to the view whether or not the switches page is shown.
        slider.setButtonStates(switchStates)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.mainbar_menu, menu)
        // Adds one menu entry per page title after the inflated entries.
        PAGE_TITLES.forEachIndexed { i, title -> menu.add(Menu.NONE, PAGE_ITEM_ID + i, Menu.NONE, title) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.m_transport -> showTransportMenu()
            R.id.scale_adjust -> showScaleDialog()
            in PAGE_ITEM_ID until PAGE_ITEM_ID + PAGE_TITLES.size -> showPage(item.itemId - PAGE_ITEM_ID)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun showScaleDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_scale_adjust, null)
        val valueText = view.requireViewById<TextView>(R.id.scaleValueText)
        val seekBar = view.requireViewById<SeekBar>(R.id.scaleSeekBar)
        seekBar.max = 40
        // Progress 0..40 maps to a scale of 0.6..1.0 in steps of 0.01. For example, a scale of
        // 0.85 gives progress 25, and progress 25 gives back 0.85.
        seekBar.progress = Math.round((slider.scaleFactor - 0.6f) * 100)
        valueText.text = "%.2f".format(slider.scaleFactor)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                slider.scaleFactor = 0.6f + progress / 100f
                valueText.text = "%.2f".format(slider.scaleFactor)
            }
            override fun onStartTrackingTouch(bar: SeekBar) = Unit
            override fun onStopTrackingTouch(bar: SeekBar) = Unit
        })
        AlertDialog.Builder(this).setView(view).show()
    }

    // === Activation ===

    private fun showActivationDialog() {
        // The dialog message is the activation code from generateActivationCode.
        val view = layoutInflater.inflate(R.layout.dialog_activation, null)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.app_name)
            .setMessage(generateActivationCode(this))
            .setView(view)
            .show()
        val input = view.requireViewById<EditText>(R.id.activationCodeInput)
        view.requireViewById<View>(R.id.btnActivate).setOnClickListener {
            val code = input.text.toString()
            // A valid code stores the code and the status, hides the demo label and closes the
            // dialog. Any other input shows an error and the dialog stays open.
            if (verifyRegistrationCode(this, code)) {
                saveActivationCode(this, code)
                saveActivationStatus(this, true)
                actionBar?.setDisplayShowCustomEnabled(false)
                dialog.dismiss()
            } else {
                input.error = "Invalid registration code"
            }
        }
    }

    // === Organ link ===

    private fun showTransportMenu() {
        // Item order matters: 0 scans, 1 opens the typed address, and any other choice
        // disconnects.
        val choices = arrayOf(getString(R.string.scan_qr_code), getString(R.string.manual_connect), getString(R.string.disconnect))
        AlertDialog.Builder(this).setItems(choices) { _, which ->
            when (which) {
                0 -> startQrScan()
                1 -> showManualConnect()
                else -> client?.disconnect()
            }
        }.show()
    }

    /**
     * A typed line goes through the same parser and onScanResult as a scanned code, so the same
     * format rules apply.
     */
    private fun showManualConnect() {
        val input = EditText(this).apply { hint = "IP:PORT:SECRET" }
        AlertDialog.Builder(this)
            .setTitle(R.string.manual_connect)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ -> onScanResult(qrAnalyzer.parseQRCode(input.text.toString())) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun onScanResult(result: QRScanResult) {
        when (result) {
            is QRScanResult.Success -> {
                // Dismissing the scan dialog fires its dismiss listener, which unbinds the camera.
                // An invalid code leaves the dialog open and scanning goes on.
                scanDialog?.dismiss()
                connectOrgan(result.host, result.port, result.secret)
            }
            is QRScanResult.InvalidFormat -> toast(getString(R.string.invalid_qr_code))
        }
    }

    private fun connectOrgan(host: String, port: Int, secret: String) {
        // Any earlier client is disconnected first, so at most one link is active.
        client?.disconnect()
        client = DiamondraClient(host, port, secret).apply {
            // Callbacks that touch views or the arrays are posted with ui or runOnUiThread, so
            // they run on the main thread whatever thread the client calls from.
            onConnected = ui {
                toast(getString(R.string.connection_success))
                // Once connected, the client asks the organ for its full state, and the callbacks
                // below fill the pages from the replies. The OSC transport then starts on the same
                // host and port.
                requestState()
                ensureOscObjectStarted(host, port)
            }
            onError = { message -> runOnUiThread { toast(getString(R.string.connection_failed, message)) } }
            onDisconnected = ui { stopOsc() }
            onDrawbarsState = { manual, values ->
                runOnUiThread {
                    // Manuals 0 and 1 fill all nine slots. Manual 2 fills only slots 0..2 of the
                    // knobs page and leaves knob slots 3..8 untouched.
                    if (manual in 0..2) for (i in 0 until if (manual == 2) 3 else 9) setPageValue(manual, i, values[i])
                }
            }
            onVibratoState = { upper, lower, _ -> setSwitches(0, upper, lower) }
            onPercussionState = { on, volume, decay, harmonic -> setSwitches(2, on, volume != 0, decay != 0, harmonic != 0) }
            // Speed 0 turns both leslie switches off, speed 1 turns on only switch 6, and speed 2
            // turns on switches 6 and 7.
            onLeslieState = { _, speed, _ -> setSwitches(6, speed > 0, speed == 2) }
            // Expression 0..1 is scaled to 0..127 and truncated; for example, 0.25 gives 31.
            onVolumesState = { _, expression, _ -> runOnUiThread { setPageValue(2, VOLUME_SLOT, (expression * 127).toInt()) } }
            onEffectsState = { _, reverbMix, _, _ -> runOnUiThread { setPageValue(2, REVERB_SLOT, (reverbMix * 127).toInt()) } }
            onPresetState = { bank, upper, lower ->
                runOnUiThread {
                    presetState = Triple(bank, upper, lower)
                    markPresetRows()
                }
            }
            connect()
        }
    }

    /**
     * Wraps an action in a callback that posts it to the main thread.
     */
    private fun ui(action: () -> Unit): () -> Unit = { runOnUiThread(action) }

    /**
     * Writes consecutive switches starting at first; for example, first 2 with four states sets
     * switches 2..5. It then redraws every switch, all on the main thread.
     */
    private fun setSwitches(first: Int, vararg states: Boolean) = runOnUiThread {
        states.forEachIndexed { i, on -> switchStates[first + i] = on }
        slider.setButtonStates(switchStates)
    }

    private fun ensureOscObjectStarted(host: String, port: Int) {
        // Only one transport is started. onDisconnected clears it through stopOsc, so the next
        // connection starts a new one.
        if (transport != null) return
        transport = OSCTransport().apply {
            start(this@MainActivity, MidiNoteLogger())
            connect(host, port, OSC_CLIENT_PORT)
        }
    }

    private fun stopOsc() {
        transport?.stop()
        transport = null
    }

    private fun toast(text: CharSequence) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    // === QR scan ===

    private fun startQrScan() {
        // Without camera permission the scan requests it and stops here.
        // onRequestPermissionsResult calls this method again once permission is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            return
        }
        // The dismiss listener unbinds the camera, so closing the dialog by hand or through a
        // successful scan ends the analysis.
        scanDialog = AlertDialog.Builder(this)
            .setTitle(R.string.qr_scan_title)
            .setMessage(R.string.qr_scan_instruction)
            .setOnDismissListener { stopCamera() }
            .show()
        val future = ProcessCameraProvider.getInstance(this)
        // The provider is bound on the main executor once it is ready. unbindAll first drops any
        // earlier binding, so only the back camera with the QR analyzer stays bound. Frames are
        // analyzed on cameraExecutor.
        future.addListener({
            val analysis = ImageAnalysis.Builder().build()
            analysis.setAnalyzer(cameraExecutor, qrAnalyzer)
            cameraProvider = future.get().apply {
                unbindAll()
                bindToLifecycle(this@MainActivity, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
            }
        }, mainExecutor)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA) return
        // An empty result array counts as refused.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) startQrScan()
        else toast(getString(R.string.camera_permission_required))
    }

    private fun stopCamera() {
        cameraProvider?.unbindAll()
        cameraProvider = null
    }

    // === Presets ===

    private fun ensurePresetPage(): View = presetPage ?: LinearLayout(this).apply {
        // The page is built once: a filter field and a list share one PresetAdapter. It is added
        // beside the slider in the slider's parent and kept in presetPage, so later calls return
        // the same view.
        orientation = LinearLayout.VERTICAL
        val adapter = PresetAdapter(this@MainActivity)
        presetAdapter = adapter
        addView(EditText(context).apply {
            hint = "Filter"
            addTextChangedListener(PresetFilterWatcher(adapter, this@MainActivity))
        })
        addView(ListView(context).apply {
            this.adapter = adapter
            // A click selects the row's bank, loads its preset on manual 0 and marks only that
            // row. For example, after filtering for Bank 2, position 4 is bank 2, preset 5.
            setOnItemClickListener { _, _, position, _ ->
                val (bank, preset) = adapter.getItem(position)
                client?.selectBank(bank)
                client?.loadPreset(0, preset)
                selectedPositions.clear()
                selectedPositions.add(position)
                adapter.setSelectedPositions(selectedPositions)
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        (slider.parent as ViewGroup).addView(this)
        presetPage = this
        // Marks rows from a preset state that arrived before the page existed.
        markPresetRows()
    }

    /** Marks the rows of the organ's upper and lower presets in the filtered list. */
    private fun markPresetRows() {
        // Returns early until both a preset state and the adapter exist.
        val (bank, upper, lower) = presetState ?: return
        val adapter = presetAdapter ?: return
        selectedPositions.clear()
        // Rows hidden by the filter give -1 and are dropped, and equal upper and lower presets
        // mark one row. For example, bank 1 with upper 3 and lower 5 in the unfiltered list gives
        // positions 2 and 4.
        listOf(upper, lower).map { adapter.positionOf(bank, it) }.filter { it >= 0 }.distinct().forEach(selectedPositions::add)
        adapter.setSelectedPositions(selectedPositions)
    }

    /** The organ's presets, banks 1..4 by presets 1..9, as (bank, preset) rows. */
    class PresetAdapter(private val context: Context) : BaseAdapter() {
        /**
         * 36 rows in bank order, so the unfiltered position of bank b, preset p is (b-1)*9+(p-1).
         */
        private val presets = (1..4).flatMap { bank -> (1..9).map { bank to it } }
        /**
         * The rows that pass the current filter. List positions, getItem and positionOf all refer
         * to this list.
         */
        private var shown = presets
        private var selected = emptySet<Int>()

        fun filter(query: String) {
            // Matches the query anywhere in the label, ignoring case, so BANK 2 keeps the nine
            // rows of bank 2.
            shown = presets.filter { label(it).contains(query, ignoreCase = true) }
            notifyDataSetChanged()
        }

        fun setSelectedPositions(positions: Collection<Int>) {
            // Copies the positions into a new set, so clearing the caller's list afterwards does
            // not change the marks.
            selected = positions.toSet()
            notifyDataSetChanged()
        }

        fun positionOf(bank: Int, preset: Int) = shown.indexOf(bank to preset)

        private fun label(preset: Pair<Int, Int>) = "Bank ${preset.first} - Preset ${preset.second}"

        override fun getCount() = shown.size
        override fun getItem(position: Int) = shown[position]
        override fun getItemId(position: Int) = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Reuses a recycled TextView when one is given, otherwise makes a padded one. Colors
            // are set on every call, so a reused row never keeps an old mark.
            val row = convertView as? TextView ?: TextView(context).apply { setPadding(32, 24, 32, 24) }
            val isSelected = position in selected
            row.text = label(shown[position])
            row.setTextColor(if (isSelected) Color.WHITE else Color.BLACK)
            row.setBackgroundColor(if (isSelected) Color.rgb(63, 81, 181) else Color.TRANSPARENT)
            return row
        }
    }
}
