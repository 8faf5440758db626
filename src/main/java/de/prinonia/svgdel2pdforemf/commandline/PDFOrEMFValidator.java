/*
 * JCommander value validator for -outformat that accepts only the exact lowercase "emf" or "pdf".
 * Any other value throws a ParameterException, which main reports with the usage line.
 */
package de.prinonia.svgdel2pdforemf.commandline;

import com.beust.jcommander.IValueValidator;
import com.beust.jcommander.ParameterException;

public class PDFOrEMFValidator implements IValueValidator<String> {
    @Override
    public void validate(String name, String value) throws ParameterException {
        if (name.equals("-outformat") && !(value.equals("emf") || value.equals("pdf")))
            throw new ParameterException("-outformat must be one of: emf || pdf");
    }
}
