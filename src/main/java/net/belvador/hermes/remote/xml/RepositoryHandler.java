package net.belvador.hermes.remote.xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import net.belvador.hermes.remote.Link;
import net.belvador.hermes.remote.MatchingRule;
import net.belvador.hermes.remote.Repository;
import net.belvador.hermes.remote.Resource;
import net.belvador.hermes.remote.Version;
import net.belvador.hermes.remote.impl.DependencyImpl;
import net.belvador.hermes.remote.impl.PackageImpl;
import net.belvador.hermes.remote.impl.RepositoryImpl;
import net.belvador.hermes.remote.impl.ResourceImpl;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler which reads XML data from an input stream and creates a package
 * repository from that input.
 * 
 */

public class RepositoryHandler extends DefaultHandler
                              implements RepositoryXmlConstants {

    /** The entity resolver for looking up DTDs */
    private final EntityResolver entityResolver;

    /** The logger used by this handler */
    private final Logger logger;
    
    /** The repository location */
    private final String location;
    
    /** The created repository */
    private RepositoryImpl repository;
    
    /** The current resource */
    private ResourceImpl resource;
    
    /** The current package */
    private PackageImpl container;
    
    /** The current property */
    private Property property;
    
    /** The character buffer */
    private StringBuilder charBuffer;

    /** The parsing stack */
    private Stack<String> trace;
    
    
    /**
     * Creates a new instance of this class.
     *
     * @param anEntityResolver
     *        the optional entity resolver to use for looking up DTDs
     *
     * @param aLocation
     *        the repository location
     */
    
    public RepositoryHandler(final EntityResolver anEntityResolver, final String aLocation) {
        this.logger = Logger.getLogger("hermes.logger");
        this.entityResolver = anEntityResolver;
        this.location = aLocation;
        this.charBuffer = new StringBuilder(100);
        this.trace = new Stack<String>();
    }

    /**
     * If an entity resolver is available it is asked to resolve the entity. If
     * there is no entity resolver or if the entity resolver signals that it
     * cannot provide an input source returns an empty input source.
     *
     * @param  publicId
     *         the public ID of the entity to resolve
     *
     * @param  systemId
     *         the system ID of the entity to resolve
     *
     * @return
     *         the resolve input source or an empty input source if this
     *         entity cannot be resolved
     *
     * @throws SAXException
     *         if something goes wrong while trying to resolve the entity (the
     *         exception has been produced by the configured entity resolver)
     */

    @Override
    public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException {
        if (entityResolver != null) {
            try {
                InputSource source = entityResolver.resolveEntity(publicId, systemId);
                // unresolved external entities are never fetched by the parser itself
                return (source != null) ? source : new InputSource(new StringReader(""));
            } catch (SAXException se) {
                throw se;
            } catch (IOException ioe) {
                throw new SAXException("I/O error has occurred - " + ioe, ioe);
            }
        } else {
            logger.log(Level.WARNING, "ignoring publicId=" + publicId + " and systemId=" + systemId);
            return new InputSource(new StringReader(""));
        }
    }

    /**
     * There is no specific reaction on warnings.
     */

    @Override
    public void warning(final SAXParseException e) {
        logger.log(Level.WARNING, "non-fatal error while parsing XML document", e);
    }

    /**
     * If validating is switched on, this method rethrows the exception to stop
     * the parser. If validating is switch off, the error is ignored.
     *
     * @throws SAXException
     *         to rethrow the error
     */

    @Override
    public void error(final SAXParseException e) throws SAXException {
        if (entityResolver != null) {
            logger.log(Level.SEVERE, "failed parsing XML resource in validating mode", e);
            throw e;
        } else {
            logger.log(Level.WARNING, "ignoring parse error", e);
        }
    }

    /**
     * Treats a fatal error as a fatal problem and rethrows the exception.
     *
     * @throws SAXException
     *         to rethrow the error
     */

    @Override
    public void fatalError(final SAXParseException e) throws SAXException {
        logger.log(Level.SEVERE, "failed parsing XML resource", e);
        throw e;
    }
    
    /**
     * Returns the repository created by this parser after the XML document has
     * been read, parsed and analyzed.
     * 
     * @return
     *         the package repository
     */
    
    public Repository getResult() {
        if (repository != null) {
            for (int i = 0; i < repository.getPackageCount(); i++) {
                resolveLocationAndPath(repository.getPackage(i));
            }
        }
        return repository;
    }

    private String getNonNull(String s) {
        // quoted, so that replaceFirst takes backslashes and dollar signs as they are
        return (s == null) ? "" : Matcher.quoteReplacement(s);
    }
    
    private void resolveLocationAndPath(net.belvador.hermes.remote.Package pck) {
        if (pck instanceof PackageImpl) {
            PackageImpl container = (PackageImpl) pck;
            String location = container.getProperty(PackageImpl.PACKAGE_LOCATION);
            if (location != null) {
                location = location.replaceFirst("\\$\\{repository\\}", getNonNull(container.getRepository().getProperty(Repository.REPOSITORY_LOCATION)));
                container.setProperty(PackageImpl.PACKAGE_LOCATION, location);
            }
            String path = container.getProperty(PackageImpl.PACKAGE_PATH);
            if (path != null) {
                path = path.replaceFirst("\\$\\{repository\\}", getNonNull(container.getRepository().getProperty(Repository.REPOSITORY_PATH)));
                container.setProperty(PackageImpl.PACKAGE_PATH, path);
            }
            for (int i = 0; i < container.getResourceCount(); i++) {
                resolveLocationAndPath(container.getResource(i));
            }
        }
    }

    private void resolveLocationAndPath(Resource res) {
        if (res instanceof ResourceImpl) {
            ResourceImpl resource = (ResourceImpl) res;
            String location = resource.getLocation();
            if (location != null) {
                location = location.replaceFirst("\\$\\{repository\\}", getNonNull(resource.getPackage().getRepository().getProperty(Repository.REPOSITORY_LOCATION)));
                location = location.replaceFirst("\\$\\{package\\}", getNonNull(resource.getPackage().getProperty(PackageImpl.PACKAGE_LOCATION)));
                resource.setLocation(location);
            }
            String path = resource.getPath();
            if (path != null) {
                path = path.replaceFirst("\\$\\{repository\\}", getNonNull(resource.getPackage().getRepository().getProperty(Repository.REPOSITORY_PATH)));
                path = path.replaceFirst("\\$\\{package\\}", getNonNull(resource.getPackage().getProperty(PackageImpl.PACKAGE_PATH)));
                resource.setPath(path);
            }
        }
    }
    
    private void checkTrace(String qName, String... allowedParents) throws SAXException {
        String parent = trace.peek();
        for (String allowedParent : allowedParents) {
            if (parent.equals(allowedParent)) {
                return;
            }
        }
        throw new SAXException(String.format("illegal parent '%s' for node '%s' - expected %s", parent, qName, Arrays.toString(allowedParents)));
    }

    // ------------------------------------------------------- DefaultHandler --
    
    /**
     * Called by the SAX parser when the parsing process reaches an element.
     *
     * @param   uri
     *          the namespace URI or an empty string
     *
     * @param   localName
     *          the local name of the element
     *
     * @param   qName
     *          the XML 1.0 name of the element
     *
     * @param   attributes
     *          the attributes specified at the element
     *
     * @throws  SAXException
     *          if a problem with SAX occurred
     */
    
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
        switch (qName) {
            case TAG_REPOSITORY:
                if (repository != null) {
                    throw new SAXException("unexpected [" + qName + "] element (manifest already defined)");
                }
                repository = new RepositoryImpl(attributes.getValue(ATTR_ID), location);
                repository.setVirtual(Boolean.parseBoolean(attributes.getValue(ATTR_VIRTUAL)));
                repository.setProperty(Repository.REPOSITORY_LOCATION, attributes.getValue(ATTR_LOCATION));
                break;
            case TAG_LINK:
                checkTrace(TAG_LINK, TAG_REPOSITORY);
                repository.addLink(new Link(attributes.getValue(ATTR_LOCATION), attributes.getValue(ATTR_ALIAS)));
                break;
            case TAG_PACKAGE:
                checkTrace(TAG_PACKAGE, TAG_REPOSITORY);
                container = new PackageImpl(repository, attributes.getValue(ATTR_ID));
                container.setVersion(Version.parse(attributes.getValue(ATTR_VERSION)));
                container.setOptional(Boolean.parseBoolean(attributes.getValue(ATTR_OPTIONAL)));
                break;
            case TAG_RESOURCE:
                checkTrace(TAG_RESOURCE, TAG_PACKAGE);
                resource = new ResourceImpl(container, attributes.getValue(ATTR_ID));
                resource.setLocation(attributes.getValue(ATTR_LOCATION));
                resource.setPath(attributes.getValue(ATTR_PATH));
                break;
            case TAG_DEPENDENCY:
                checkTrace(TAG_DEPENDENCY, TAG_PACKAGE);
                DependencyImpl dependency = new DependencyImpl();
                dependency.setRepositoryId(attributes.getValue(ATTR_REPOSITORY_ID));
                dependency.setPackageId(attributes.getValue(ATTR_PACKAGE_ID));
                dependency.setRepositoryLocation(attributes.getValue(ATTR_LOCATION));
                dependency.setVersion(Version.parse(attributes.getValue(ATTR_VERSION)));
                dependency.setMatchingRule(MatchingRule.fromCode(attributes.getValue(ATTR_MATCH)));
                container.addDependency(dependency);
                break;
            case TAG_PROPERTY:
                checkTrace(TAG_PROPERTY, TAG_REPOSITORY, TAG_PACKAGE, TAG_RESOURCE);
                property = new Property(attributes.getValue(ATTR_ID), attributes.getValue(ATTR_VALUE));
                // collect only the characters inside this property element
                charBuffer.setLength(0);
                break;
            default:
                // other tags are ignored
        }
        trace.push(qName);
    }

    /**
     * Called by the SAX parser when the parsing process reaches the end of an
     * element.
     *
     * @param   uri
     *          the namespace URI or an empty string
     *
     * @param   localName
     *          the local name of the element
     *
     * @param   qName
     *          the XML 1.0 name of the element
     */
    
    @Override
    public void endElement(final String uri, final String localName, final String qName) {
        trace.pop();
        if (TAG_REPOSITORY.equals(qName)) {
            // nothing to do here
        } else if (TAG_PACKAGE.equals(qName)) {
            repository.addPackage(container);
            container = null;
        } else if (TAG_RESOURCE.equals(qName)) {
            container.addResource(resource);
            resource = null;
        } else if (TAG_LINK.equals(qName)) {
            // nothing to do
        } else if (TAG_DEPENDENCY.equals(qName)) {
            // nothing to do
        } else if (TAG_PROPERTY.equals(qName)) {
            // finish the property value (taken from CDATA characters)
            String value = charBuffer.toString();
            if (!value.isEmpty()) {
                property.setValue(value);
            }
            // now put property into current container
            if (resource != null) {
                resource.setProperty(property.getId(), property.getValue());
            } else if (container != null) {
                container.setProperty(property.getId(), property.getValue());
            } else if (repository != null) {
                repository.setProperty(property.getId(), property.getValue());
            }
            property = null;
        }
    }

    /**
     * Collects all CDATA sections and make them available.
     *
     * @param   ch
     *          characters from the XML document
     *
     * @param   start
     *          the start position in the array
     *
     * @param   length
     *          the number of character to read from the array
     *
     * @throws  SAXException
     *          if any SAX exception, possibly wrapping a common I/O exception,
     *          such as {@code FileNotFoundException} occurs
     */
    
    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        charBuffer.append(ch, start, length);
    }

}
