package net.belvador.hermes.remote.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.belvador.hermes.remote.Repository;
import net.belvador.hermes.util.IoUtil;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * A class that parses an XML repository manifest file and returns the
 * repository to which the manifest file belongs.
 * 
 */

public class RepositoryParser {

    // ------------------------------------------ constants and local fields --
    
    private static final Logger logger = Logger.getLogger("hermes.logger");
    
    private static final String REPOSITORY_DTD_1_0 = loadPluginDtd("1_0");

    private final SAXParserFactory parserFactory;
    
    private final EntityResolver entityResolver;

    
    // ------------------------------------------------------- static methods --

    private static String loadPluginDtd(final String version) {
        try {
            Reader in = new InputStreamReader(RepositoryParser.class.getResourceAsStream("repository_" + version + ".dtd"), "UTF-8");
            try {
                StringBuilder sBuf = new StringBuilder();
                char[] cBuf = new char[64];
                int read;
                while ((read = in.read(cBuf)) != -1) {
                    sBuf.append(cBuf, 0, read);
                }
                return sBuf.toString();
            } finally {
                in.close();
            }
        } catch (IOException ioe) {
            logger.log(Level.SEVERE, "can't read plug-in DTD file of version " + version, ioe);
            return null;
        }
    }

    private static EntityResolver getDtdEntityResolver() {
        return new EntityResolver() {

            /**
             * Resolves the public ID to the repository manifest DTD file
             * included in the JAR archive.
             * <p>
             * Beside the fact that the STRING representation of the DTD is
             * returned as {@link StringReader} instance, the system ID is
             * ignored.
             *
             * @param publicId
             *        the public ID of the DTD to load
             *
             * @param systemId
             *        unused dummy parameter
             *
             * @return
             *        the repository manifest DTD or {@code null} if the public
             *        ID does not match or the DTD cannot be loaded
             */

            @Override
            public InputSource resolveEntity(final String publicId, final String systemId) {
                if (publicId == null) {
                    logger.info("can't resolve entity, public ID is NULL, systemId=" + systemId);
                    return null;
                }
                if (REPOSITORY_DTD_1_0 == null) {
                    return null;
                }
                if (publicId.equals("-//HUF//Java Update-Repository Manifest 1.0")) {
                    logger.info("entity resolved to repository manifest DTD, publicId=" + publicId + ", systemId=" + systemId);
                    return new InputSource(new StringReader(REPOSITORY_DTD_1_0));
                } else {
                    logger.info("entity not resolved, publicId=" + publicId + ", systemId=" + systemId);
                    return null;
                }
            }
        };
    }

    // ------------------------------------------------------------ instance --

    /**
     * Creates a new instance of this class.
     *
     * @param  isValidating
     *         {@code true} if the plug-in manifests should be validated
     */

    public RepositoryParser(final boolean isValidating) {
        this.parserFactory = SAXParserFactory.newInstance();
        parserFactory.setValidating(isValidating);
        this.entityResolver = (isValidating ? getDtdEntityResolver() : null);
        logger.info("got SAX parser factory - " + parserFactory);
    }

    /**
     * Parses an update arena manifest and returns the result as an object of
     * the class {@link Repository}.
     *
     * @param  url
     *         the URL of the manifest file to read
     *
     * @return
     *         the repository manifest data
     *
     * @throws ParserConfigurationException
     *         if a SAX parser cannot be created
     *
     * @throws SAXException
     *         if parsing errors occur
     *
     * @throws IOException
     *         if an I/O error occurs reading from the given input stream
     */

    public Repository parseManifest(final URL url) throws ParserConfigurationException, SAXException, IOException {
        RepositoryHandler handler = new RepositoryHandler(entityResolver, url.toExternalForm());
        InputStream strm = IoUtil.getResourceInputStream(url);
        try {
            parserFactory.newSAXParser().parse(strm, handler);
        } finally {
            strm.close();
        }
        return handler.getResult();
    }

}
