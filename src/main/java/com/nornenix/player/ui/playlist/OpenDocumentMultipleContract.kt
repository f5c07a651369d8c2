/*
 * Activity-result contract for the system document picker with multi-select: createIntent builds
 * the request from the given MIME types, and parseResult turns the returned Intent into a Uri
 * list.
 */
package com.nornenix.player.ui.playlist

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/**
 * 以 ACTION_OPEN_DOCUMENT 多选打开文档; 取消或没有结果时返回空列表.
 */
internal class OpenDocumentMultipleContract :
    ActivityResultContract<Array<String>, List<Uri>>() {

    override fun createIntent(context: Context, input: Array<String>): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (input.size == 1) input[0] else "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, input)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

    override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
        if (resultCode != Activity.RESULT_OK || intent == null) return emptyList()
        // 多选优先取 ClipData; 至少选了一个但走单 data 路径的回退方案.
        val clip = intent.clipData
        if (clip != null) {
            val list = ArrayList<Uri>(clip.itemCount)
            // Uris are added in ClipData item order.
            for (i in 0 until clip.itemCount) list.add(clip.getItemAt(i).uri)
            return list
        }
        // With no ClipData and no data Uri, an empty list is returned rather than an error.
        val single = intent.data ?: return emptyList()
        return listOf(single)
    }
}
