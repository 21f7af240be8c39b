/*
 * Turns a stored measure form into rows for the Bixolon printer. It parses the form's XML with
 * JDOM and looks up the form's template to print a title row. Each direct MDT child of the root
 * then becomes a text, checkbox or signature-bitmap row, chosen by its type attribute. If a task
 * is given, its field and customer details follow, and blank lines close the list. Printed labels
 * come from string resources read through the MainActivity singleton, so that activity must exist
 * when this runs.
 */
package de.garbenor.farmpilot.app.printing.printRowUtils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Customer
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm
import de.garbenor.farmpilot.app.printing.FarmpilotBixolonPrinter
import org.jdom2.Document
import org.jdom2.Element
import org.jdom2.input.SAXBuilder
import java.io.StringReader

object MeasureFormPrintRowUtil {
    private const val ATTRIBUTE_FORM_TYPE = "C"

    private fun getLabel(mdtElement: Element) : String {
        return mdtElement.getAttributeValue("B") ?: ""
    }

    private fun getValue(mdtElement: Element) : String {
        return mdtElement.getAttributeValue("E") ?: ""
    }

    fun getPrintRows(measureForm: MeasureForm, task: Task?) : List<FarmpilotBixolonPrinter.PrintRow> {
        val rows: MutableList<FarmpilotBixolonPrinter.PrintRow> = mutableListOf()

        try {
            val stringReader = StringReader(measureForm.measureXML)
            val builder = SAXBuilder()
            val form: Document = builder.build(stringReader)
            val root = form.rootElement

            //get (and add) the template name using the ref id
            val templateRefId = measureForm.templateGuid
            // The template is looked up by the form's template GUID together with the task's
            // idRef, which is null when no task is passed.
            val template = DaoFactoryMeasureXml.getInstanceProductive().extendedMeasureFormTemplateDao.getTemplate(templateRefId, task?.idRef)
            val templateName = template?.name

            // A title row is added only when a template is found; a blank template name prints the
            // plain title without the " - name" suffix.
            if (templateName != null) {
                //add the template name
                rows.add(
                    FarmpilotBixolonPrinter.createTextPrintRow1(
                        MainActivity.getInstance().getString(R.string.measure_form_title) + if (templateName.isNotBlank()) " - $templateName" else "",
                        true
                    )
                )
            }

            // Only direct children named MDT are read, in document order; any type not matched
            // below falls into the empty else branch and prints nothing.
            root.getChildren("MDT").forEach { mdtElement ->
                when {
                    mdtElement.getAttributeValue(ATTRIBUTE_FORM_TYPE) == "header" -> {
                        rows.add(FarmpilotBixolonPrinter.createTextPrintRow1(
                            getHeaderRow(mdtElement),
                            true
                        ))
                    }
                    // All of these types print the same way, as "label: value" with missing
                    // attributes shown as empty text.
                    mdtElement.getAttributeValue(ATTRIBUTE_FORM_TYPE) in listOf("multiline", "text", "decimal", "numeric", "numericRange", "counter", "time", "codescan", "list", "geolocation", "date", "datetime") -> {
                        rows.add(FarmpilotBixolonPrinter.createTextPrintRow1(getLabelValueRow(mdtElement)))
                    }
                    mdtElement.getAttributeValue(ATTRIBUTE_FORM_TYPE) == "signature" -> {
                        // The bitmap is null when the value is blank or can't be decoded, and the
                        // row is still added; the caption is the label framed by newlines and
                        // ending in a colon.
                        rows.add(createBitmapPrintRow(getBitmap(mdtElement), "\n" + getHeaderRow(mdtElement) + ":\n"))
                    }
                    mdtElement.getAttributeValue(ATTRIBUTE_FORM_TYPE) == "check" -> {
                        rows.add(FarmpilotBixolonPrinter.createTextPrintRow1(getCheckboxRow(mdtElement)))
                    }
                    else -> { }
                }
            }

            // An empty row separates the form fields from the task block.
            if (task != null) {
                rows.add(FarmpilotBixolonPrinter.createTextPrintRow1())

                val taskRows = getTaskRows(task)
                // The task heading is printed only when the task has a field or a customer, so a
                // task with neither adds just the empty separator row.
                if (taskRows.isNotEmpty()) {
                    rows.add(
                        FarmpilotBixolonPrinter.createTextPrintRow1(
                            MainActivity.getInstance().getString(R.string.task),
                            true
                        )
                    )
                }

                taskRows.forEach { rows.add(FarmpilotBixolonPrinter.createTextPrintRow1(it)) }
            }

            // Three newlines are always added as the last row after a successful build.
            rows.add(FarmpilotBixolonPrinter.createTextPrintRow1("\n\n\n"))

        } catch (e: Exception) {
            // Any exception, such as malformed XML or a failed template lookup, stops the build;
            // the rows collected up to that point are still returned, so a partial printout is
            // possible.
            e.printStackTrace()
        }

        return rows
    }

