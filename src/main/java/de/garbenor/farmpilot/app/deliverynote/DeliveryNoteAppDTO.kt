/*
 * Carries delivery-note data between the app and GreenDAO storage. The companion factory builds a
 * new note from flat form values and leaves pk, status, defTime, deliveryNoteId, client and
 * customer null. toDeliveryNote copies a DTO, plus charge, field and grower details passed by the
 * caller, into a fresh GreenDAO DeliveryNote. Addresses are nested DeliveryNoteAddressDTO values:
 * destination is required, while client and customer may be null. Each call builds new objects and
 * no state is shared.
 */
package de.garbenor.farmpilot.app.deliverynote

import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote

/**
 * DTO containing request data for creating a delivery note.
 */
data class DeliveryNoteAppDTO(
        val pk: String? = null,
        val status: Int? = null,
        val defTime: Long? = null,
        val deliveryNoteId: String? = null,
        val truckVehicleId: String? = null,
        val deliveryAmount: Double,
        val deliveryUnit: String,
        val customerIdent: String,
        val addressPk: String,
        val destination: DeliveryNoteAddressDTO,
        val client: DeliveryNoteAddressDTO? = null,
        val customer: DeliveryNoteAddressDTO? = null,
        val vehicleName: String? = null,
        val truckLicensePlate: String? = null) {

    companion object {

        @JvmStatic
        fun newCreatedDeliveryNoteObject(
                deliveryAmount: Double,
                deliveryUnit: String,
                customerIdent: String,
                addressPk: String,
                destinationContactName: String,
                destinationCompany: String,
                destinationStreet: String,
                destinationPostcode: String,
                destinationCity: String,
                destinationCountryCode: String,
                lkwName: String?,
                truckLicensePlate: String?,
                vehicleId: String?): DeliveryNoteAppDTO {

            // The arguments are positional and follow the constructor order contactName, company,
            // street, zipcode, city, countryCode, so reordering either side silently swaps address
            // parts.
            val destinationDTO = DeliveryNoteAddressDTO(
                    destinationContactName,
                    destinationCompany,
                    destinationStreet,
                    destinationPostcode,
                    destinationCity,
                    destinationCountryCode)

            // lkwName is stored as vehicleName and vehicleId as truckVehicleId. Every parameter
            // not named here keeps its null default.
            return DeliveryNoteAppDTO(
                    truckVehicleId = vehicleId,
                    deliveryAmount = deliveryAmount,
                    deliveryUnit = deliveryUnit,
                    customerIdent = customerIdent,
                    addressPk = addressPk,
                    destination = destinationDTO,
                    vehicleName = lkwName,
                    truckLicensePlate = truckLicensePlate)
        }
    }

    /*
     * Returns newly created GreenDAO object DeliveryNote
     */
    fun toDeliveryNote(
            chargeItem: String,
            measure: String,
            fieldDescription: String,
            fieldSize: Double,
            growerTelephone: String,
            growerMobile: String,
            customerIdent: String): DeliveryNote {

        val deliveryNote = DeliveryNote()

        deliveryNote.idRef = deliveryNoteId
        deliveryNote.pk = pk
        // canceled is true only when status is exactly 0. A status of 1, or a null status as left
        // by the factory, yields false.
        deliveryNote.canceled = this.status == 0
        deliveryNote.creationDate = defTime
        // The customerIdent parameter shadows the property of the same name, so the argument is
        // what gets written, not this.customerIdent.
        deliveryNote.customerIdent = customerIdent
        deliveryNote.vehicleId = truckVehicleId
        deliveryNote.chargeAmount = deliveryAmount
        deliveryNote.chargeUnit = deliveryUnit
        deliveryNote.chargeItemDescription = chargeItem
        deliveryNote.measure = measure

        deliveryNote.destinationCompanyName = this.destination.company
        deliveryNote.destinationContactName = this.destination.contactName
        deliveryNote.destinationPostCode = this.destination.zipcode
        deliveryNote.destinationStreet = this.destination.street
        deliveryNote.destinationCountryCode = this.destination.countryCode
        deliveryNote.destinationCity = this.destination.city

        // With a null client, the safe calls make all five client columns null instead of
        // throwing.
        deliveryNote.clientCompanyName = this.client?.company
        deliveryNote.clientPostCode = this.client?.zipcode
        deliveryNote.clientCity = this.client?.city
        deliveryNote.clientStreet = this.client?.street
        deliveryNote.clientCountryCode = this.client?.countryCode

        deliveryNote.fieldDescription = fieldDescription
        deliveryNote.fieldSize = fieldSize

        // The grower fields come from the customer address, and growerFullName takes its
        // contactName. A null customer leaves these five fields null, while the phone numbers
        // always come from the arguments.
        deliveryNote.growerFullName = this.customer?.contactName
        deliveryNote.growerStreet = this.customer?.street
        deliveryNote.growerPostCode = this.customer?.zipcode
        deliveryNote.growerCity = this.customer?.city
        deliveryNote.growerCountryCode = this.customer?.countryCode
        deliveryNote.growerTelNumber = growerTelephone
        deliveryNote.growerMobileNumber = growerMobile

        deliveryNote.lkwName = this.vehicleName
        deliveryNote.lkwLicensePlate = this.truckLicensePlate

        return deliveryNote
    }

    /**
     * Every address part is a non-null String, so a missing value must be passed as some string,
     * never null.
     */
    data class DeliveryNoteAddressDTO(
            val contactName: String,
            val company: String,
            val street: String,
            val zipcode: String,
            val city: String,
            val countryCode: String)

}
