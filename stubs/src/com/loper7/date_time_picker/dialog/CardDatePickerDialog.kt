// Stand-in for DateTimePicker's CardDatePickerDialog (not served): a dialog with the platform's
// DatePicker that returns the picked day, at midnight in the device's time zone, in milliseconds.
package com.loper7.date_time_picker.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.TextView
import java.util.Calendar

class CardDatePickerDialog private constructor(context: Context, private val builder: Builder) : Dialog(context) {
    lateinit var datePicker: DatePicker
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val labels = TextView(context)
        datePicker = DatePicker(context).apply {
            // The display types 0, 1 and 2 are year, month and day: the picker shows those three.
            init(get(Calendar.YEAR), get(Calendar.MONTH), get(Calendar.DAY_OF_MONTH)) { _, y, m, d ->
                labels.text = label(y, m, d)
            }
        }
        labels.text = label(datePicker.year, datePicker.month, datePicker.dayOfMonth)
        val choose = Button(context).apply {
            text = builder.chooseText
            setOnClickListener {
                val day = Calendar.getInstance().apply {
                    clear()
                    set(datePicker.year, datePicker.month, datePicker.dayOfMonth)
                }
                builder.onChoose?.invoke(day.timeInMillis)
                dismiss()
            }
        }
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(labels)
            addView(datePicker)
            addView(choose)
        })
    }

    private fun get(field: Int) = Calendar.getInstance().get(field)

    private fun label(year: Int, month: Int, day: Int): String {
        val (y, m, d) = builder.labels
        return "$year$y${month + 1}$m$day$d"
    }

    class Builder internal constructor(private val context: Context) {
        internal var displayTypes: List<Int> = listOf(0, 1, 2)
        internal var backgroundModel = 0
        internal var labels = Triple("年", "月", "日")
        internal var chooseText = "确定"
        internal var onChoose: ((Long) -> Unit)? = null

        /**
         * The list is stored but never read, so the picker keeps the same wheels whatever is
         * passed, whereas the library builds its columns from these types.
         */
        fun setDisplayType(types: MutableList<Int>) = apply { displayTypes = types }

        // Its only caller switches the "back to today" button off: this picker has none.
        fun showBackNow(show: Boolean) = this

        /**
         * The model is stored but never read, so the dialog keeps the platform's default look,
         * whereas the library uses it to choose the dialog's background.
         */
        fun setBackGroundModel(model: Int) = apply { backgroundModel = model }

        fun setLabelText(year: String, month: String, day: String) = apply { labels = Triple(year, month, day) }

        fun setOnChoose(text: String = "确定", listener: (Long) -> Unit) = apply {
            chooseText = text
            onChoose = listener
        }

        fun build() = CardDatePickerDialog(context, this)
    }

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
