/*
 * A filter row for SPC measures: a spinner picks a measure and a number field takes days, with a
 * clear button that is visible while either input holds a value. The constructor builds the three
 * child views and wires the clear click and text watcher. init must run afterwards, because it
 * attaches the spinner adapter and the apply callback. State is read back as MeasureFilterData and
 * written with setMeasureFilterData, and clear resets both inputs through that same path.
 */
package de.garbenor.farmpilot.app.tasks.filter

import android.app.Activity
import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.widget.AppCompatAutoCompleteTextView

import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.SpcMeasure
import de.garbenor.farmpilot.app.utils.AndroidUtils
import de.garbenor.farmpilot.app.utils.KeyboardUtil

import kotlin.math.roundToInt

class FilterSpcMeasure : RelativeLayout, FilterView {
    lateinit var measureSpinner: Spinner
    lateinit var daysEditText: EditText
    lateinit var clearButton: ImageView

    /**
     * The setter replaces the spinner's adapter, so a selection index taken earlier refers to the
     * old list.
     */
    var selectableMeasures: List<SpcMeasure?> = emptyList()
        set(value) {
            field = value
            initSpinner()
        }

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    /**
     * The days field is added first because the spinner's LEFT_OF rule needs its generated id, and
     * clearButton must exist before initClearClick.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        setPadding(dpToPx(8), 0, dpToPx(16), 0)
        val idOfEditDays = addDaysTextView(context)
        addMeasureSpinner(context, idOfEditDays)
        addClearButton(context)

        initClearClick()
        updateClearButtonOnDaysInput()
    }

    /**
     * The adapter is built twice: once directly, then again with the given list through the
     * selectableMeasures setter. The apply callback is bound only here.
     */
    fun init(selectableMeasures: List<SpcMeasure?>, callback: OnApplyCallback) {
        initSpinner()
        initDaysEdit(callback)
        this.selectableMeasures = selectableMeasures
    }


    constructor(context: Context, selectableMeasures: List<SpcMeasure?>, onApplyCallback: OnApplyCallback) : this(context) {
        this.init(selectableMeasures, onApplyCallback)
    }

