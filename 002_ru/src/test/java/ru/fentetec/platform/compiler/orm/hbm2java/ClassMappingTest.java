/*
 * Parses one hand-written class element with dom4j into a ClassMapping and checks the model the
 * renderers get from it: field order and kinds, which meta attributes fields inherit, the
 * component, the subclass and the dependency lists. account() installs a fresh Configurator
 * through the static setter before each build, and the component registry is also read through a
 * static getter.
 */
package ru.fentetec.platform.compiler.orm.hbm2java;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

import ru.fentetec.platform.compiler.orm.conf.Configurator;
import ru.fentetec.platform.compiler.orm.util.MultiHashMap;

/**
 * How a generated class element of the mapping becomes the class model the renderers work on:
 * field kinds, inherited meta attributes, components, subclasses and the compile dependencies.
 */
public class ClassMappingTest {

    /**
     * class-id is an inheritable meta, while scope-class has inherit=false. branch is a plain Long
     * property that meta marks as a many-to-one to p.Branch. The component and the subclass carry
     * one field each.
     */
    private static final String MAPPING = "<class name=\"p.Account\" table=\"Z_ACCOUNT\">"
            + "<meta attribute=\"class-id\">ACCOUNT</meta>"
            + "<meta attribute=\"scope-class\" inherit=\"false\">public</meta>"
            + "<id name=\"id\" column=\"id\" type=\"java.lang.Long\"/>"
            + "<property name=\"num\" column=\"C_NUM\" type=\"java.lang.String\"><meta attribute=\"not-null\">true</meta></property>"
            + "<many-to-one name=\"client\" column=\"C_CLIENT\" class=\"p.Client\"/>"
            + "<property name=\"branch\" column=\"C_BRANCH\" type=\"java.lang.Long\">"
            + "<meta attribute=\"reference_type\">many-to-one</meta><meta attribute=\"reference_class\">p.Branch</meta></property>"
            + "<component name=\"address\" class=\"p.Address\"><property name=\"city\" column=\"C_CITY\" type=\"java.lang.String\"/></component>"
            + "<subclass name=\"p.VipAccount\"><property name=\"level\" column=\"C_LEVEL\" type=\"java.math.BigDecimal\"/></subclass>"
            + "</class>";

    private static List<String> names(List<Field> fields) {
        List<String> res = new ArrayList<String>();
        for (Field f : fields) {
            res.add(f.getName());
        }
        return res;
    }

    private static ClassMapping account() throws Exception {
        ClassMapping.setConfigurator(new Configurator());
        Element element = DocumentHelper.parseText(MAPPING).getRootElement();
        return new ClassMapping(element, false, new MultiHashMap());
    }

    @Test
    public void fieldsTakeTheirKindFromTheMappingElement() throws Exception {
        ClassMapping account = account();

        assertEquals("Account", account.getGeneratedName());
        assertEquals("p", account.getGeneratedPackageName());
        // The component appears as the single field address. level is missing because it belongs
        // to the subclass, and city because it belongs to the component.
        assertEquals(List.of("id", "num", "client", "branch", "address"), names(account.getFields()));
        assertTrue(account.getFieldByName("id").isPrimaryKey());
        assertFalse(account.getFieldByName("num").isNullable());
        assertTrue(account.getFieldByName("num").isSimpleType());

        Field client = account.getFieldByName("client");
        assertTrue(client.isCoreObject());
        // A real many-to-one has no type_ref. branch below instead keeps its column type
        // java.lang.Long as type_ref, while getTrueTypeName reports the referenced class p.Branch.
        assertNull(client.getType_ref());

        Field branch = account.getFieldByName("branch");
        assertTrue(branch.isCoreObject());
        assertFalse(branch.isSimpleType());
        assertEquals("java.lang.Long", branch.getType_ref());
        assertEquals("p.Branch", AbstractRenderer.getTrueTypeName(branch, new HashMap<String, ClassMapping>()));
    }

    @Test
    public void onlyInheritableMetaReachesTheFields() throws Exception {
        ClassMapping account = account();

        assertEquals("ACCOUNT", account.getMetaAsString("class-id"));
        assertEquals("ACCOUNT", account.getFieldByName("num").getMetaAsString("class-id"));
        assertEquals("public", account.getMetaAsString("scope-class"));
        // scope-class is declared with inherit=false, so it stays on the class, whereas num
        // inherits class-id.
        assertNull(account.getFieldByName("num").getMeta("scope-class"));
    }

    @Test
    public void componentsAndSubclassesAreMappedWithTheirDependencies() throws Exception {
        ClassMapping account = account();

        ClassMapping address = account.getSubComponents().get("p.Address");
        assertTrue(address.isComponent());
        // getAllSubComponents keys a component by class name and field name joined with |, and the
        // static getComponents registry holds the same instance.
        assertSame(address, account.getAllSubComponents().get("p.Address|address"));
        assertSame(address, ClassMapping.getComponents().get("p.Address"));
        assertEquals(List.of("city"), names(address.getFields()));

        ClassMapping vip = account.getSubclasses().get(0);
        assertEquals("p.Account", vip.getSuperClass());
        // getAllFields puts the fields inherited from Account before the subclass's own level.
        assertEquals(List.of("id", "num", "client", "branch", "address", "level"), names(vip.getAllFields()));
        assertEquals(List.of("p.Account"), vip.getDependencyNames());
        // Account depends on p.Client and p.Address in mapping order, but not on p.Branch, which
        // is referenced only through meta, nor on the java.lang types. The subclass depends only
        // on its superclass.
        assertEquals(List.of("p.Client", "p.Address"), account.getDependencyNames());
    }
}
