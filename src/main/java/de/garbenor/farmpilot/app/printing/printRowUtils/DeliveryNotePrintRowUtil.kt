/*
 * Builds the text rows printed for a delivery note. They start with a header of date, ids and
 * optional truck details, followed by destination, driver, harvest and grower blocks separated by
 * argument-less rows. Each row comes from createTextPrintRow1, and labels are looked up as string
 * resources through the main activity. If any step throws, building stops and the rows collected
 * so far are returned.
 */
package de.garbenor.farmpilot.app.printing.printRowUtils

import de.garbenor.farmpilot.app.MyApplicationContext
import de.garbenor.farmpilot.app.R
import de.garbenor.farmpilot.app.activities.MainActivity
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote
import de.garbenor.farmpilot.app.printing.FarmpilotBixolonPrinter.Companion.createTextPrintRow1
import de.garbenor.farmpilot.app.printing.FarmpilotBixolonPrinter.PrintRow
import java.text.SimpleDateFormat
import java.util.Locale

object DeliveryNotePrintRowUtil {

    /**
     * Created once, when the object is first used, with the language stored in preferences at that
     * moment. A later language change does not alter the locale of this formatter.
     */
    private val dateFormat =
        SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale(MyApplicationContext.getSharedPreferencesHandler().language))

    fun getPrintRows(deliveryNote: DeliveryNote): List<PrintRow> {
        val result = mutableListOf<PrintRow>()
        // An exception from any row, such as a failed resource lookup or date formatting, is only
        // logged. The caller then gets a shorter list, so a printout can end partway through a
        // block.
        try {
            result.add(createTextPrintRow1(getString(R.string.delivery_note)))
            result.add(createTextPrintRow1(getString(R.string.date) + ": " + dateFormat.format(deliveryNote.creationDate)))
            result.add(createTextPrintRow1(getString(R.string.delivery_note_id) + ": " + deliveryNote.idRef))
            result.add(createTextPrintRow1(getString(R.string.delivery_note_vehicle_id) + ": " + deliveryNote.vehicleId))
            // Truck name and licence plate rows are left out entirely when the value is null. The
            // address and harvest rows below are added whatever their values.
            if (deliveryNote.lkwName != null) {
                result.add(
                    createTextPrintRow1(
                        getString(R.string.delivery_note_detail_lkw_name) + ": " + deliveryNote.lkwName
                    )
                )
            }
            if (deliveryNote.lkwLicensePlate != null) {
                result.add(
                    createTextPrintRow1(
                        getString(R.string.delivery_note_detail_lkw_license_plate) + ": " + deliveryNote.lkwLicensePlate
                    )
                )
            }
            // The argument-less row separates the header from the destination block, like the
            // calls that close each later block.
            result.add(createTextPrintRow1())
            result.add(createTextPrintRow1(getString(R.string.destination_address) + ":"))
            result.add(createTextPrintRow1(deliveryNote.destinationCompanyName))
            result.add(createTextPrintRow1(deliveryNote.destinationContactName))
            result.add(createTextPrintRow1(deliveryNote.destinationStreet))
            result.add(
                createTextPrintRow1(
                    deliveryNote.destinationPostCode + " " + deliveryNote.destinationCity
                )
            )
            result.add(createTextPrintRow1(deliveryNote.destinationCountryCode))
            result.add(createTextPrintRow1())

            result.add(createTextPrintRow1(getString(R.string.driver_address) + ":"))
            result.add(createTextPrintRow1(deliveryNote.clientCompanyName))
            result.add(createTextPrintRow1(deliveryNote.clientStreet))
            result.add(
                createTextPrintRow1(
                    deliveryNote.clientPostCode + " " + deliveryNote.clientCity
                )
            )
            result.add(createTextPrintRow1(deliveryNote.clientCountryCode))
            result.add(createTextPrintRow1())

            result.add(createTextPrintRow1(getString(R.string.harvest_data) + ":"))
            // Amount, unit and description join label and value with a single space and no colon.
            // The measure row below uses ": " instead.
            result.add(
                createTextPrintRow1(
                    getString(R.string.amount) + " " + deliveryNote.chargeAmount
                )
            )
            result.add(
                createTextPrintRow1(
                    getString(R.string.unit) + " " + deliveryNote.chargeUnit
                )
            )
            result.add(
                createTextPrintRow1(
                    getString(R.string.description) + " " + deliveryNote.chargeItemDescription
                )
            )
            result.add(
                createTextPrintRow1(
                    getString(R.string.measure) + ": " + deliveryNote.measure
                )
            )
            result.add(createTextPrintRow1())

            result.add(createTextPrintRow1(getString(R.string.grower_data) + ":"))
            result.add(createTextPrintRow1(deliveryNote.growerFullName))
            result.add(createTextPrintRow1(deliveryNote.growerStreet))
            result.add(
                createTextPrintRow1(
                    deliveryNote.growerPostCode + " " + deliveryNote.growerCity
                )
            )
            result.add(createTextPrintRow1(deliveryNote.growerCountryCode))

            // A phone row is printed only if the number is non-blank and not the literal "0".
            // Null, whitespace-only or "0" produce no row, so the list can end with either, both
            // or neither number.
            if (!deliveryNote.growerTelNumber.isNullOrBlank() && deliveryNote.growerTelNumber != "0") {
                result.add(createTextPrintRow1(deliveryNote.growerTelNumber))
            }
            if (!deliveryNote.growerMobileNumber.isNullOrBlank() && deliveryNote.growerMobileNumber != "0") {
                result.add(createTextPrintRow1(deliveryNote.growerMobileNumber))
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        return result
    }

    /**
     * Resolves text through MainActivity.getInstance(), so building rows depends on that activity
     * instance being available.
     */
    private fun getString(resID: Int): String {
        return MainActivity.getInstance().getString(resID)
    }
}
