/*
 * Builds a bottom-sheet menu entirely in code: onCreateView assembles a scrollable vertical list
 * of section captions and tappable rows, each row tied to a resource id, styled with a monospace
 * font and a dark palette. Tapping a row runs emit, which closes the sheet and then hands the
 * row's id to onItemSelected, set by the host. onViewCreated recolors the Material sheet container
 * so it matches the list. If the callback is still null when a row is tapped, the sheet just
 * closes.
 */
package com.belvetec.ang.ui

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.belvetec.ang.R

class MoreMenuFragment : BottomSheetDialogFragment() {

    /**
     * Lazy so requireContext runs only on first use, inside onCreateView once the fragment is
     * attached; reading it earlier would throw.
     */
    private val font by lazy {
        ResourcesCompat.getFont(requireContext(), R.font.share_tech_mono_regular)
    }

    /**
     * Held only on this instance, so after the fragment is recreated it is null until the host
     * assigns it again.
     */
    var onItemSelected: ((Int) -> Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val ctx = requireContext()
        // Density converts dp to pixels, e.g. at density 2.0 the 24dp side padding becomes 48 px.
        val dp = ctx.resources.displayMetrics.density
        val padH = (24f * dp).toInt()
        val padV = (8f * dp).toInt()
        // Same value as sheetColor in onViewCreated; both must change together or the sheet frame
        // and list differ.
        val themeBackground = 0xFF0A0900.toInt()
        val themeHeader = 0xFF5A4E36.toInt()    // приглушённый цвет для заголовков
        val themeItem = 0xFFD4C4A0.toInt()      // основной цвет пунктов
        val themeDivider = 0xFF1E1A00.toInt()   // тёмный разделитель
        val scroll = ScrollView(ctx).apply {
            setBackgroundColor(themeBackground)
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, padV, 0, (24f * dp).toInt())
        }

        // Adds a muted caption followed by a 1dp full-width divider line with a 4dp gap below it.
        fun header(text: String) {
            layout.addView(TextView(ctx).apply {
                this.text = text
                typeface = font
                textSize = 10f
                setTextColor(themeHeader)
                setPadding(padH, padV, padH, padV)
            })
            layout.addView(View(ctx).apply {
                setBackgroundColor(themeDivider)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, (1f * dp).toInt()
                ).apply { bottomMargin = (4f * dp).toInt() }
            })
        }

        // The indent flag adds two leading spaces, so manual-import protocols read as nested under
        // the items above them.
        fun item(text: String, id: Int, indent: Boolean = false) {
            layout.addView(TextView(ctx).apply {
                this.text = if (indent) "  > $text" else "> $text"
                typeface = font
                textSize = 13f
                setTextColor(themeItem)
                setPadding(padH, 0, padH, 0)
                // Gives every row a tap target at least 48dp tall however short the text is.
                minimumHeight = (48f * dp).toInt()
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                isFocusable = true
                // Resolves the theme's selectableItemBackground to a resource id for touch
                // feedback; if it is unresolved the id is 0 and the row gets no background. The
                // typed array is recycled at once after reading.
                val ta = ctx.obtainStyledAttributes(
                    intArrayOf(android.R.attr.selectableItemBackground)
                )
                setBackgroundResource(ta.getResourceId(0, 0))
                ta.recycle()
                // Each listener captures its own id, so a tap reports exactly the id passed to
                // item.
                setOnClickListener { emit(id) }
            })
        }

        header("// добавить профиль")
        item("QR-код", R.id.import_qrcode)
        item("буфер обмена", R.id.import_clipboard)
        item("файл", R.id.import_local)
        item("VLESS", R.id.import_manually_vless, indent = true)
        item("VMess", R.id.import_manually_vmess, indent = true)
        item("Shadowsocks", R.id.import_manually_ss, indent = true)
        item("SOCKS", R.id.import_manually_socks, indent = true)
        item("HTTP", R.id.import_manually_http, indent = true)
        item("Trojan", R.id.import_manually_trojan, indent = true)
        item("WireGuard", R.id.import_manually_wireguard, indent = true)
        item("Hysteria2", R.id.import_manually_hysteria2, indent = true)
        item("группа подписок", R.id.import_manually_policy_group, indent = true)
        item("цепочка прокси", R.id.import_manually_proxy_chain, indent = true)

        header("// управление")
        item("обновить подписки", R.id.sub_update)
        item("экспорт в буфер обмена", R.id.export_all)
        item("перезапуск службы", R.id.service_restart)
        item("удалить нерабочие", R.id.del_invalid_config)
        item("удалить дубликаты", R.id.del_duplicate_config)
        item("удалить все профили", R.id.del_all_config)

        header("// тестирование")
        item("проверить связность", R.id.ping_all)
        item("проверить задержку", R.id.real_ping_all)
        item("сортировать по задержке", R.id.sort_by_test_results)
        item("найти выбранный профиль", R.id.locate_selected_config)

        header("// приложение")
        item("выбор приложений", R.id.per_app_proxy_settings)
        item("проверить обновления", R.id.check_for_update)

        // A ScrollView takes one direct child, so every row lives inside layout.
        scroll.addView(layout)
        return scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog's container frame has its own background; the safe cast and null checks skip
        // the recolor when the dialog is not a BottomSheetDialog or the frame is absent.
        val sheetColor = 0xFF0A0900.toInt()
        (dialog as? BottomSheetDialog)
            ?.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            ?.setBackgroundColor(sheetColor)
    }

    private fun emit(id: Int) {
        // Dismissing with state loss allowed avoids an exception if state was already saved; it
        // runs before the callback.
        dismissAllowingStateLoss()
        onItemSelected?.invoke(id)
    }

    companion object {
        const val TAG = "MoreMenu"
    }
}
