package oracle.opatch.system.bundle.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element {@code bundle} of a bundle file: its {@code fvalue}, {@code automation} and
 * {@code entities} elements, with the attributes of each element kept as they are read.
 */
@XmlRootElement(name = "bundle")
@XmlAccessorType(XmlAccessType.FIELD)
public class Bundle extends Element {

    protected Fvalue fvalue;

    protected Automation automation;

    protected Entities entities;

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
     * The {@code fvalue} element: its text and its attributes.
     */
    public static class Fvalue extends TextElement {
    }

    /**
     * The {@code automation} element: its text and its attributes.
     */
    public static class Automation extends TextElement {
    }

    /**
     * The {@code entities} element: its list of {@code entity} elements and its attributes.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Entities extends Element {

        @XmlElement(name = "entity")
        protected List<Entity> entity;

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
         * An {@code entity} element: its list of {@code target} elements and its attributes.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        public static class Entity extends Element {

            @XmlElement(name = "target")
            protected List<Target> target;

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
             * A {@code target} element: its text and its attributes.
             */
            public static class Target extends TextElement {
            }
        }
    }
}
