package oracle.opatch.system.bundle.jaxb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.namespace.QName;

/**
 * The root element {@code bundle} of a bundle file: its {@code fvalue}, {@code automation} and
 * {@code entities} elements, with the attributes of each element kept as they are read.
 */
@XmlRootElement(name = "bundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bundle {

    protected Fvalue fvalue;

    protected Automation automation;

    protected Entities entities;

    @XmlAnyAttribute
    private Map<QName, String> otherAttributes = new HashMap<>();

    public Fvalue getFvalue() {
        return fvalue;
    }

    public Automation getAutomation() {
        return automation;
    }

    public Entities getEntities() {
        return entities;
    }

    /**
     * Returns the live map of the attributes of {@code bundle}.
     */
    public Map<QName, String> getOtherAttributes() {
        return otherAttributes;
    }

    /**
     * The {@code fvalue} element: its text and its attributes.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Fvalue {

        @XmlValue
        protected String value;

        @XmlAnyAttribute
        private Map<QName, String> otherAttributes = new HashMap<>();

        public String getValue() {
            return value;
        }

        /**
         * Returns the live map of the attributes of {@code fvalue}.
         */
        public Map<QName, String> getOtherAttributes() {
            return otherAttributes;
        }
    }

    /**
     * The {@code automation} element: its text and its attributes.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Automation {

        @XmlValue
        protected String value;

        @XmlAnyAttribute
        private Map<QName, String> otherAttributes = new HashMap<>();

        public String getValue() {
            return value;
        }

        /**
         * Returns the live map of the attributes of {@code automation}.
         */
        public Map<QName, String> getOtherAttributes() {
            return otherAttributes;
        }
    }

    /**
     * The {@code entities} element: its list of {@code entity} elements and its attributes.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entities {

        @XmlElement(name = "entity")
        protected List<Entity> entity;

        @XmlAnyAttribute
        private Map<QName, String> otherAttributes = new HashMap<>();

        /**
         * Returns the live list of the {@code entity} elements.
         */
        public List<Entity> getEntity() {
            if (entity == null) {
                entity = new ArrayList<>();
            }
            return entity;
        }

        /**
         * Returns the live map of the attributes of {@code entities}.
         */
        public Map<QName, String> getOtherAttributes() {
            return otherAttributes;
        }

        /**
         * An {@code entity} element: its list of {@code target} elements and its attributes.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Entity {

            @XmlElement(name = "target")
            protected List<Target> target;

            @XmlAnyAttribute
            private Map<QName, String> otherAttributes = new HashMap<>();

            /**
             * Returns the live list of the {@code target} elements.
             */
            public List<Target> getTarget() {
                if (target == null) {
                    target = new ArrayList<>();
                }
                return target;
            }

            /**
             * Returns the live map of the attributes of {@code entity}.
             */
            public Map<QName, String> getOtherAttributes() {
                return otherAttributes;
            }

            /**
             * A {@code target} element: its text and its attributes.
             */
            @XmlAccessorType(XmlAccessType.FIELD)
            public static class Target {

                @XmlValue
                protected String value;

                @XmlAnyAttribute
                private Map<QName, String> otherAttributes = new HashMap<>();

                public String getValue() {
                    return value;
                }

                /**
                 * Returns the live map of the attributes of {@code target}.
                 */
                public Map<QName, String> getOtherAttributes() {
                    return otherAttributes;
                }
            }
        }
    }
}
