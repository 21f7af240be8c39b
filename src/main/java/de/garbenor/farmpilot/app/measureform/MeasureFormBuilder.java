/*
 * Turns a measure form's stored XML into on-screen entries and writes their state back. A factory
 * method first picks or creates the MeasureForm, and createMeasureFormByXML then parses its XML.
 * It adds one entry per typed MDT child to the parent layout and collects the value-holding
 * entries in formElements. clearForm, the required-field check, saveMeasureForm and
 * printMeasureForm then work on those entries and on rootMeasureXML. They rely on
 * createMeasureFormByXML having run first.
 */
package de.garbenor.farmpilot.app.measureform;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;

import de.garbenor.farmpilot.app.enums.CustomerIdentification;
import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Pile;
import de.garbenor.farmpilot.app.greendao.generatedIsoXml.Task;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureForm;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;
import de.garbenor.farmpilot.app.printing.PrintingInterface;
import de.garbenor.farmpilot.app.tasks.TaskHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MeasureFormBuilder {

    /**
     * Child element name of the form root; each such element becomes one entry, its attribute "C"
     * holding one of the type strings below.
     */
    public final static String TAG_MDT = "MDT";
    public final static String FORM_TYPE_HEADER = "header";
    public final static String FORM_TYPE_MULTILINE = "multiline";
    public final static String FORM_TYPE_TEXT = "text";
    public final static String FORM_TYPE_SIGNATURE = "signature";
    public final static String FORM_TYPE_DECIMAL = "decimal";
    public final static String FORM_TYPE_CHECKBOX = "check";
    public final static String FORM_TYPE_DATE = "date";
    public final static String FORM_TYPE_DATETIME = "datetime";
    public final static String FORM_TYPE_TIME = "time";
    public final static String FORM_TYPE_CODESCAN = "codescan";
    public final static String FORM_TYPE_NUMERIC = "numeric";
    public final static String FORM_TYPE_NUMERIC_RANGE = "numericRange";
    public final static String FORM_TYPE_COUNTER = "counter";
    public final static String FORM_TYPE_LIST = "list";
    public final static String FORM_TYPE_GEOLOCATION = "geolocation";

    public static final String TAG = MeasureFormBuilder.class.getSimpleName();
    private Context context;
    /**
     * Every entry except headers, in XML order; clearForm and the required-field check iterate
     * only over these.
     */
    private List<AMeasureFormEntry> formElements = new ArrayList<>();
    /**
     * Set by createMeasureFormByXML and left null if parsing fails before it. Later methods that
     * need it either return early or cannot run.
     */
    Element rootMeasureXML;

    private MeasureForm measureForm;
    private Task task;
    /**
     * When true, the factory does not persist the form and saveMeasureForm does nothing.
     */
    boolean isReadOnly;

    public MeasureForm getMeasureForm() {
        return measureForm;
    }

    /**
     * Instances come only from the static factories, which set context and measureForm.
     */
    private MeasureFormBuilder() {
    }


    /**
     * Without a given form, a new one is created from the template with a null task. Either way
     * the form is stored at once with insertOrReplace.
     */
    public static MeasureFormBuilder createInstanceWithoutTaskReference(MeasureFormTemplate formTemplate, MeasureForm measureForm, Context context) {
        MeasureFormBuilder measureFormBuilder = new MeasureFormBuilder();
        measureFormBuilder.context = context;
        if (measureForm != null) {
            measureFormBuilder.measureForm = measureForm;
        } else {
            measureFormBuilder.measureForm = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().createMeasureForm(null, formTemplate);
        }
        DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().insertOrReplace(measureFormBuilder.measureForm);
        return measureFormBuilder;

    }

    public static MeasureFormBuilder createInstanceWithTaskReference(MeasureFormTemplate formTemplate, MeasureForm measureForm, Context context, Task task, boolean isReadOnly) {
        return createInstanceWithTaskReference(formTemplate, measureForm, context, task, null, isReadOnly);
    }

    /**
     * Uses the given form first, else creates one from the template for this task. With neither,
     * measureForm stays null and only a warning is logged. Nothing is persisted when read-only.
     */
    public static MeasureFormBuilder createInstanceWithTaskReference(MeasureFormTemplate formTemplate, MeasureForm measureForm, Context context, Task task, TaskHandler.RequiredFormSubmittedCallback requiredFormsSumbittedCallback, boolean isReadOnly) {
        MeasureFormBuilder measureFormBuilder = new MeasureFormBuilder();
        measureFormBuilder.context = context;
        measureFormBuilder.task = task;
        measureFormBuilder.isReadOnly = isReadOnly;

        if (measureForm != null) {
            measureFormBuilder.measureForm = measureForm;
        } else if (formTemplate != null) {
            measureFormBuilder.measureForm = DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().createMeasureForm(task, formTemplate);
        } else {
            Log.w(TAG, "createInstanceWithTaskReference() --> measureForm and template are null... can't create measureForm");
        }
        if (!isReadOnly) {
            if (measureFormBuilder.measureForm != null) {
                DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().insertOrReplace(measureFormBuilder.measureForm);
            }
        }
        return measureFormBuilder;
    }

    /**
     * Needs rootMeasureXML, so it can only be called after createMeasureFormByXML has parsed the
     * form. True only when attribute "B" is exactly "GROUNDSAMPLE".
     */
    public boolean isGroundSampleForm() {
        boolean isGroundSampleForm = false;
        Attribute attribute = rootMeasureXML.getAttribute("B");
        if (attribute != null) {
            String categoryName = attribute.getValue();
            if (categoryName != null && categoryName.equals("GROUNDSAMPLE")) {
                isGroundSampleForm = true;
            }
        }
        return isGroundSampleForm;
    }

    @SuppressWarnings("unchecked")
    public void createMeasureFormByXML(LinearLayout parentLayout) {
        try {
            // Parses the form's stored XML, so measureForm must be non-null here; a null form ends
            // up in the catch below.
            StringReader stringReader = new StringReader(measureForm.getMeasureXML());
            SAXBuilder builder = new SAXBuilder();
            // never load external entities or DTDs referenced by the form XML
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            Document doc = builder.build(stringReader);
            rootMeasureXML = doc.getRootElement();
            int pileCounter = 0;
            boolean isStartPile = true;
            // Copied into a new list, so every geolocation entry sees the same piles even when the
            // task has no partfield; in that case the list is empty and no pile fallback happens.
            List<Pile> piles = new ArrayList<>();
            if(task!=null && task.getPartfield()!=null && task.getPartfield().getPiles()!=null) {
                piles.addAll(task.getPartfield().getPiles());
            }
            // MDT elements with an unknown "C" value match no branch and are skipped silently.
            for (Element MDT : rootMeasureXML.getChildren(TAG_MDT)) {
                if (MDT.getAttributeValue("C") == null) {
                    Log.w(TAG, "createMeasureFormByXML() --> MDT without type attribute skipped");
                    continue;
                }
                if (MDT.getAttributeValue("C").equals(FORM_TYPE_HEADER)) {
                    // The header is added to the layout but not to formElements, so it takes no
                    // part in clearing or required checks.
                    HeaderMeasureFormEntry headerMeasureFormEntry = new HeaderMeasureFormEntry(context, parentLayout, MDT);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_MULTILINE)) {
                    MultiLineMeasureFormEntry multiLineMeasureFormEntry = new MultiLineMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(multiLineMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_TEXT)) {
                    TextFieldMeasureFormEntry textFieldMeasureFormEntry = new TextFieldMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(textFieldMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_SIGNATURE)) {
                    SignatureFieldMeasureFormEntry signatureFieldMeasureFormEntry = new SignatureFieldMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(signatureFieldMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_DECIMAL)) {
                    DecimalMeasureFormEntry decimalMeasureFormEntry = new DecimalMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(decimalMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_NUMERIC)) {
                    NumericMeasureFormEntry numericMeasureFormEntry = new NumericMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(numericMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_NUMERIC_RANGE)) {
                    NumericRangeMeasureFormEntry numericrangeRegExMeasureFormEntry = new NumericRangeMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(numericrangeRegExMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_COUNTER)) {
                    CounterMeasureFormEntry counterMeasureFormEntry = new CounterMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(counterMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_CHECKBOX)) {
                    CheckboxMeasureFormEntry checkboxMeasureFormEntry = new CheckboxMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(checkboxMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_DATE)) {
                    DateMeasureFormEntry dateMeasureFormEntry = new DateMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(dateMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_DATETIME)) {
                    DateTimeMeasureFormEntry dateTimeMeasureFormEntry = new DateTimeMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(dateTimeMeasureFormEntry);
                } else if (MDT.getAttributeValue("C").equals(FORM_TYPE_TIME)) {
                    TimeMeasureFormEntry timeMeasureFormEntry = new TimeMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(timeMeasureFormEntry);
                }else if (MDT.getAttributeValue("C").equals(FORM_TYPE_CODESCAN)) {
                    BarcodeMeasureFormEntry barcodeMeasureFormEntry = new BarcodeMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(barcodeMeasureFormEntry);
                }else if (MDT.getAttributeValue("C").equals(FORM_TYPE_LIST)) {
                    SpinnerMeasureFormEntry spinnerMeasureFormEntry = new SpinnerMeasureFormEntry(context, parentLayout, MDT);
                    formElements.add(spinnerMeasureFormEntry);
                }else if (MDT.getAttributeValue("C").equals(FORM_TYPE_GEOLOCATION)) {
                    // Each geolocation entry receives the current pile index and whether it starts
                    // a pile.
                    GeoLocationMeasureFormEntry geoLocationMeasureFormEntry= new GeoLocationMeasureFormEntry(context, parentLayout, MDT, piles,pileCounter,isStartPile);
                    formElements.add(geoLocationMeasureFormEntry);

                    // NZ uses two geolocation entries (start and end) per pile
                    if(!isStartPile || CustomerIdentification.getFarmpilotCustomerIdentification()!= CustomerIdentification.NZ){
                        pileCounter++;
                    }
                    isStartPile=!isStartPile;
                }

            }
        } catch (Exception e) {
            // Any parse or construction error ends the loop here. Entries built before the error
            // stay in place, and rootMeasureXML may still be null.
            Log.e(TAG, "createMeasureFormByXML() --> could not build form from XML", e);
        }
    }

    /**
     * Resets only the entries in formElements. Stored XML changes only when updateXml or
     * saveMeasureForm runs later.
     */
    public void clearForm() {
        for (AMeasureFormEntry measureFormEntry : formElements) {
            measureFormEntry.resetValue();
        }
    }

    /**
     * Stops at the first empty required entry. An empty formElements list counts as all filled.
     */
    public boolean checkIfAllRequiredFieldsAreFilled() {
        boolean allRequiredFieldsFilled = true;
        for (AMeasureFormEntry measureFormEntry : formElements) {
            if (measureFormEntry.isRequiredFieldEmpty()) {
                allRequiredFieldsFilled = false;
                break;
            }

        }
        return allRequiredFieldsFilled;
    }

    /**
     * Does nothing before the XML has been parsed. Otherwise it first serialises the tree, then
     * records the required-field result on the form.
     */
    public void updateXMLAndCheckRequirdFilled() {
        if (rootMeasureXML == null) {
            return;
        }
        updateXml();
        boolean allRequiredFieldsFilled = checkIfAllRequiredFieldsAreFilled();
        measureForm.setAllRequiredFieldsFilled(allRequiredFieldsFilled);
    }

    /**
     * Serialises the whole rootMeasureXML tree back into the form's stored XML, so whatever the
     * entries wrote into their MDT elements reaches measureForm only through this step.
     */
    private void updateXml() {
        if (rootMeasureXML == null) {
            return;
        }
        XMLOutputter xmlOut = new XMLOutputter(Format.getPrettyFormat());
        String xmlString = xmlOut.outputString(rootMeasureXML);
        measureForm.setMeasureXML(xmlString);
    }

    /**
     * Persists only editable forms; the XML and the all-required flag are refreshed just before
     * the insertOrReplace.
     */
    public void saveMeasureForm() {
        if (!isReadOnly) {
            updateXMLAndCheckRequirdFilled();
            DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormDao().insertOrReplace(measureForm);
        }
    }

    /**
     * Refreshes the stored XML before printing, regardless of isReadOnly. If the XML was never
     * parsed, updateXml returns and the previously stored XML is printed.
     */
    void printMeasureForm() {
        updateXml();
        PrintingInterface.printMeasureForm(measureForm, task);
    }

}
