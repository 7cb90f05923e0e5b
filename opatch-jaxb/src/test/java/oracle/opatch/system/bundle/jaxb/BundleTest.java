/*
 * Unmarshals a fixed bundle document with a JAXB context built from the package, checks a few
 * parsed values, then marshals the object and unmarshals that output again. The round trip passes
 * only when read gives equal lists for both objects, so any text or attribute lost or changed in
 * writing fails it.
 */
package oracle.opatch.system.bundle.jaxb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.namespace.QName;

import org.junit.jupiter.api.Test;

/**
 * Reads a small bundle file, writes it back and reads the written form again.
 */
class BundleTest {

    /**
     * The second entity has two targets; fvalue, automation, each entity and each target carry
     * attributes that only the any-attribute maps can hold.
     */
    private static final String XML = "<bundle>"
            + "<fvalue kind=\"f\">12.2.0.1</fvalue>"
            + "<automation mode=\"auto\"/>"
            + "<entities>"
            + "<entity name=\"DB\" version=\"1\"><target type=\"rdbms\">db1</target></entity>"
            + "<entity name=\"GI\" version=\"2\"><target type=\"crs\">gi1</target>"
            + "<target type=\"asm\">gi2</target></entity>"
            + "</entities></bundle>";

    @Test
    void unmarshalsAndRoundTrips() throws Exception {
        // A context path needs the package to offer an ObjectFactory or a jaxb.index naming its
        // classes.
        JAXBContext context = JAXBContext.newInstance("oracle.opatch.system.bundle.jaxb");
        Bundle bundle = (Bundle) context.createUnmarshaller().unmarshal(new StringReader(XML));

        assertEquals(2, bundle.getEntities().getEntity().size());
        // Index 1 is the GI entity, whose first target has type crs; attribute keys are QNames
        // with no namespace.
        assertEquals("crs", bundle.getEntities().getEntity().get(1).getTarget().get(0)
                .getOtherAttributes().get(new QName("type")));
        assertEquals("12.2.0.1", bundle.getFvalue().getValue());

        StringWriter out = new StringWriter();
        context.createMarshaller().marshal(bundle, out);
        Bundle again = (Bundle) context.createUnmarshaller().unmarshal(new StringReader(out.toString()));
        assertEquals(read(bundle), read(again));
    }

    /**
     * Gathers values in document order: fvalue text and attributes, automation attributes, then
     * each entity's attributes followed by each of its targets' text and attributes; list equality
     * then compares the maps by content.
     */
    private static List<Object> read(Bundle bundle) {
        List<Object> values = new ArrayList<>();
        values.add(bundle.getFvalue().getValue());
        values.add(bundle.getFvalue().getOtherAttributes());
        values.add(bundle.getAutomation().getOtherAttributes());
        for (Bundle.Entities.Entity entity : bundle.getEntities().getEntity()) {
            values.add(entity.getOtherAttributes());
            for (Bundle.Entities.Entity.Target target : entity.getTarget()) {
                values.add(target.getValue());
                values.add(target.getOtherAttributes());
            }
        }
        return values;
    }
}