    private fun createBitmapPrintRow(bitmap: Bitmap?, bitmapText: String): FarmpilotBixolonPrinter.BitmapPrintRow {
        // German umlauts in the caption are replaced before printing; the three zeros are passed
        // to the row constructor as they stand.
        return FarmpilotBixolonPrinter.BitmapPrintRow(bitmap, FarmpilotBixolonPrinter.replaceUmlauts(bitmapText), 0, 0, 0)
    }

    private fun getHeaderRow(mdtElement: Element) : String {
        return getLabel(mdtElement)
    }

    private fun getLabelValueRow(mdtElement: Element) : String {
        return getLabel(mdtElement) + ": " + getValue(mdtElement)
    }

    private fun getCheckboxRow(mdtElement: Element) : String {
        // Only the exact value "1" prints as yes; any other value, including a missing attribute
        // (empty string), prints as no.
        return getLabel(mdtElement) + ": " + getString(if (getValue(mdtElement) == "1") R.string.alertYes else R.string.alertNo)
    }

    private fun getBitmap(mdtElement: Element): Bitmap? {
        return getBase64DecodedBitmap(getValue(mdtElement))
    }

    private fun getBase64DecodedBitmap(existingSignatureBase64: String) : Bitmap? {
        if (existingSignatureBase64.isNotBlank()) {
            return try {
                // Base64.decode throws IllegalArgumentException on malformed input, which is
                // caught below, while decodeByteArray returns null when the bytes are not a
                // decodable image.
                val imageBytes = Base64.decode(existingSignatureBase64, Base64.DEFAULT)
                val decodedByte = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                decodedByte
            } catch (ex: IllegalArgumentException) {
                Log.e("javaClass", "unable to decode existing signature")
                null
            }
        }

        return null
    }

    private fun getTaskRows(task: Task) : List<String> {
        val rows: MutableList<String> = mutableListOf()

        // A field adds two rows (description and id), and a customer adds three (name, id and
        // address); missing ones add nothing.
        task.partfield?.let {
            rows.add(getString(R.string.printing_field_name) + ": " + it.description)
            rows.add(getString(R.string.printing_field_id) + ": " + it.idRef)
        }

        task.customer?.let {
            rows.add(getString(R.string.printing_farmer_name) + ": " + it.fullName)
            rows.add(getString(R.string.printing_farmer_id) + ": " + it.idRef)
            rows.add(getString(R.string.printing_farmer_address) + ": " + getAddress(it))
        }

        return rows
    }

    /**
     * Joins the non-blank parts in the order street, postal code, city, country, state, putting ",
     * " only between parts that are present; with no street, a postal code P and a city C, the
     * result is "P, C". If every part is missing, the result is an empty string.
     */
    private fun getAddress(selectedCustomer: Customer): String {
        var address = ""

        if (selectedCustomer.street != null && !selectedCustomer.street.isBlank()) {
            address = selectedCustomer.street
        }
        if (selectedCustomer.postalcode != null && !selectedCustomer.postalcode.isBlank()) {
            address += (if (address.isEmpty()) "" else ", ") + selectedCustomer.postalcode
        }
        if (selectedCustomer.city != null && !selectedCustomer.city.isBlank()) {
            address += (if (address.isEmpty()) "" else ", ") + selectedCustomer.city
        }
        if (selectedCustomer.country != null && !selectedCustomer.country.isBlank()) {
            address += (if (address.isEmpty()) "" else ", ") + selectedCustomer.country
        }
        if (selectedCustomer.state != null && !selectedCustomer.state.isBlank()) {
            address += (if (address.isEmpty()) "" else ", ") + selectedCustomer.state
        }
        return address
    }

    /**
     * This reads resources through the MainActivity singleton, so it depends on that instance
     * being available.
     */
    private fun getString(resID: Int) : String {
        return MainActivity.getInstance().getString(resID)
    }
}
