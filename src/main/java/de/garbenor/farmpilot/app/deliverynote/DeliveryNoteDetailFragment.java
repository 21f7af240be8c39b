/*
 * Shows one delivery note loaded by ID from the device DAO in a dialog, and lets the user export
 * it as an A4 PDF, share or open that PDF, print the note or cancel it. onCreateView reads the ID
 * argument, loads the note, binds and fills the views, and derives the PDF path under the public
 * Downloads folder. Whether the save button or the open button is visible depends on whether that
 * file already exists. Saving creates the folder if needed and renders HTML from getContentForPDF
 * through CreatePdf, whose success callback may start a share intent. Cancelling asks for
 * confirmation, stores the flag, broadcasts locally and notifies the service.
 */
package de.garbenor.farmpilot.app.deliverynote;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.print.PrintAttributes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.soltario.pdfgenerator.CreatePdf;

import de.garbenor.farmpilot.app.AppStatus;
import de.garbenor.farmpilot.app.MyApplicationContext;
import de.garbenor.farmpilot.app.R;
import de.garbenor.farmpilot.app.activities.MainActivity;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryDeviceMemoryXml;
import de.garbenor.farmpilot.app.greendao.generatedDeviceMemory.DeliveryNote;
import de.garbenor.farmpilot.app.messages.FarmpilotDialogBuilder;
import de.garbenor.farmpilot.app.printing.PrintingInterface;
import de.garbenor.farmpilot.app.utils.DialogFragmentUtil;
import de.garbenor.farmpilot.app.utils.broadcaster.AppLocalBroadcaster;
import de.garbenor.farmpilot.app.utils.broadcaster.AppToServiceBroadcaster;

import java.io.File;
import java.text.SimpleDateFormat;

public class DeliveryNoteDetailFragment extends DialogFragment {

    @BindView(R.id.idTextView) TextView idTextView;
    @BindView(R.id.dateTextView) TextView dateTextView;

    @BindView(R.id.vehicleIdTextView) TextView vehicleIdTextView;

    /**
     * The truck name and licence plate rows sit in containers that are hidden when the note has no
     * value for them.
     */
    @BindView(R.id.lkw_name_container) View lkwNameContainer;
    @BindView(R.id.lkw_name) TextView lkwName;
    @BindView(R.id.lkw_license_plate_container) View lkwLicensePlateContainer;
    @BindView(R.id.lkw_license_plate) TextView lkwLicensePlate;

    @BindView(R.id.destinationCompanyNameTextView) TextView destinationCompanyNameTextView;
    @BindView(R.id.destinationContactNameTextView) TextView destinationContactNameTextView;
    @BindView(R.id.destinationStreetTextView) TextView destinationStreetTextView;
    @BindView(R.id.destinationCompanyCityTextView) TextView destinationCompanyCityTextView;
    @BindView(R.id.destinationCountryCodeTextView) TextView destinationCountryCodeTextView;

    @BindView(R.id.ownCompanyNameTextView) TextView ownCompanyNameTextView;
    @BindView(R.id.ownStreetTextView) TextView ownStreetTextView;
    @BindView(R.id.ownCityTextView) TextView ownCityTextView;

    @BindView(R.id.chargeAmountTextView) TextView chargeAmountTextView;
    @BindView(R.id.chargeUnitTextView) TextView chargeUnitTextView;
    @BindView(R.id.chargeItemDescriptionTextView) TextView chargeItemDescriptionTextView;
    @BindView(R.id.measureTextView) TextView measureTextView;

    @BindView(R.id.growerFullNameTextView) TextView growerFullNameTextView;
    @BindView(R.id.growerStreetTextView) TextView growerStreetTextView;
    @BindView(R.id.growerCityTextView) TextView growerCityTextView;
    @BindView(R.id.growerTelNumberTextView) TextView growerTelNumberTextView;
    @BindView(R.id.growerMobileNumberTextView) TextView growerMobileNumberTextView;

