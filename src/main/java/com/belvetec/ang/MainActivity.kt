/*
 * Shows the login screen or the main screen, depending on AuthManager. A successful login switches
 * to the main screen without restarting the activity. The connect button calls toggleConnection,
 * which runs BridgeBuilderManager on the main-thread scope. On success the same coroutine stays in
 * measureBridgeDelays, feeding pings to the sparkline until the button leaves CONNECTED. A UI
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, redraws the telemetry
 * tab when carriers are updated.
 */
package com.belvetec.ang

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.belvetec.ang.databinding.ActivityLoginBinding
import com.belvetec.ang.databinding.FragmentMenuOverlayBinding
import com.belvetec.ang.databinding.FragmentTelemetryBinding
import com.belvetec.ang.handler.AuthManager
import com.belvetec.ang.handler.BridgeBuilderManager
import com.belvetec.ang.handler.CarrierHelper
import com.belvetec.ang.handler.CarrierTelemetryManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.ui.MoreMenuFragment
import com.belvetec.ang.ui.widget.AsciiBoxDrawable
import com.belvetec.ang.ui.widget.GlitchOverlayView
import com.belvetec.ang.ui.widget.PingSparklineView
import com.belvetec.ang.ui.widget.TerminalConnectButton
import com.belvetec.ang.ui.widget.TerminalStatusBar
import com.belvetec.ang.ui.widget.TerminalTabBar
import com.belvetec.ang.util.MessageUtil
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The launcher: the login screen until signed in, then the main screen built in code — status bar,
 * a tab bar over the bridge log and the carrier telemetry, the ping sparkline and the connect button.
 */
class MainActivity : AppCompatActivity() {
    companion object {
        /**
         * The code the receiver looks for in the broadcast's MessageUtil.EXTRA_KEY extra; a
         * missing extra reads as 0 and is ignored.
         */
        const val MSG_CARRIERS_UPDATED = 72
        /**
         * The pause after each delay measurement, so a connected session adds roughly one point
         * every five seconds plus the time the measurement takes.
         */
        private const val PING_INTERVAL_MS = 5000L
    }

    /**
     * Runs on the main thread. onDestroy cancels it, which ends a pending login, a bridge build or
     * the delay loop.
     */
    private val scope = MainScope()
    private val font by lazy { ResourcesCompat.getFont(this, R.font.share_tech_mono_regular) }

    /**
     * These views are set only in showMain; reading one while the login screen is up throws
     * UninitializedPropertyAccessException.
     */
    lateinit var statusBar: TerminalStatusBar
        private set
    lateinit var connectButton: TerminalConnectButton
        private set
    lateinit var logView: TextView
        private set
    lateinit var telemetry: FragmentTelemetryBinding
        private set
    private lateinit var logScroll: ScrollView
    private lateinit var sparkline: PingSparklineView
    private lateinit var glitch: GlitchOverlayView
    /**
     * The connect coroutine; after success it keeps running as the delay loop, so cancelling it
     * also ends the pings.
     */
    private var connectJob: Job? = null
    /**
     * Delay samples in ms, in the order they were measured; setDisconnected clears the list and
     * passes it to the sparkline again.
     */
    private val pings = mutableListOf<Int>()

