package de.garbenor.farmpilot.app.parser.measure;

import de.garbenor.farmpilot.app.greendao.extended.DaoFactoryMeasureXml;
import de.garbenor.farmpilot.app.greendao.generatedMeasure.MeasureFormTemplate;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.json.JSONArray;
import org.json.JSONException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Splits measure XML into one MeasureFormTemplate per MAT element.
 */
public class MeasureParser {

    /**
     * Parses the given xmlString and splits it into MeasureForm objects. Use if Measure XML data is received.
     *
     * @param xmlString
     * @return List of MeasureForms
     */
    public static List<MeasureFormTemplate> parseMeasureXmlIntoDB(String xmlString) {

        List<MeasureFormTemplate> measureFormTemplates = new ArrayList<MeasureFormTemplate>();

        try {

            final SAXBuilder builder = new SAXBuilder();
            // never resolve external entities
            builder.setExpandEntities(false);
            builder.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });
            // Any parse or build exception is printed and gives null, even when some templates
            // were already built.
            final Element rootElement = builder.build(new StringReader(xmlString)).getRootElement();
            final XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

            // Loop over all MAT-ELEMENTS
            for (Element el : rootElement.getChildren("MAT")) {

                final String matGuid = el.getAttributeValue("B");
                final String matTitle = el.getAttributeValue("C");
                final String matDescription = el.getAttributeValue("D");
                // The whole MAT element is kept as pretty-printed XML in the template.
                final String matContent = outputter.outputString(el);

                MeasureFormTemplate measureForm = new MeasureFormTemplate();
                // A null id leaves key assignment to the database.
                measureForm.set_id(null);
                measureForm.setGuid(matGuid);
                measureForm.setName(matTitle);
                measureForm.setDescription(matDescription);
                measureForm.setMeasureXML(matContent);
                // Parsed templates are always selectable, which matters after older generic ones
                // are made unselectable.
                measureForm.setIsSelectable(true);

                measureFormTemplates.add(measureForm);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return measureFormTemplates;

    }

    /**
     * Returns null for null or empty input, and for XML that fails to parse. Only the first array element is read as XML. When
     * replaceOldTemplates is set, existing generic templates are made unselectable before the new
     * ones are stored.
     */
    public static List<MeasureFormTemplate> evaluateMeasureTemplateUpdate(String jsonTemplates, boolean replaceOldTemplates) throws JSONException {

        List<MeasureFormTemplate> parsedTemplates = null;
        if (jsonTemplates != null && !"".equals(jsonTemplates)) {
            final JSONArray templates = new JSONArray(jsonTemplates);
            final String xmlString = templates.getString(0);
            parsedTemplates = parseMeasureXmlIntoDB(xmlString);
            if (parsedTemplates == null) {
                return null;
            }

            if (replaceOldTemplates) {
                DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().makeAllGenericTemplatesUnselectable();
            }

            // Now update or insert all MeasureFormTemplates
            for (MeasureFormTemplate template : parsedTemplates) {
                DaoFactoryMeasureXml.getInstanceProductive().getExtendedMeasureFormTemplateDao().insertOrReplace(template);

            }

        }
        return parsedTemplates;
    }

}
