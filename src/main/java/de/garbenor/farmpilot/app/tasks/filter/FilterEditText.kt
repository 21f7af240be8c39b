/*
 * A text filter built in code as a horizontal LinearLayout: a CustomAutoCompleteTextView fed by a
 * SearchAdapter, with a clear icon laid over its right edge. The icon has a negative left margin
 * equal to its width, and the text keeps a matching end padding so typed text does not run under
 * it. A text watcher shows the icon only while text is present, and tapping the icon empties the
 * field. Search, done or Enter on the keyboard calls the optional apply callback and hides the
 * keyboard. As a FilterView, the field can be tested for emptiness, cleared and refreshed.
 */
package de.garbenor.farmpilot.app.tasks.filter

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.customviews.CustomAutoCompleteTextView
import de.garbenor.farmpilot.app.utils.AndroidUtils
import de.garbenor.farmpilot.app.utils.KeyboardUtil
import kotlin.math.roundToInt

class FilterEditText : LinearLayout, FilterView {

    lateinit var filterText: CustomAutoCompleteTextView
    lateinit var clearButton: ImageView

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = HORIZONTAL
        setPadding(dpToPx(8), 0, dpToPx(8), 0)

        addFilterTextview(context)
        addClearButton(context)
        clearButton.setOnClickListener { setText("") }
        initTextWatcher()
    }

    constructor(context: Context, searchAdapter: SearchAdapter, onApplyCallback: FilterEditText.OnApplyCallback) : this(
        context,
        null){
        init(searchAdapter, onApplyCallback)
    }

    constructor(context: Context, searchAdapter: SearchAdapter) : this(
        context,
        null){
        init(searchAdapter)
    }
    private fun addClearButton(context: Context) {
        clearButton = ImageView(context)
        clearButton.setImageResource(R.drawable.ic_close_grey600_48dp)
        val params = LayoutParams(dpToPx(60),
            LayoutParams.MATCH_PARENT)
        // The -60dp left margin pulls the 60dp-wide icon back over the end of the text field. The
        // 5dp bottom margin lifts it slightly.
        params.setMargins(dpToPx(-60), 0, dpToPx(10), dpToPx(5))
        params.gravity = Gravity.CENTER_VERTICAL
        addView(clearButton, params)
    }

    /**
     * Converts dp to pixels through AndroidUtils and rounds to the nearest whole pixel.
     */
    private fun dpToPx(valDp: Int) = AndroidUtils.convertDpToPixel(valDp, context).roundToInt()
    private fun addFilterTextview(context: Context) {
        filterText = CustomAutoCompleteTextView(context)
        filterText.imeOptions = EditorInfo.IME_ACTION_SEARCH
        filterText.minLines = 1
        filterText.setSingleLine()
        filterText.gravity = Gravity.FILL
        // The 60dp end padding matches the icon's width, so the icon never covers the text.
        filterText.setPadding(dpToPx(5), 0, dpToPx(60), dpToPx(12))
        filterText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.textsize_default))
        val params = LayoutParams(dpToPx(500), LayoutParams.WRAP_CONTENT)
        params.setMargins(0, context.resources.getDimensionPixelSize(R.dimen.default_item_padding), 0, 0)
        // Weight 1 lets the field share leftover or missing width in the row, in addition to its
        // 500dp base width.
        params.weight=1f
        addView(filterText, params)
    }

    fun init(searchAdapter: SearchAdapter, callback: OnApplyCallback) {
        filterText.setAdapter(searchAdapter)
        setOnapplyCallback(callback)
    }

    /**
     * With no callback set, editor actions keep their default handling until setOnapplyCallback is
     * called.
     */
    fun init(searchAdapter: SearchAdapter) {
        filterText.setAdapter(searchAdapter)
    }
    /**
     * A null callback still installs the listener. The keyboard then hides and the action is
     * consumed, but nothing is applied.
     */
    fun setOnapplyCallback(callback: OnApplyCallback?) {
        filterText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN)) {
                callback?.onApply()
            }
            KeyboardUtil.hideKeyboard(MainActivity.getInstance() as Activity, v)
            // Consumes every editor action, whether or not it triggered the callback.
            return@setOnEditorActionListener true
        }
    }



    private fun initTextWatcher() {
        filterText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s != null && s.isNotEmpty()) {
                    clearButton.visibility = View.VISIBLE
                } else {
                    // INVISIBLE rather than GONE keeps the icon's 60dp slot, so the text field
                    // does not shift width when the icon appears.
                    clearButton.visibility = View.INVISIBLE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    fun getText() = filterText.text.toString()

    fun setText(value: String) {
        filterText.setText(value);
    }

    fun setText(textResId: Int) {
        filterText.setText(textResId)
    }

    fun setHint(hint: String) {
        filterText.hint = hint
    }

    fun setHint(hintResId: Int) {
        filterText.setHint(hintResId)
    }

    /**
     * Text made only of whitespace counts as empty.
     */
    override fun isEmpty() = getText().isBlank()

    override fun clear() = setText("")

    /**
     * Sets the current text again, which runs the text watcher and any other change listeners on
     * the same value.
     */
    override fun update() = setText(getText())

    interface OnApplyCallback {
        fun onApply()
    }
}
