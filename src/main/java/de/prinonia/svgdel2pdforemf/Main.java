/*
 * Command-line tool that takes each given file, or each file directly inside a given directory
 * that probes as SVG, and streams it through StAX. While streaming, it drops text events that
 * contain the pattern and rewrites a single-value dash array on g elements, writing the result to
 * a sibling ".tmp" file. That file is then handed to an EMF or PDF converter. In main, JCommander
 * fills the three public fields before processFiles runs. For each file, processSVG must finish
 * before convert, because the converter reads the temp file and then deletes it.
 */
package de.prinonia.svgdel2pdforemf;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.ParameterException;

import de.prinonia.svgdel2pdforemf.commandline.PDFOrEMFValidator;
import de.prinonia.svgdel2pdforemf.converters.EMFConverter;
import de.prinonia.svgdel2pdforemf.converters.IConverter;
import de.prinonia.svgdel2pdforemf.converters.PDFConverter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

public class Main {
    /**
     * MIME type that Files.probeContentType must report, compared ignoring case, for a directory
     * entry to be processed.
     */
    private static final String CONTENT_TYPE_IMAGE_SVG_XML = "image/svg+xml";
    /**
     * Shared instance, created on the first getInstance call and returned on every later one.
     */
    private static Main _instance;

    /**
     * When the option is absent this stays null, so isTextToDelete never matches and files are
     * only dash-corrected and converted.
     */
    @Parameter(names = "-pattern", description = "pattern to delete from inputfile")
    public String _deleteIfContained;

    /**
     * Checked by PDFOrEMFValidator during parsing, so only "emf" or "pdf" reach
     * removeTextAndConvertToOutformat.
     */
    @Parameter(names = "-outformat", required = true, validateValueWith = PDFOrEMFValidator.class, description = "Outputformat. One of \"emf\" or \"pdf\"")
    public String _convertTo;

    /**
     * Unnamed arguments: each is either a file path or a directory whose immediate entries are
     * scanned.
     */
    @Parameter(description = "inputfiles")
    public List<String> _inFileNames;

    /**
     * Chosen again for every file from _convertTo.
     */
    private IConverter _converter;

    protected Main() {
    }

    public static Main getInstance() {
        if (_instance == null) {
            _instance = new Main();
        }
        return _instance;
    }

    /**
     * A parse or validation failure prints the usage line and the message, and no file is
     * processed.
     */
    public static void main(String[] args)  throws InterruptedException {
        System.out.println("Removes text entries in SVG file that contain given text and transforms the result to pdf or emf.");

        Main instance = Main.getInstance();
        try {
            // Constructing JCommander parses args into the instance's annotated fields and runs
            // the validator, throwing ParameterException on a missing or invalid -outformat.
            new JCommander(instance, args);
            System.out.println("Transforming to: " + instance._convertTo);
            instance.processFiles();
        }
        catch (ParameterException paramExc) {
            System.out.println("Usage: conv [-pattern pattern to delete] -outformat emf | pdf files");
            System.out.println(paramExc.getMessage());
        }
    }

