/*
 * Registers with JAXB (through @XmlRegistry) a stateless factory whose methods each return a new
 * default-constructed Bundle or one of its nested types.
 */
package oracle.opatch.system.bundle.jaxb;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

    public ObjectFactory() {
    }

    public Bundle.Fvalue createBundleFvalue() {
        return new Bundle.Fvalue();
    }

    public Bundle.Entities createBundleEntities() {
        return new Bundle.Entities();
    }

    /**
     * Target sits two levels deep, inside Bundle.Entities.Entity, unlike the other nested types.
     */
    public Bundle.Entities.Entity.Target createBundleEntitiesEntityTarget() {
        return new Bundle.Entities.Entity.Target();
    }

    public Bundle.Automation createBundleAutomation() {
        return new Bundle.Automation();
    }

    public Bundle.Entities.Entity createBundleEntitiesEntity() {
        return new Bundle.Entities.Entity();
    }

    public Bundle createBundle() {
        return new Bundle();
    }
}
