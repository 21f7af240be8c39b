/*
 * Wires the delivery note detail fragment to its layout. The constructor looks up each required
 * view inside the given root and stores it in the matching fragment field, then attaches a click
 * listener that forwards to onDismissClicked. unbind reverses this by nulling every stored field
 * and detaching that listener, so the fragment keeps no view references once its layout is gone.
 * The constructor must run against an inflated layout before the fragment touches any of these
 * fields, and unbind may be called only once per instance.
 */
package de.garbenor.farmpilot.app.deliverynote;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import de.garbenor.farmpilot.app.R;

public class DeliveryNoteDetailFragment_ViewBinding implements Unbinder {
  /**
   * Kept only so unbind can reach the fragment. unbind sets it to null, which marks the binding as
   * cleared.
   */
  private DeliveryNoteDetailFragment target;

  /**
   * Holds the view that carries the dismiss listener so unbind can remove that listener. The field
   * name contains the number used to look the view up.
   */
  private View view2131230956;

  /**
   * Each lookup throws an exception naming the field if the layout lacks the id.
   * findRequiredViewAsType also fails if the view is not of the stated class, so a layout change
   * that drops or retypes a view breaks here instead of leaving a null field.
   */
  public DeliveryNoteDetailFragment_ViewBinding(final DeliveryNoteDetailFragment target,
      View source) {
    this.target = target;

    View view;
    target.idTextView = Utils.findRequiredViewAsType(source, R.id.idTextView, "field 'idTextView'", TextView.class);
    target.dateTextView = Utils.findRequiredViewAsType(source, R.id.dateTextView, "field 'dateTextView'", TextView.class);
    target.vehicleIdTextView = Utils.findRequiredViewAsType(source, R.id.vehicleIdTextView, "field 'vehicleIdTextView'", TextView.class);
    target.destinationCompanyNameTextView = Utils.findRequiredViewAsType(source, R.id.destinationCompanyNameTextView, "field 'destinationCompanyNameTextView'", TextView.class);
    target.destinationContactNameTextView = Utils.findRequiredViewAsType(source, R.id.destinationContactNameTextView, "field 'destinationContactNameTextView'", TextView.class);
    target.destinationCompanyCityTextView = Utils.findRequiredViewAsType(source, R.id.destinationCompanyCityTextView, "field 'destinationCompanyCityTextView'", TextView.class);
    target.destinationStreetTextView = Utils.findRequiredViewAsType(source, R.id.destinationStreetTextView, "field 'destinationStreetTextView'", TextView.class);
    target.destinationCountryCodeTextView = Utils.findRequiredViewAsType(source, R.id.destinationCountryCodeTextView, "field 'destinationCountryCodeTextView'", TextView.class);
    target.ownCompanyNameTextView = Utils.findRequiredViewAsType(source, R.id.ownCompanyNameTextView, "field 'ownCompanyNameTextView'", TextView.class);
    target.ownStreetTextView = Utils.findRequiredViewAsType(source, R.id.ownStreetTextView, "field 'ownStreetTextView'", TextView.class);
    target.ownCityTextView = Utils.findRequiredViewAsType(source, R.id.ownCityTextView, "field 'ownCityTextView'", TextView.class);
    target.chargeAmountTextView = Utils.findRequiredViewAsType(source, R.id.chargeAmountTextView, "field 'chargeAmountTextView'", TextView.class);
    target.chargeUnitTextView = Utils.findRequiredViewAsType(source, R.id.chargeUnitTextView, "field 'chargeUnitTextView'", TextView.class);
    target.chargeItemDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.chargeItemDescriptionTextView, "field 'chargeItemDescriptionTextView'", TextView.class);
    target.measureTextView = Utils.findRequiredViewAsType(source, R.id.measureTextView, "field 'measureTextView'", TextView.class);
    target.growerFullNameTextView = Utils.findRequiredViewAsType(source, R.id.growerFullNameTextView, "field 'growerFullNameTextView'", TextView.class);
    target.growerStreetTextView = Utils.findRequiredViewAsType(source, R.id.growerStreetTextView, "field 'growerStreetTextView'", TextView.class);
    target.growerCityTextView = Utils.findRequiredViewAsType(source, R.id.growerCityTextView, "field 'growerCityTextView'", TextView.class);
    target.growerTelNumberTextView = Utils.findRequiredViewAsType(source, R.id.growerTelNumberTextView, "field 'growerTelNumberTextView'", TextView.class);
    target.growerMobileNumberTextView = Utils.findRequiredViewAsType(source, R.id.growerMobileNumberTextView, "field 'growerMobileNumberTextView'", TextView.class);
    target.fieldDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.fieldDescriptionTextView, "field 'fieldDescriptionTextView'", TextView.class);
    target.fieldSizeTextView = Utils.findRequiredViewAsType(source, R.id.fieldSizeTextView, "field 'fieldSizeTextView'", TextView.class);
    // The two container fields are fetched as plain View with no type check, so any view type at
    // those ids is accepted. The TextViews inside them are bound separately.
    target.lkwNameContainer = Utils.findRequiredView(source, R.id.lkw_name_container, "field 'lkwNameContainer'");
    target.lkwName = Utils.findRequiredViewAsType(source, R.id.lkw_name, "field 'lkwName'", TextView.class);
    target.lkwLicensePlateContainer = Utils.findRequiredView(source, R.id.lkw_license_plate_container, "field 'lkwLicensePlateContainer'");
    target.lkwLicensePlate = Utils.findRequiredViewAsType(source, R.id.lkw_license_plate, "field 'lkwLicensePlate'", TextView.class);
    // The button ids differ from the field names, for example sendPDFButton fills sendButton, so
    // searching the layout by field name will not find them.
    target.sendButton = Utils.findRequiredViewAsType(source, R.id.sendPDFButton, "field 'sendButton'", Button.class);
    target.saveButton = Utils.findRequiredViewAsType(source, R.id.savePDFButton, "field 'saveButton'", Button.class);
    target.openPdfButton = Utils.findRequiredViewAsType(source, R.id.openPDFButton, "field 'openPdfButton'", Button.class);
    target.printButton = Utils.findRequiredViewAsType(source, R.id.printButton, "field 'printButton'", Button.class);
    target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancelButton, "field 'cancelButton'", Button.class);
    // This view is found by a number rather than an R.id constant and gets no field on the
    // fragment. Its only binding is the click forwarding below.
    view = Utils.findRequiredView(source, 2131230956, "method 'onDismissClicked'");
    view2131230956 = view;
    // ButterKnife's debouncing listener ignores a second click that arrives before the first has
    // been handled on the main thread, so a quick double tap does not run onDismissClicked twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        // target here is the final constructor parameter, not the field, so this call still
        // reaches the fragment after unbind has nulled the field. Only removing the listener in
        // unbind stops it.
        target.onDismissClicked();
      }
    });
  }

  @Override
  public void unbind() {
    DeliveryNoteDetailFragment target = this.target;
    // A second call throws because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.idTextView = null;
    target.dateTextView = null;
    target.vehicleIdTextView = null;
    target.destinationCompanyNameTextView = null;
    target.destinationContactNameTextView = null;
    target.destinationCompanyCityTextView = null;
    target.destinationStreetTextView = null;
    target.destinationCountryCodeTextView = null;
    target.ownCompanyNameTextView = null;
    target.ownStreetTextView = null;
    target.ownCityTextView = null;
    target.chargeAmountTextView = null;
    target.chargeUnitTextView = null;
    target.chargeItemDescriptionTextView = null;
    target.measureTextView = null;
    target.growerFullNameTextView = null;
    target.growerStreetTextView = null;
    target.growerCityTextView = null;
    target.growerTelNumberTextView = null;
    target.growerMobileNumberTextView = null;
    target.fieldDescriptionTextView = null;
    target.fieldSizeTextView = null;
    target.lkwNameContainer = null;
    target.lkwName = null;
    target.lkwLicensePlateContainer = null;
    target.lkwLicensePlate = null;
    target.sendButton = null;
    target.saveButton = null;
    target.openPdfButton = null;
    target.printButton = null;
    target.cancelButton = null;

    // The dismiss view is the only one that had a listener attached here, so it is the only one
    // detached. The other views are simply released.
    view2131230956.setOnClickListener(null);
    view2131230956 = null;
  }
}
