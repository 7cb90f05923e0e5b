package oracle.opatch.system.bundle.jaxb;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

/**
 * The attributes of an element of a bundle file, whatever their names.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class Element {

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    /**
     * Returns the live map of the attributes of the element.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }
}
