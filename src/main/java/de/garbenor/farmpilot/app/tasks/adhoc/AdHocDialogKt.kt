/*
 * Kotlin extensions: an EditText hook that receives the finished text as a String, and for-loop
 * support over JSONArray entries.
 */
@file:JvmName("AdHocDialogKt")

package de.garbenor.farmpilot.app.tasks.adhoc

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import org.json.JSONArray
import org.json.JSONObject

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            afterTextChanged.invoke(s.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

/**
 * Each element is cast to JSONObject, so a non-object entry throws ClassCastException during
 * iteration.
 */
operator fun JSONArray.iterator(): Iterator<JSONObject> =
    (0 until length()).asSequence().map { get(it) as JSONObject }.iterator()