    protected void processFiles() throws FactoryConfigurationError, InterruptedException {
        for (String curFilename : _inFileNames) {
            File inFile = new File(curFilename);
            // Directories are scanned one level deep; subdirectories fail isFile and are skipped.
            // An IOException while listing is printed, the rest of that directory is skipped, and
            // the loop goes on with the next argument.
            if (inFile.isDirectory()) {
                try {
                    DirectoryStream<Path> directoryEntries = Files.newDirectoryStream(inFile.toPath());

                    for (Path curPath : directoryEntries) {
                        File curFile = curPath.toFile();

                        if (curFile.isFile()) {
                            // probeContentType can return null when the type cannot be determined,
                            // and such files are skipped.
                            String contentType = Files.probeContentType(curPath);
                            if (contentType != null && contentType.equalsIgnoreCase(CONTENT_TYPE_IMAGE_SVG_XML)) {
                                removeTextAndConvertToOutformat(curFile.getAbsolutePath(), _deleteIfContained);
                            }
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else {
                // Plain paths are converted without any content-type check.
                removeTextAndConvertToOutformat(curFilename, _deleteIfContained);
            }
        }
    }

    private void removeTextAndConvertToOutformat(String inFileName, String deleteIfContained)  throws FactoryConfigurationError, InterruptedException {
        System.out.println("Working on: " + inFileName);

        // For example, "a.svg" gives "a.svg.tmp", which FileOutputStream overwrites if it already
        // exists.
        String tmpFileName = inFileName + ".tmp";
        File tmpFile = processSVG(inFileName, tmpFileName, deleteIfContained);

        if (_convertTo.equals("emf")) {
            _converter = new EMFConverter();
        }
        else if (_convertTo.equals("pdf")) {
            _converter = new PDFConverter();
        }

        // The converter derives the output name from inFileName, not from the temp name.
        _converter.convert(inFileName, tmpFileName, tmpFile);
    }

    /**
     * On FileNotFoundException, XMLStreamException or IOException, the stack trace is printed and
     * the File for the possibly partial temp file is still returned.
     */
    protected File processSVG(String inFileName, String tmpFileName, String deleteIfContained) throws FactoryConfigurationError {
        XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
        // Turns off DTD support, so the reader does not process the document's DTD.
        xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
        XMLEventFactory xmlEventFactory = XMLEventFactory.newFactory();

        File tmpFile = new File(tmpFileName);

        try {
            FileOutputStream fileOutputStream = new FileOutputStream(tmpFile);
            XMLEventWriter xmlEventWriter = xmlOutputFactory.createXMLEventWriter(fileOutputStream);
            XMLEventReader xmlEventReader = xmlInputFactory.createXMLEventReader(inFileName, new FileInputStream(inFileName));

            boolean doWrite = false;
            while (xmlEventReader.hasNext()) {
                XMLEvent xmlEvent = xmlEventReader.nextEvent();

                // A matching character event is dropped whole, so its enclosing text element is
                // still written, only without that text. The match is case-sensitive: pattern
                // "draft" drops "draft copy" but keeps "Draft copy".
                doWrite = !isTextToDelete(xmlEvent, deleteIfContained);
                // Runs on every event, including dropped ones, and only g start elements are
                // changed.
                xmlEvent = correctDashedLines(xmlEventFactory, xmlEvent);

                if (!doWrite) {
                    doWrite = true;
                    continue;
                }
                else {
                    xmlEventWriter.add(xmlEvent);
                }
            }
            // The writer is flushed and closed before the underlying stream, so buffered events
            // reach the file.
            xmlEventWriter.flush();
            xmlEventWriter.close();
            fileOutputStream.close();
            xmlEventReader.close();		
        }
        catch (FileNotFoundException | XMLStreamException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return tmpFile;
    }

    /**
     * For start elements with local name g, in any namespace, rebuilds the event with the same
     * name and namespaces and with the attribute list passed through
     * replaceIncorrectDashlineAttribute. All other events are returned unchanged.
     */
    private XMLEvent correctDashedLines(XMLEventFactory xmlEventFactory, XMLEvent xmlEvent) {
        if (xmlEvent.isStartElement()) {
            StartElement startElement = xmlEvent.asStartElement();
            if (startElement.getName().getLocalPart().equals("g")) {
                Iterator attributeIterator = replaceIncorrectDashlineAttribute(startElement.getAttributes(), xmlEventFactory);
                xmlEvent = xmlEventFactory.createStartElement(startElement.getName(), attributeIterator, startElement.getNamespaces());
            }
        }
        return xmlEvent;
    }

    // Rewrites a single-value stroke-dasharray "5" into the explicit pair "5, 5".
    private Iterator replaceIncorrectDashlineAttribute(Iterator attributes, XMLEventFactory xmlEventFactory) {
        // Only the exact value "5" is rewritten; "10", "5 " or "5,5" pass through unchanged, and
        // attribute order is kept.
        ArrayList<Object> attributeList = new ArrayList<Object>();
        while (attributes.hasNext()) {
            Attribute curAttr = (Attribute)attributes.next();
            if (curAttr.getName().getLocalPart().equals("stroke-dasharray") && curAttr.getValue().equals("5")) {
                curAttr = xmlEventFactory.createAttribute(curAttr.getName(), "5, 5");
            }
            attributeList.add(curAttr);
        }
        return attributeList.iterator();
    }

    /**
     * Returns true only for character events whose data contains the pattern; a null pattern never
     * matches.
     */
    private boolean isTextToDelete(XMLEvent xmlEvent, String deleteIfContained) {
        if (deleteIfContained != null && xmlEvent.isCharacters()) {
            Characters characters = xmlEvent.asCharacters();
            String text = characters.getData();
            if (text.contains(deleteIfContained)) {
                return true;
            }
        }
        return false;
    }
}