    private val uiReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The receiver is registered before either screen is built, so a broadcast can arrive
            // on the login screen, where telemetry is still unset.
            if (intent.getIntExtra(MessageUtil.EXTRA_KEY, 0) == MSG_CARRIERS_UPDATED && ::telemetry.isInitialized) {
                renderTelemetry(updated = true)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter(MessageUtil.ACTION_MSG_UI)
        // From API 33 a receiver registered at runtime must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits it to broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(uiReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(uiReceiver, filter)
        }
        if (AuthManager.isLoggedIn()) showMain() else showLogin()
    }

    override fun onDestroy() {
        // Unregistering first stops renderTelemetry from running on a destroyed activity.
        // Cancelling the scope then stops the connect job and its loop.
        unregisterReceiver(uiReceiver)
        scope.cancel()
        super.onDestroy()
    }

    private fun showLogin() {
        val binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnLogin.setOnClickListener {
            val login = binding.etLogin.text.toString()
            val password = binding.etPassword.text.toString()
            binding.tvError.visibility = View.GONE
            binding.progress.visibility = View.VISIBLE
            // The button stays disabled while the request runs, so repeated taps cannot start
            // parallel logins.
            binding.btnLogin.isEnabled = false
            scope.launch {
                val result = withContext(Dispatchers.IO) {
                    // onSuccess passes login's own Result through, so result fails only when login
                    // fails or ensureSubscription throws.
                    AuthManager.login(login, password).onSuccess { AuthManager.ensureSubscription() }
                }
                binding.progress.visibility = View.GONE
                binding.btnLogin.isEnabled = true
                // A failure shows its message through loginErrorText; on success the login views
                // are replaced by showMain.
                result.onSuccess { showMain() }.onFailure {
                    binding.tvError.text = loginErrorText(it.message)
                    binding.tvError.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Two known server keys map to localised strings. Any other message is shown as it is, and
     * null gives empty text.
     */
    private fun loginErrorText(key: String?): String = when (key) {
        "invalid_credentials" -> getString(R.string.login_error_invalid_credentials)
        "pending_approval" -> getString(R.string.login_error_pending_approval)
        else -> key.orEmpty()
    }

    private fun showMain() {
        // Converts dp to pixels; at density 2.0 the 12 dp margin becomes 24 px.
        val dp = resources.displayMetrics.density
        statusBar = TerminalStatusBar(this).apply {
            onMoreClick = { showMoreMenu() }
            onMenuClick = { showMenuOverlay() }
        }

        logView = TextView(this).apply {
            typeface = font
            textSize = 11f
            setTextColor(0xFFD4C4A0.toInt())
            val pad = (12 * dp).toInt()
            setPadding(pad, pad, pad, pad)
        }
        logScroll = ScrollView(this).apply { addView(logView) }
        // The telemetry panel starts hidden behind the log. It redraws only when its tab is opened
        // or the carriers-updated broadcast arrives.
        telemetry = FragmentTelemetryBinding.inflate(layoutInflater).apply {
            root.visibility = View.GONE
            btnRefresh.setOnClickListener { CarrierTelemetryManager.fetchCarriers(this@MainActivity) }
        }
        glitch = GlitchOverlayView(this).apply { visibility = View.GONE }
        val panel = FrameLayout(this).apply {
            background = AsciiBoxDrawable(0xFF1E1A00.toInt())
            addView(logScroll)
            addView(telemetry.root)
            // Added last, so it draws over both panels; -1 is MATCH_PARENT and -2 is WRAP_CONTENT
            // in these layout params.
            addView(glitch, FrameLayout.LayoutParams(-1, -1))
        }

        val tabBar = TerminalTabBar(this)
        tabBar.setTabs(listOf("ЛОГ", "ТЕЛЕМЕТРИЯ"))
        // Index 0 shows the log and index 1 shows telemetry; any other index hides both. Opening
        // telemetry leaves the last update time as it was.
        tabBar.onTabClick = { index ->
            tabBar.setSelected(index)
            logScroll.visibility = if (index == 0) View.VISIBLE else View.GONE
            telemetry.root.visibility = if (index == 1) View.VISIBLE else View.GONE
            if (index == 1) renderTelemetry(updated = false)
        }

        sparkline = PingSparklineView(this)
        connectButton = TerminalConnectButton(this).apply { setOnClickListener { toggleConnection() } }

        val margin = (12 * dp).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF0A0900.toInt())
            addView(statusBar, LinearLayout.LayoutParams(-1, -2))
            addView(tabBar, LinearLayout.LayoutParams(-1, -2))
            // Height 0 with weight 1 lets the panel take all the height that the bars, the 48 dp
            // sparkline and the 56 dp button leave.
            addView(panel, LinearLayout.LayoutParams(-1, 0, 1f).apply { setMargins(margin, margin, margin, 0) })
            addView(sparkline, LinearLayout.LayoutParams(-1, (48 * dp).toInt()).apply { setMargins(margin, margin, margin, 0) })
            addView(connectButton, LinearLayout.LayoutParams(-1, (56 * dp).toInt()).apply { setMargins(margin, margin, margin, margin) })
        })
        appendLog("// ГОТОВ К ПОДКЛЮЧЕНИЮ")
    }

    private fun showMoreMenu() {
        MoreMenuFragment().apply {
            onItemSelected = { id -> logMenuChoice(id) }
        }.show(supportFragmentManager, MoreMenuFragment.TAG)
    }

    /**
     * The [≡] menu overlay in a bottom sheet, its labels centred in their rows as in the More menu;
     * a tap on an item closes it and logs the choice.
     */
    private fun showMenuOverlay() {
        val sheet = BottomSheetDialog(this)
        val menu = FragmentMenuOverlayBinding.inflate(layoutInflater)
        menu.root.setBackgroundColor(0xFF0A0900.toInt())
        val pad = (24 * resources.displayMetrics.density).toInt()
        menu.root.setPadding(pad, 0, pad, pad)
        // These eight items get centred labels and a click listener that closes the sheet before
        // logging.
        with(menu) { listOf(menuAbout, menuAssets, menuBackup, menuLogcat, menuPerApp, menuRouting, menuSettings, menuSubSetting) }
            .forEach { item ->
                item.gravity = Gravity.CENTER_VERTICAL
                item.setOnClickListener {
                    sheet.dismiss()
                    logMenuChoice(item.id)
                }
            }
        sheet.setContentView(menu.root)
        sheet.show()
    }

    /**
     * Logs the entry name of the view id as the layout declares it.
     */
    private fun logMenuChoice(id: Int) = appendLog("// МЕНЮ: ${resources.getResourceEntryName(id)}")

    private fun appendLog(line: String) {
        logView.append(line + "\n")
        // Posting the scroll lets it run after the appended text is laid out; an immediate scroll
        // would use the old content height.
        logScroll.post { logScroll.fullScroll(View.FOCUS_DOWN) }
    }

    /** A tap while disconnected builds the bridge; any other tap disconnects. */
    private fun toggleConnection() {
        // CONNECTING and CONNECTED both count as connected here, so a tap during a build cancels
        // it.
        if (connectButton.state != TerminalConnectButton.State.DISCONNECTED) {
            connectJob?.cancel()
            setDisconnected()
            appendLog("// ОТКЛЮЧЕНО")
            return
        }
        // The state is set before the launch, so a second tap during the build takes the
        // disconnect branch instead of starting another build.
        connectButton.state = TerminalConnectButton.State.CONNECTING
        statusBar.setConnecting()
        connectJob = scope.launch {
            // runOnUiThread keeps appendLog on the main thread, whichever thread calls the log
            // callback.
            val result = BridgeBuilderManager.buildAndActivateBridge(this@MainActivity) { _, line ->
                runOnUiThread { appendLog(line) }
            }
            when (result) {
                is BridgeBuilderManager.BridgeResult.Success -> {
                    connectButton.state = TerminalConnectButton.State.CONNECTED
                    statusBar.setConnected()
                    glitch.startGlitch()
                    CarrierTelemetryManager.reportSuccess(this@MainActivity, result.entryNode.remarks)
                    // This suspends inside connectJob until the loop ends, so the job stays active
                    // for the whole connected session.
                    measureBridgeDelays()
                }
                is BridgeBuilderManager.BridgeResult.Error -> {
                    appendLog("// ОШИБКА: ${result.message}")
                    setDisconnected()
                }
            }
        }
    }

    /**
     * Resets the button, the status bar and the sparkline; an empty list clears the graph.
     */
    private fun setDisconnected() {
        connectButton.state = TerminalConnectButton.State.DISCONNECTED
        statusBar.setDisconnected()
        pings.clear()
        sparkline.setPings(pings)
    }

    /** Feeds the sparkline with the active bridge's delay while connected. */
    private suspend fun measureBridgeDelays() {
        // With no selected server the loop never starts and no pings are drawn.
        val guid = MmkvManager.getSelectServer() ?: return
        val testUrl = SettingsManager.getDelayTestUrl()
        // setDisconnected ends the loop at the next check; cancelling the job ends it during the
        // delay at once.
        while (connectButton.state == TerminalConnectButton.State.CONNECTED) {
            // The profile is read again each round, so deleting it stops the loop.
            val profile = MmkvManager.decodeServerConfig(guid) ?: return
            val delayMs = BridgeBuilderManager.measureNodeDelay(this, guid, profile, testUrl)
            // Results of 0 or less are not added, so a failed round leaves no point in the graph.
            if (delayMs > 0) {
                pings.add(delayMs.toInt())
                sparkline.setPings(pings)
            }
            delay(PING_INTERVAL_MS)
        }
    }

    /**
     * Rebuilds the node list from scratch on each call, covering the servers of every subscription
     * in display order that pass isWhitelistServer. With no carrier, the status shows the fixed
     * no-network text.
     */
    private fun renderTelemetry(updated: Boolean) {
        val carrier = CarrierHelper.getCurrentCarrier(this)
        telemetry.tvStatus.text = "ОПЕРАТОР: ${carrier ?: "нет сотовой сети"}"
        if (updated) {
            // HH:mm:ss in the device time zone, for example 14:05:09; only the broadcast path
            // updates it.
            telemetry.tvUpdated.text = "ОБНОВЛЕНО: " + SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())
        }
        telemetry.nodesContainer.removeAllViews()
        MmkvManager.decodeAllServerList()
            .mapNotNull { MmkvManager.decodeServerConfig(it) }
            .filter { CarrierTelemetryManager.isWhitelistServer(it) }
            .forEach { profile ->
                val carriers = CarrierTelemetryManager.getCarriersForServer(profile.remarks)
                telemetry.nodesContainer.addView(TextView(this).apply {
                    typeface = font
                    // A node "n1" with carriers A and B reads "n1  [A, B]"; with none it reads "n1
                    // [—]".
                    text = "${profile.remarks}  [${carriers.joinToString(", ").ifEmpty { "—" }}]"
                })
            }
    }
}
