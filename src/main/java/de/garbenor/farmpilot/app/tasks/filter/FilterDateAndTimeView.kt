/*
 * A date filter field: it inflates a layout with a text view and a clear button, and opens a
 * DatePickerDialog when the text is tapped or gains focus. The picked day is stored in date as
 * that day's first millisecond when isDateFrom is true, or as its last millisecond otherwise. The
 * date setter writes the readable form into the text. A text watcher shows the clear button only
 * while the text is non-empty. init, called by the callback constructor or by the owner, sets the
 * range side and links the keyboard's done action to the apply callback.
 */
package de.garbenor.farmpilot.app.tasks.filter

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.TextView
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.utils.DateTimeFormatUtil
import de.garbenor.farmpilot.app.utils.KeyboardUtil
import java.util.Calendar
import java.util.Date

class FilterDateAndTimeView : LinearLayout {

    lateinit var filterText: TextView
    lateinit var clearButton: View
    /**
     * Every assignment, including the one from the picker and null from the clear button, also
     * rewrites the visible text through DateTimeFormatUtil.
     */
    var date: Date? = null
        set(value) {
            field = value
            // Only calling the text setter directly would keep this class in a bad state after
            // changing the date from outside, as the date member would not be updated.
            setText(DateTimeFormatUtil.getReadableDateString(value))
        }
    /**
     * Defaults to the start of a range until init changes it; the picker listener reads it at the
     * moment a day is chosen.
     */
    var isDateFrom = true

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LinearLayout.inflate(context,
            R.layout.filter_date_and_time_view, this)
        filterText = findViewById(R.id.filter_text)
        clearButton = findViewById(R.id.filter_clear)
        // Emptying the text hides this button again through the text watcher; the date is then
        // dropped as well.
        clearButton.setOnClickListener { setText(""); date = null }
        initTextWatcher()
        filterText.setOnClickListener { showDatePicker() }
        // Focus also opens the picker, so reaching the field by keyboard navigation shows it too.
        filterText.setOnFocusChangeListener { _, hasFocus -> if(hasFocus) showDatePicker() }
    }

    constructor(context: Context, isDateFrom: Boolean, onApplyCallback: OnApplyCallback) : this(context, null) {
        init(isDateFrom, onApplyCallback)
    }

    fun getText() = filterText.text.toString()

    fun setText(value: String) {
        filterText.text = value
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

    fun init(isDateFrom: Boolean, callback: OnApplyCallback) {
        this.isDateFrom = isDateFrom
        initKeyboardDone(callback)
    }

    private fun initKeyboardDone(callback: OnApplyCallback) {
        filterText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE || (actionId == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN)) {
                callback.onApply()
            }
            KeyboardUtil.hideKeyboard(MainActivity.getInstance() as Activity, v)
            // Returning true consumes every editor action, so the default handling never runs.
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
                    clearButton.visibility = View.INVISIBLE
                }
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    private fun showDatePicker() {
        val c = Calendar.getInstance()
        // The picker opens on the stored date, or on today when none is set.
        if(date != null) {
            c.time = date
        }
        val year = c.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it is passed through
        // unchanged.
        val month = c.get(Calendar.MONTH)
        val day = c.get(Calendar.DAY_OF_MONTH)
        // A picked day becomes 00:00:00.000 on a from-field and 23:59:59.999 on a to-field, so the
        // two fields bound an inclusive range of whole days.
        val onSetListener = DatePickerDialog.OnDateSetListener { _, y, m, d ->
            if(isDateFrom) {
                date = getEarliestTimeOfDate(getDate(y, m, d))
            } else {
                date = getLatestTimeOfDate(getDate(y, m, d))
            }
        }
        val dialog = DatePickerDialog(this.context, R.style.DialogTheme, onSetListener, year, month, day)
        dialog.show()
    }

    /**
     * The result still carries the current time of day, which the caller overwrites with the
     * earliest or latest time.
     */
    private fun getDate(year: Int, monthOfYear: Int, dayOfMonth: Int): Date {
        val cal = Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.MONTH, monthOfYear)
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
        return cal.time
    }

    private fun getLatestTimeOfDate(inputDate: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = inputDate
        cal.set(Calendar.HOUR_OF_DAY, 23)
        cal.set(Calendar.MINUTE, 59)
        cal.set(Calendar.SECOND, 59)
        cal.set(Calendar.MILLISECOND, 999)
        return cal.time
    }

    private fun getEarliestTimeOfDate(inputDate: Date): Date {
        val cal = Calendar.getInstance()
        cal.time = inputDate
        cal.set(Calendar.HOUR_OF_DAY, 0)
        cal.set(Calendar.MINUTE, 0)
        cal.set(Calendar.SECOND, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.time
    }

    /**
     * Implemented by the owner to rerun filtering when the user confirms from the keyboard.
     */
    interface OnApplyCallback {
        fun onApply()
    }
}
