/*
 * Replaces the stored delivery note addresses with the list from a server reply, but only when the
 * reply succeeded and its status codes contain a quoted 0. Each array entry is read into a
 * DeliveryNoteAddress, and the stored rows are replaced only once every entry has been read.
 */
package de.garbenor.farmpilot.app.service.evaluation;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.extended.ExtendedDeliveryNoteAddressDao;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNoteAddress;
import de.garbenor.farmpilot.app.service.ServerResponseInformation;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

public class DeliveryNotesAddressesEvaluator {
	private static final String LOGTAG = DeliveryNotesAddressesEvaluator.class.getName();

	/**
	 * Synchronized on the class, so two replies cannot interleave their delete and insert steps.
	 */
	public synchronized static void evaluate(ServerResponseInformation serverResponseInformation) { 
		try {
			// statusCodes is tested as text, so a value such as ["0","3"] matches because it
			// contains the quoted 0.
			if (serverResponseInformation.statusCodes.contains("\"0\"") && serverResponseInformation.isSuccess) {
				JSONArray resultJsonArray = new JSONArray(serverResponseInformation.resultList);	
				ExtendedDeliveryNoteAddressDao deliveryNoteAddressDao = DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteAddressDao();
				// Everything is deleted once all entries are read. An empty array leaves no
				// addresses, and a bad entry part way through keeps the stored ones.
				List<DeliveryNoteAddress> deliveryNoteAddresses = new ArrayList<>();
				DeliveryNoteAddress deliveryNoteAddress;
				for (int i = 0; i < resultJsonArray.length(); i++) {
					deliveryNoteAddress = new DeliveryNoteAddress();
					// Every field is required: getString throws on a missing key, and getInt for
					// zipCode throws unless the value is a number or a numeric string.
					deliveryNoteAddress.setStreetName(resultJsonArray.getJSONObject(i).getString("streetName"));
					deliveryNoteAddress.setStreetNo(resultJsonArray.getJSONObject(i).getString("streetNo"));
					deliveryNoteAddress.setAdditionalAddress(resultJsonArray.getJSONObject(i).getString("additionalAddress"));
					deliveryNoteAddress.setZipCode(resultJsonArray.getJSONObject(i).getInt("zipCode"));
					deliveryNoteAddress.setCity(resultJsonArray.getJSONObject(i).getString("city"));
					deliveryNoteAddress.setCountryCode(resultJsonArray.getJSONObject(i).getString("countryCode"));
					deliveryNoteAddress.setCountryName(resultJsonArray.getJSONObject(i).getString("countryName"));
					deliveryNoteAddress.setAddressStatus(resultJsonArray.getJSONObject(i).getString("addressStatus"));
					deliveryNoteAddress.setAdditionalAddress(resultJsonArray.getJSONObject(i).getString("additionalAddress"));
					deliveryNoteAddress.setPrintLine1(resultJsonArray.getJSONObject(i).getString("printLine1"));
					deliveryNoteAddress.setAddressPk(resultJsonArray.getJSONObject(i).getString("addressPk"));
					deliveryNoteAddresses.add(deliveryNoteAddress);
				}
				deliveryNoteAddressDao.deleteAll();
				for (DeliveryNoteAddress address : deliveryNoteAddresses) {
					// insertOrReplace makes entries with the same primary key overwrite one
					// another, the last one in the array winning.
					deliveryNoteAddressDao.insertOrReplace(address);
				}
			} 
			// else do not update information and left old one
		} catch (Exception e) {
			// Failures are only printed; the caller sees no error, and a failure before deleteAll
			// leaves the old addresses in place.
			e.printStackTrace();
		}
	}

}
