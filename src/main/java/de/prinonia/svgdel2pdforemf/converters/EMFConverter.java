/*
 * Writes an EMF file next to the input by running SVG2EMF on the cleaned temp SVG, then deletes
 * the temp file.
 */
package de.prinonia.svgdel2pdforemf.converters;

import java.io.File;
import java.io.IOException;

import net.hanjava.svg.SVG2EMF;

public class EMFConverter implements IConverter {
    @Override
    public void convert(String inFileName, String tmpFileName, File tmpFile) {
        convertToEMF(inFileName, tmpFileName, tmpFile);
    }

    private void convertToEMF(String inFileName, String tmpFileName, File tmpFile) {
        try {
            // Strips a trailing ".svg" in any case before appending: "Plan.SVG" gives "Plan.emf",
            // while "plan.xml" gives "plan.xml.emf".
            String outFileName = inFileName.replaceFirst("(?i)\\.svg$", "") + ".emf";
            // The temp file is passed as a file URI string.
            SVG2EMF.convert(new File(tmpFileName).toURI().toString(), new File(outFileName));
            // Reached only when conversion does not throw, so after an IOException the temp file
            // remains.
            tmpFile.delete();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }
}