    @BindView(R.id.fieldDescriptionTextView) TextView fieldDescriptionTextView;
    @BindView(R.id.fieldSizeTextView) TextView fieldSizeTextView;

    /**
     * Send and save both go through generateAndSaveDeliveryNoteToPhone; only one of save and open
     * is visible at a time.
     */
    @BindView(R.id.sendPDFButton) Button sendButton;
    @BindView(R.id.savePDFButton) Button saveButton;
    @BindView(R.id.openPDFButton) Button openPdfButton;
    @BindView(R.id.printButton) Button printButton;

    @BindView(R.id.cancelButton) Button cancelButton;

    /**
     * Set once in onCreateView; every method below reads it without a null check, so the lookup
     * must have found a note.
     */
    DeliveryNote deliveryNote;

    /**
     * Example: a note with _id 42 gives ".../Download/Farmpilot/<plural title>/LS 42.pdf". Whether
     * this file exists is the only sign used to tell that a PDF was made.
     */
    String pdfFilePath;
    String pdfDirectoryPath;

    /**
     * Day.month.year with 24-hour time to the second, shared by the on-screen date and the PDF
     * date.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    @OnClick(R.id.dismissButton)
    void onDismissClicked() {
        dismiss();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog is null when the fragment is embedded rather than shown as a dialog; the title
        // bar must be removed before the dialog window gets its content.
        if (getDialog() != null) {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        Bundle args = getArguments();

        // If no arguments were passed, the lookup below receives this empty ID.
        String uuid = "";
        if(args != null)
            uuid = args.getString(DeliveryNoteHistoryFragment.ID_KEY);

        // The note is loaded before binding and filling the views because initializeUIComponents
        // and checkIfCanceledAndSetButton both read it.
        deliveryNote = getSelectedDeliveryNote(uuid);
        final View v = inflater.inflate(R.layout.delivery_note_history_item_detail, container, false);
        // Binding must come before the two calls below, which write to the bound views.
        ButterKnife.bind(this, v);

        initializeUIComponents();
        checkIfCanceledAndSetButton();

        // Both paths are set here, before any click handler can run, because the save, share and
        // open handlers all read them.
        pdfDirectoryPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .getAbsolutePath() + "/Farmpilot/" + getString(R.string.delivery_note_plural);
        pdfFilePath = pdfDirectoryPath + "/LS " + deliveryNote.get_id()  + ".pdf";

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Generates the PDF first if it is missing, then opens the share chooser.
                generateAndSaveDeliveryNoteToPhone(true);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generateAndSaveDeliveryNoteToPhone(false);
            }
        });

        openPdfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPdf();
            }
        });

        // Printing works from the note object itself and does not use the PDF file.
        printButton.setOnClickListener(view -> PrintingInterface.printDeliveryNote(deliveryNote));


        // Checked only once per view creation; after a successful generation, onSuccess switches
        // the buttons instead.
        File pdfFile = new File(pdfFilePath);
        if(pdfFile.exists()) {
            saveButton.setVisibility(View.GONE);
            openPdfButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.VISIBLE);
            openPdfButton.setVisibility(View.GONE);
        }

        return v;
    }

    /**
     * An already canceled note leaves the button disabled with no listener. Otherwise a click
     * opens the confirmation dialog and closes this one.
     */
    private void checkIfCanceledAndSetButton() {
        if(deliveryNote.getCanceled()) {
            cancelButton.setEnabled(false);
            return;
        }

        cancelButton.setEnabled(true);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelDeliveryNote();
                // This runs right after the confirmation is shown, not after the user answers; the
                // confirmation dialog is built on MainActivity, so it stays on screen.
                dismiss();
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Phones get a dialog with the fullScreenDialog style; other devices get the default
        // DialogFragment dialog.
        if(AppStatus.getInstance().isPhone()) {
            return new Dialog(getActivity(), R.style.fullScreenDialog);
        } else {
            return super.onCreateDialog(savedInstanceState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Called after super.onStart, when the dialog window already exists.
        DialogFragmentUtil.Companion.onStartShowFullscreenIfPhone(getDialog());
    }

    private DeliveryNote getSelectedDeliveryNote(String uuid){
        return DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().getDeliveryNoteById(uuid);
    }

    /**
     * Decision order: an existing file skips generation and goes straight to sharing or the
     * success toast. Otherwise the folder is created if missing and the PDF is generated. A failed
     * mkdirs shows the failure toast and produces nothing.
     */
    private void generateAndSaveDeliveryNoteToPhone(boolean alsoSendByMail) {
        File dir = new File(pdfDirectoryPath);

        File file = new File(pdfFilePath);
        if(!file.exists()) {
            if (!dir.exists()) {
                // mkdirs also creates the Farmpilot parent folder when it is absent.
                boolean success = dir.mkdirs();
                if (success) {
                    generatePDFFromDeliveryNote(alsoSendByMail);
                } else {
                    Toast.makeText(getContext(), getString(R.string.delivery_note_creation_failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                generatePDFFromDeliveryNote(alsoSendByMail);
            }
        } else {
            if(alsoSendByMail) {
                sendDeliveryNoteAsMail();
            } else {
                Toast.makeText(getContext(), getString(R.string.delivery_note_creation_successful), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The name "LS <id>" and the folder match the parts of pdfFilePath, which the existence checks
     * and the share/open intents rely on. Results arrive only through the callback below.
     */
    private void generatePDFFromDeliveryNote(boolean alsoSendByMail) {
        new CreatePdf(MainActivity.getInstance().getApplicationContext())
                .setPdfName("LS " + deliveryNote.get_id())
                .setPageSize(PrintAttributes.MediaSize.ISO_A4)
                .setFilePath(pdfDirectoryPath)
                .setContent(getContentForPDF())
                .setCallbackListener(new CreatePdf.PdfCallbackListener() {
                    @Override
                    public void onFailure(String errorMsg) {
                        // On failure no file exists, so the save button stays visible and the user
                        // can retry.
                        Toast.makeText(getContext(), getString(R.string.delivery_note_creation_failed), Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess(String filePath) {
                        // The filePath argument is not used; sendDeliveryNoteAsMail rebuilds the
                        // file from pdfFilePath.
                        if(alsoSendByMail) {
                            sendDeliveryNoteAsMail();
                        } else {
                            Toast.makeText(getContext(), getString(R.string.delivery_note_creation_successful), Toast.LENGTH_SHORT).show();
                        }

                        // Swapping the buttons here lets the user open the new PDF without
                        // reopening the dialog.
                        saveButton.setVisibility(View.GONE);
                        openPdfButton.setVisibility(View.VISIBLE);

                    }
                })
                .create();
    }

    /**
     * FileProvider turns the file into a content URI; the authority string must match the provider
     * declared for the app, otherwise getUriForFile throws. The subject is the delivery-note title
     * plus getIdRef, and the body is filled from field, vehicle and client.
     */
    private void sendDeliveryNoteAsMail() {
        File file = new File(pdfFilePath);
        Uri shareUri =  FileProvider.getUriForFile(
                MyApplicationContext.getInstance(),
                "de.garbenor.farmpilot.app.provider",
                file);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/html");
        shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.delivery_note) + " " + deliveryNote.getIdRef());
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.delivery_note_email_text,
                deliveryNote.getFieldDescription(), deliveryNote.getVehicleId(), deliveryNote.getClientCompanyName()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);

        // A chooser with a null title lets the user pick any app that accepts ACTION_SEND.
        startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * The open button is visible only after the file was found or just generated, so this path
     * normally points at an existing PDF.
     */
    private void openPdf() {
        File file = new File(pdfFilePath);
        Uri fileUri = FileProvider.getUriForFile(
                MyApplicationContext.getInstance(),
                "de.garbenor.farmpilot.app.provider",
                file);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(fileUri);
        // Read permission lets the viewer app open the content URI; NO_HISTORY keeps the viewer
        // out of the back stack.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NO_HISTORY);
        // setDataAndType replaces the data set above and adds the MIME type; setData alone would
        // leave no type. The flags are kept.
        intent.setDataAndType(fileUri, "application/pdf");
        startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Order matters: the flag is stored before the local broadcast, so listeners that reload from
     * the DAO already see the note as canceled. The service is then asked to deactivate it by
     * its server pk.
     */
    private void cancelDeliveryNote() {
        // The builder is tied to MainActivity rather than this fragment, because the fragment is
        // dismissed while the dialog is still open.
        FarmpilotDialogBuilder builder = new FarmpilotDialogBuilder(MainActivity.getInstance());
        builder.setTitle(R.string.cancel_delivery_note_dialog_title);
        builder.setMessage(R.string.cancel_delivery_note_dialog_message);
        // The abort button only closes the dialog; the note is left unchanged.
        builder.addButton(R.string.alertCancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.addButton(R.string.cancel_delivery_note, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                deliveryNote.setCanceled(true);
                DaoFactoryDeviceMemoryXml.getInstanceProductive().getExtendedDeliveryNoteDao().updateDeliveryNote(deliveryNote);
                AppLocalBroadcaster.broadcastDeliveryNotesChanged();

                // The event takes a JSON array of the server's note pks.
                AppToServiceBroadcaster.deactivateDeliveryNote(new org.json.JSONArray().put(deliveryNote.getPk()).toString());
                // Closes the confirmation only after storing, broadcasting and notifying the
                // service.
                dialogInterface.dismiss();
            }
        });

        builder.create().show();
    }

    /**
     * Builds the PDF body as one HTML string by repeated appending, so each local holds the whole
     * document so far and its name describes only the last part added. The top rows pair
     * destination data on the left with the client's own address floated right. Then follow
     * spacing, the title, ID and date, vehicle data, a one-row table with four columns, the field
     * section and the grower section. Only the truck name and plate are checked for null; the
     * other values are appended as returned.
     */
    private String getContentForPDF(){
        String dateString = dateFormat.format(deliveryNote.getCreationDate());

        String companyDesReceiver = "<p style=\"text-align:left;\">" + deliveryNote.getDestinationCompanyName()
                + "<span style=\"float:right;\">"+deliveryNote.getClientCompanyName() + "</span></p>";
        // Second row: destination contact on the left, client street on the right.
        String ansprechperson = companyDesReceiver + "<p style=\"text-align:left;\">" + deliveryNote.getDestinationContactName()
                + "<span style=\"float:right;\">"+deliveryNote.getClientStreet() + "</span></p>";
        String streetAndCityReceiver = ansprechperson + "<p style=\"text-align:left;\">" + deliveryNote.getDestinationStreet()
                + "<span style=\"float:right;\">"+deliveryNote.getClientPostCode() + " " + deliveryNote.getClientCity()+ "</span></p>" ;
        // The last address row has only the destination post code and city, because the client
        // block ends one row earlier.
        String city = streetAndCityReceiver +  "<p style=\"text-align:left;\">" + deliveryNote.getDestinationPostCode() + " " + deliveryNote.getDestinationCity() + "</p>" ;

        String tenLineBreaks = city + "<br><br><br><br><br><br><br><br>";
        // Heading at 40px with no margin, so it sits directly above the ID line.
        String lieferschein = tenLineBreaks + "<p style=\"font-size:40px;margin:0" + "\">" + getString(R.string.delivery_note) + "</p>";
        String idAndDate = lieferschein +"<p style=\"text-align:left;\">" + getString(R.string.delivery_note) + " ID: " + deliveryNote.getIdRef()
                + "<span style=\"float:right;\">"+getString(R.string.date)+" " + dateString + "</span></p>";
        String vehicleId = idAndDate + "<p>" + getString(R.string.delivery_note_vehicle_id) + ": " + deliveryNote.getVehicleId() + "</p>";
        // The truck lines are added only when set, matching the hidden containers on screen;
        // vehicleId is reassigned so the chain continues from one variable.
        if(deliveryNote.getLkwName() != null) {
            String lkwName = vehicleId + "<p>" + getString(R.string.delivery_note_detail_lkw_name) + " " + deliveryNote.getLkwName() + "</p>";
            vehicleId = lkwName;
        }
        if(deliveryNote.getLkwLicensePlate() != null) {
            String lkwLicensePlate = vehicleId + "<p>" + getString(R.string.delivery_note_detail_lkw_license_plate) + " " + deliveryNote.getLkwLicensePlate() + "</p>";
            vehicleId = lkwLicensePlate;
        }

        String oneLineBreak = vehicleId + "<br>";
        // Border and collapse styles are repeated on every cell so the table prints with single
        // solid grid lines.
        String tableStart = oneLineBreak + "<table style=\"border: 1px solid black;border-collapse: collapse;width: 100%\">";
        // The header row has a grey background to set the column titles apart from the data row.
        String tableRow = tableStart + "<tr style=\"background-color: #AAAAAA\">";
        String tableColumnAmount = tableRow + "<th style=\"border: 1px solid black;border-collapse: collapse\">" + getString(R.string.amount) + "</th>";
        String tableColumnUnit = tableColumnAmount + "<th style=\"border: 1px solid black;border-collapse: collapse\">" + getString(R.string.unit) + "</th>";
        String tableColumnDescription = tableColumnUnit + "<th style=\"border: 1px solid black;border-collapse: collapse\">" + getString(R.string.art_description) + "</th>";
        String tableColumnMeasure = tableColumnDescription + "<th style=\"border: 1px solid black;border-collapse: collapse\">" + getString(R.string.measure) + "</th>";
        String tableRowEnd = tableColumnMeasure + "</tr>";
        String tableRowWithData = tableRowEnd + "<tr>";
        // Four data cells in the same order as the headers: amount, unit, description, measure.
        String tableColumnAmountData = tableRowWithData + "<td style=\"border: 1px solid black;border-collapse: collapse\">" + deliveryNote.getChargeAmount() + "</td>";
        String tableColumUnitData = tableColumnAmountData + "<td style=\"border: 1px solid black;border-collapse: collapse\">" + deliveryNote.getChargeUnit() + "</td>";
        String tableColumnDescriptionData = tableColumUnitData + "<td style=\"border: 1px solid black;border-collapse: collapse\">" + deliveryNote.getChargeItemDescription() + "</td>";
        String tableColumnMeasureData = tableColumnDescriptionData + "<td style=\"border: 1px solid black;border-collapse: collapse\">" + deliveryNote.getMeasure() + "</td>";
        String tableRowWithDataEnd = tableColumnMeasureData + "</tr>";
        String tableEnd = tableRowWithDataEnd + "</table>";
        String threeLineBreaks = tableEnd + "<br><br><br>";
        // Section headings use 30px, smaller than the 40px title.
        String einsatzort = threeLineBreaks +"<p style=\"font-size:30px;margin:0" + "\">" + getString(R.string.field_data) + "</p>";
        String description = einsatzort + "<p>" + getString(R.string.description) + " " + deliveryNote.getFieldDescription() + "</p>";
        // The PDF uses a fixed "ha" suffix, while the screen uses the hectare_unit string
        // resource.
        String size = description +"<p>" + getString(R.string.field_size) + " " + deliveryNote.getFieldSize() + " ha</p>";
        String oneLineBreak2 = size + "<br>";
        String grower = oneLineBreak2 +"<p style=\"font-size:30px;margin:0" + "\">" + getString(R.string.grower_data) + "</p>";
        String growerName = grower + "<p>" + getString(R.string.name) + " " + deliveryNote.getGrowerFullName() + "</p>";
        String growerStreet = growerName + "<p>" + getString(R.string.street) + " " + deliveryNote.getGrowerStreet() + "</p>";
        // Post code and city are joined with a space, as on screen.
        String growerCity = growerStreet + "<p>" + getString(R.string.place) + " " + deliveryNote.getGrowerPostCode() + " " + deliveryNote.getGrowerCity() + "</p>";
        String growerTelNumber = growerCity + "<p>" + getString(R.string.telephone_number) + " " + deliveryNote.getGrowerTelNumber() + "</p>";
        String growerMobileNumber = growerTelNumber + "<p>" + getString(R.string.mobile_number) + " " + deliveryNote.getGrowerMobileNumber() + "</p>";
        return growerMobileNumber;
    }

    /**
     * Fills the on-screen fields from the same note as the PDF, plus the destination country code,
     * which the PDF leaves out. Post code and city are joined with a space.
     */
    private void initializeUIComponents() {
        // Uses the same shared formatter, so the screen and PDF dates read alike.
        String dateString = dateFormat.format(deliveryNote.getCreationDate());

        idTextView.setText(deliveryNote.getIdRef());
        dateTextView.setText(dateString);

        vehicleIdTextView.setText(deliveryNote.getVehicleId());

        destinationCompanyNameTextView.setText(deliveryNote.getDestinationCompanyName());
        destinationContactNameTextView.setText(deliveryNote.getDestinationContactName());
        destinationCompanyCityTextView.setText(deliveryNote.getDestinationPostCode() + " " + deliveryNote.getDestinationCity());
        destinationStreetTextView.setText(deliveryNote.getDestinationStreet());
        destinationCountryCodeTextView.setText(deliveryNote.getDestinationCountryCode());

        ownCompanyNameTextView.setText(deliveryNote.getClientCompanyName());
        ownStreetTextView.setText(deliveryNote.getClientStreet());
        ownCityTextView.setText(deliveryNote.getClientPostCode() + " " + deliveryNote.getClientCity());

        // String.valueOf turns the numeric amount into text for setText.
        chargeAmountTextView.setText(String.valueOf(deliveryNote.getChargeAmount()));
        chargeUnitTextView.setText(deliveryNote.getChargeUnit());
        chargeItemDescriptionTextView.setText(deliveryNote.getChargeItemDescription());
        measureTextView.setText(deliveryNote.getMeasure());

        growerFullNameTextView.setText(deliveryNote.getGrowerFullName());
        growerStreetTextView.setText(deliveryNote.getGrowerStreet());
        growerCityTextView.setText(deliveryNote.getGrowerPostCode() + " " + deliveryNote.getGrowerCity());
        growerTelNumberTextView.setText(deliveryNote.getGrowerTelNumber());
        growerMobileNumberTextView.setText(deliveryNote.getGrowerMobileNumber());

        fieldDescriptionTextView.setText(deliveryNote.getFieldDescription());
        // Example: a size of 2.5 shows as "2.5" followed by the hectare unit string.
        fieldSizeTextView.setText(deliveryNote.getFieldSize() + " " + getString(R.string.hectare_unit));

        // Hides the rows when the values are null, as the PDF omits them; setText(null) then just
        // leaves the hidden view empty.
        lkwNameContainer.setVisibility(deliveryNote.getLkwName() != null ? View.VISIBLE : View.GONE);
        lkwName.setText(deliveryNote.getLkwName());
        lkwLicensePlateContainer.setVisibility(deliveryNote.getLkwLicensePlate() == null ? View.GONE : View.VISIBLE);
        lkwLicensePlate.setText(deliveryNote.getLkwLicensePlate());
    }
}
