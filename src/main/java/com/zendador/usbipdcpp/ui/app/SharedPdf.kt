package com.zendador.usbipdcpp.ui.app

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

// The last PDF shared into the app; each arrival bumps the counter the web shell watches.
object SharedPdf {
    val arrivals = MutableStateFlow(0)
    @Volatile private var last: Pair<String, ByteArray>? = null

    fun receive(ctx: Context, uri: Uri) {
        val cr = ctx.contentResolver
        val name = cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment ?: "shared.pdf"
        val bytes = cr.openInputStream(uri)?.use { it.readBytes() } ?: return
        last = name to bytes
        arrivals.value++
    }

    fun json(): String {
        val (name, bytes) = last ?: return ""
        return JSONObject().put("name", name).put("data", Base64.encodeToString(bytes, Base64.NO_WRAP)).toString()
    }
}
