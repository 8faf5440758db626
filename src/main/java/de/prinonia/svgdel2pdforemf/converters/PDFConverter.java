/*
 * Turns the cleaned temp SVG into a PDF beside the input, using FOP's PDFTranscoder through
 * Batik's transcoder input and output types. convert builds the output name and catches both
 * exception types, printing their stack traces. convertToPDF does the transcoding and removes the
 * temp file.
 */
package de.prinonia.svgdel2pdforemf.converters;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.fop.svg.PDFTranscoder;

public class PDFConverter implements IConverter {
    @Override
    public void convert(String inFileName, String tmpFileName, File tmpFile) {
        try {
            // A trailing ".svg" in any case is replaced, so "map.svg" gives "map.pdf" and
            // "map.SVG" gives "map.pdf".
            String outFilename = inFileName.replaceFirst("(?i)\\.svg$", "") + ".pdf";
            convertToPDF(tmpFileName, tmpFile, outFilename);
        }
        catch (FileNotFoundException exc) {
            exc.printStackTrace();
        }
        catch (TranscoderException exc) {
            exc.printStackTrace();
        }
    }

    private void convertToPDF(String tmpFileName, File tmpFile, String outFileName) throws FileNotFoundException,	TranscoderException {
        PDFTranscoder pdfTranscoder = new PDFTranscoder();
        pdfTranscoder.setLogger(null);

        // Input is read from the File object; the tmpFileName argument is not used here.
        TranscoderInput transcoderInput = new TranscoderInput(new FileInputStream(tmpFile));
        TranscoderOutput transcoderOutput = new TranscoderOutput(new FileOutputStream(new File(outFileName)));
        pdfTranscoder.transcode(transcoderInput, transcoderOutput);
        // Runs only after transcode returns normally, so a TranscoderException leaves the temp
        // file on disk.
        tmpFile.delete();
    }
}
