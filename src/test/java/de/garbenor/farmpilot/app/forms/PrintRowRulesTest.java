/*
 * Checks two text rules of single printer rows: a null value yields a blank line, and umlauts and
 * ß are spelled out.
 */
package de.garbenor.farmpilot.app.forms;

import static org.junit.Assert.assertEquals;

import de.garbenor.farmpilot.app.AppTestRunner;
import de.garbenor.farmpilot.app.printing.FarmpilotBixolonPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class PrintRowRulesTest {

    @Test
    public void aMissingValuePrintsABlankLine() {
        // A null text still yields a row holding just "\n", so one line is fed rather than none.
        assertEquals("\n", FarmpilotBixolonPrinter.Companion.createTextPrintRow1(null, false).getData());
    }

    @Test
    public void umlautsArePrintedAsLetterPairs() {
        // Each special letter becomes two letters: ö→oe, ß→ss and Ä→Ae, so "Größe Äpfel" prints as
        // "Groesse Aepfel".
        assertEquals("Groesse Aepfel\n", FarmpilotBixolonPrinter.Companion.createTextPrintRow1("Größe Äpfel", false).getData());
    }
}
