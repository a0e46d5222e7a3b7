package com.belvetec.ang.util

import android.content.Context
import android.content.Intent

/** Messages to the UI: a broadcast that only this app receives. */
object MessageUtil {
    const val ACTION_MSG_UI = "com.belvetec.ang.action.MSG_UI"
    const val EXTRA_KEY = "key"
    const val EXTRA_CONTENT = "content"

    fun sendMsg2UI(context: Context, what: Int, content: String) {
        val intent = Intent(ACTION_MSG_UI)
            .setPackage(context.packageName)
            .putExtra(EXTRA_KEY, what)
            .putExtra(EXTRA_CONTENT, content)
        context.sendBroadcast(intent)
    }
}
