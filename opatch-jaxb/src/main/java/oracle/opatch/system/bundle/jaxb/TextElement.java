package oracle.opatch.system.bundle.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

/**
 * The text and the attributes of an element of a bundle file.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class TextElement extends Element {

    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }
}
