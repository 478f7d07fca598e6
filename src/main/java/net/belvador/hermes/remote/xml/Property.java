package net.belvador.hermes.remote.xml;

/**
 * A property read from a repository manifest: its value comes from the
 * value attribute or from the element's text.
 * 
 */

public class Property {

    /** The property ID */
    private final String id;

    /** The property value */
    private String value;

    /**
     * Creates a new instance of this class.
     *
     * @param anId
     *        the property ID
     *
     * @param aValue
     *        the property value (or {@code null})
     */

    public Property(final String anId, final String aValue) {
        this.id = anId;
        this.value = aValue;
    }

    /**
     * Returns the property ID.
     *
     * @return
     *         the property ID
     */

    public String getId() {
        return id;
    }

    /**
     * Returns the property value.
     *
     * @return
     *         the property value or {@code null}
     */

    public String getValue() {
        return value;
    }

    /**
     * Sets the property value.
     *
     * @param aValue
     *        the new value
     */

    public void setValue(final String aValue) {
        this.value = aValue;
    }

}
