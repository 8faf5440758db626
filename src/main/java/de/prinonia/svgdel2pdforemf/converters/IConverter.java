/*
 * Common conversion call, taking the original input name plus the temp SVG's name and File.
 */
package de.prinonia.svgdel2pdforemf.converters;

import java.io.File;

public interface IConverter {
    void convert(String inFileName, String tmpFileName, File tmpFile);
}