    /**
     * Resetting to position 0 hides the button only if that entry is null, since isEmpty checks
     * the selected item for null.
     */
    fun initClearClick() {
        clearButton.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                measureSpinner.setSelection(0)
                daysEditText.text = null
                updateClearButton()
            }
        })
    }

    /**
     * Right-aligned and vertically centered, the icon sits over the right end of the days field,
     * which is also aligned to the parent's right edge.
     */
    private fun addClearButton(context: Context) {
        clearButton = ImageView(context)
        clearButton.setImageResource(R.drawable.ic_close_grey600_48dp)
        val iconSize = context.resources.getDimensionPixelSize(R.dimen.default_edittext_icon_size)
        val layoutParams = LayoutParams(iconSize, iconSize)
        layoutParams.setMargins(0, 0, dpToPx(10), dpToPx(5))
        layoutParams.addRule(CENTER_VERTICAL)
        layoutParams.addRule(ALIGN_PARENT_RIGHT)
        addView(clearButton, layoutParams)
    }

    /**
     * Rounds the converted float to the nearest pixel, so 20.5 becomes 21.
     */
    private fun dpToPx(valDp: Int): Int {
        return AndroidUtils.convertDpToPixel(valDp.toFloat(), context).roundToInt()
    }

    private fun addMeasureSpinner(context: Context, idOfEditDays: Int) {
        measureSpinner = Spinner(context)
        measureSpinner.background = null
        measureSpinner.setPadding(0, 0, 0, dpToPx(8))
        val layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.setMargins(dpToPx(3), 0, 0, 0)
        layoutParams.addRule(LEFT_OF, idOfEditDays)
        layoutParams.addRule(ALIGN_PARENT_BOTTOM)
        addView(measureSpinner, layoutParams)
    }


    /**
     * The LengthFilter caps the text at three characters, so the largest number is 999. Returns
     * the generated id so the spinner can be placed to its left.
     */
    private fun addDaysTextView(context: Context): Int {
        daysEditText = AppCompatAutoCompleteTextView(context)
        daysEditText.imeOptions = EditorInfo.IME_ACTION_DONE
        daysEditText.inputType = InputType.TYPE_CLASS_NUMBER
        daysEditText.maxLines = 1
        daysEditText.gravity = Gravity.BOTTOM
        val idDaysEditText = View.generateViewId()
        daysEditText.id = idDaysEditText
        val filterArray = arrayOf<InputFilter>(InputFilter.LengthFilter(3))
        daysEditText.filters = filterArray
        daysEditText.setPadding(dpToPx(5), dpToPx(10), 0, dpToPx(12))
        daysEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.textsize_default))
        daysEditText.setHint(R.string.filter_field_spc_measure_days)
        val daysEditTextLayout = LayoutParams(dpToPx(110), LayoutParams.WRAP_CONTENT)
        daysEditTextLayout.setMargins(dpToPx(5), 0, 0, 0)
        daysEditTextLayout.addRule(ALIGN_PARENT_BOTTOM)
        daysEditTextLayout.addRule(ALIGN_PARENT_RIGHT)
        addView(daysEditText, daysEditTextLayout)
        return idDaysEditText
    }


    /**
     * Each call creates a fresh adapter from the current list, and both selection callbacks only
     * refresh the clear button.
     */
    private fun initSpinner() {
        val spcMeasureSpinnerAdapter = SpcMeasureSpinnerAdapter(selectableMeasures)
        measureSpinner.adapter = spcMeasureSpinnerAdapter
        measureSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                updateClearButton()
            }

            override fun onItemSelected(p0: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateClearButton()
            }
        }
    }


    private fun initDaysEdit(onApplyCallback: OnApplyCallback) {
        // Since && binds tighter than ||, apply fires on Done, or on a key-down arriving with
        // IME_NULL, such as a hardware Enter. The event is read only in that second case. The
        // keyboard is hidden for every action, and returning true consumes it.
        val onEditorActionListener = TextView.OnEditorActionListener { v, actionId, event ->

            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_NULL && event.action == KeyEvent.ACTION_DOWN) {
                onApplyCallback.onApply()
            }

            KeyboardUtil.hideKeyboard(MainActivity.getInstance() as Activity, v)

            true
        }
        daysEditText.setOnEditorActionListener(onEditorActionListener)

    }

    private fun updateClearButtonOnDaysInput() {
        daysEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Visibility follows isEmpty, which also checks the spinner. Spinner changes go through
            // updateClearButton.
            override fun onTextChanged(s: CharSequence?, p1: Int, p2: Int, p3: Int) {
                if (isEmpty()) {
                    clearButton.visibility = INVISIBLE
                } else {
                    clearButton.visibility = VISIBLE
                }
            }
        })
    }

    /**
     * indexOf compares with equals, and a measure that is not found falls back to position 0. Days
     * of 0 empty the field, while 14 shows "14".
     */
    fun setMeasureFilterData(data: MeasureFilterData) {
        val selectedPosition = selectableMeasures.indexOf(data.spcMeasure)
        measureSpinner.setSelection(if (selectedPosition == -1) 0 else selectedPosition)
        if (data.days == 0) {
            daysEditText.text = null
        } else {
            daysEditText.setText(data.days.toString())
        }
        updateClearButton()
    }

    fun getMeasureFilterData(): MeasureFilterData {
        return MeasureFilterData(selectedMeasure, getDays())
    }


    /**
     * Indexes the list by the spinner's position, so a selected position inside the list is
     * required.
     */
    private val selectedMeasure: SpcMeasure?
        private get() = selectableMeasures[measureSpinner.selectedItemPosition]

    /**
     * Repeats the watcher's check for changes that do not come from typing: spinner selection,
     * clear, restore and update.
     */
    private fun updateClearButton() {
        if (isEmpty()) {
            clearButton.visibility = INVISIBLE
        } else {
            clearButton.visibility = VISIBLE
        }
    }

    /**
     * Empty means no days (blank or exactly "0") and a null selected item. "00" counts as filled,
     * and any non-null measure makes the row non-empty.
     */
    override fun isEmpty(): Boolean {
        return (daysEditText.text.toString().isEmpty() || daysEditText.text.toString() == "0") && measureSpinner.selectedItem == null
    }

    /**
     * null and 0 become position 0 and an empty field in setMeasureFilterData.
     */
    override fun clear() {
        setMeasureFilterData(MeasureFilterData(null, 0))
    }

    override fun update() {
        updateClearButton()
    }

    /**
     * Blank text gives 0, and "30" parses to 30. A parse failure is logged and also returns 0, so
     * callers cannot tell it apart from an empty field.
     */
    private fun getDays(): Int {
        if (daysEditText.text.toString().isBlank()) {
            return 0
        } else {
            try {
                return daysEditText.text.toString().toInt()
            } catch (e: NumberFormatException) {
                Log.e(FilterSpcMeasure::class.java.name, "failed to parse text input", e)
                return 0
            }
        }
    }


    class MeasureFilterData(var spcMeasure: SpcMeasure?, var days: Int) {
    }


    /**
     * Invoked from the days field's editor action, just before the keyboard is hidden.
     */
    interface OnApplyCallback {
        fun onApply()
    }
}
