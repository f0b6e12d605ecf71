package com.maven.mavenflip.util.extension

import android.graphics.drawable.GradientDrawable
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

/** Observes only the first value, then stops observing. */
fun <T> LiveData<T>.observeOnce(owner: LifecycleOwner, observer: (T) -> Unit) {
    observe(owner, object : Observer<T> {
        override fun onChanged(value: T) {
            // The observer is removed before the value is handed on. A null value also counts as
            // the first value.
            removeObserver(this)
            observer(value)
        }
    })
}

/** Runs func when the keyboard's search or done key, or Enter, is pressed in the field. */
fun EditText.onSubmit(func: () -> Unit) {
    setOnEditorActionListener { _, actionId, event ->
        val submit = actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE ||
                (event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN)
        if (submit) func()
        // true marks the action handled, so the field's default handling of it does not run.
        submit
    }
}

/** A rounded background with a 1-pixel border. */
fun View.setBack(colorBack: Int, colorStroke: Int, corner: Float) {
    val shape = GradientDrawable()
    shape.setColor(colorBack)
    shape.cornerRadius = corner
    // The stroke width is in pixels, not dp, so the border looks thinner on denser screens.
    shape.setStroke(1, colorStroke)
    background = shape
}

/** Fades the old text out and the new one in. */
fun TextView.setTextAnimation(text: String?, duration: Long = 300) {
    // The new text is set only once the fade-out ends. The whole change takes twice the duration,
    // 600 ms by default.
    animate().alpha(0f).setDuration(duration).withEndAction {
        this.text = text
        animate().alpha(1f).setDuration(duration)
    }
}
