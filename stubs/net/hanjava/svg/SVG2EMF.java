// Stand-in for net.hanjava.svg.SVG2EMF, which no package registry serves: written for this project from
// its one caller (EMFConverter). Batik loads the SVG and builds its graphics tree; FreeHEP's EMF writer
// paints that tree into the EMF file, sized to the SVG document.
package net.hanjava.svg;

import java.awt.Dimension;
import java.awt.geom.Dimension2D;
import java.io.File;
import java.io.IOException;

import org.apache.batik.bridge.BridgeContext;
import org.apache.batik.bridge.DocumentLoader;
import org.apache.batik.bridge.GVTBuilder;
import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.gvt.GraphicsNode;
import org.freehep.graphicsio.emf.EMFGraphics2D;
import org.w3c.dom.Document;

public class SVG2EMF {
    public static void convert(String svgUri, File emfFile) throws IOException {
        UserAgentAdapter userAgent = new UserAgentAdapter();
        DocumentLoader documentLoader = new DocumentLoader(userAgent);
        BridgeContext bridgeContext = new BridgeContext(userAgent, documentLoader);
        Document document = documentLoader.loadDocument(svgUri);
        GraphicsNode graphicsNode = new GVTBuilder().build(bridgeContext, document);
        Dimension2D size = bridgeContext.getDocumentSize();

        EMFGraphics2D emfGraphics = new EMFGraphics2D(emfFile,
                new Dimension((int) Math.ceil(size.getWidth()), (int) Math.ceil(size.getHeight())));
        emfGraphics.startExport();
        graphicsNode.paint(emfGraphics);
        emfGraphics.endExport();
        bridgeContext.dispose();
    }
}
