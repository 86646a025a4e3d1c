/*
 * Shows the string extra text-targlang alone, centred at 64 sp; when the intent has no such extra,
 * the view shows no text.
 */
package com.rendavan.android.phrasebook

import android.app.Activity
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView

/** Shows a phrase's target-language text, the "text-targlang" extra, large. */
class PhraseTLBigActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply {
            textSize = 64f
            gravity = Gravity.CENTER
            text = intent.getStringExtra("text-targlang")
        })
    }
}
