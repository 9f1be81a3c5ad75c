/*
 * Checks ApiProbe.resolve. It takes a class loader and a list of named features, each holding
 * Symbols spelled as strings, and reports which features resolved. The nested classes give known
 * members to probe alongside JDK types. on() wraps one symbol in an optional feature named f and
 * reads back whether f is on. Loud's static initializer counts initialisations, so the probe can
 * be shown to find classes without running them.
 */
package com.solsaren.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.compat.ApiProbe.Feature;
import com.solsaren.compat.ApiProbe.Symbol;

import java.util.List;

import org.junit.jupiter.api.Test;

/** How ApiProbe resolves symbols spelled as strings, and what it makes of the results. */
class ApiProbeTest {
    /**
     * The binary name of this class; nested classes are reached by appending "$" and their simple
     * name.
     */
    private static final String SELF = ApiProbeTest.class.getName();
    /**
     * Only Loud's static initializer raises this count, so it stays 0 unless probing initialises
     * Loud.
     */
    static int initialised;

    public static class Base {
        public static final int LIMIT = 3;
        public int count;

        public Object value() {
            return null;
        }

        public static void reset() {
        }
    }

    /**
     * The covariant value() makes javac emit a bridge method that still returns Object. sizes
     * covers a primitive array, a two-dimensional array, a class type and a char.
     */
    public static class Sub extends Base {
        @Override
        public String value() {
            return "";
        }

        public int[] sizes(long[][] grid, Base base, char c) {
            return null;
        }
    }

    /**
     * A public constructor on an abstract class, used to check that constructors need a concrete
     * owner.
     */
    public abstract static class Abstract {
        public Abstract() {
        }
    }

    /**
     * A constructor with package access, used to check that constructors must be public.
     */
    public static class Hidden {
        Hidden(int x) {
        }
    }

    public static class Loud {
        static {
            initialised++;
        }

        public static void touch() {
        }
    }

    private static boolean on(Symbol symbol) {
        // The test class's own loader is used so the nested classes above can be found.
        return ApiProbe.resolve(ApiProbeTest.class.getClassLoader(), List.of(Feature.optional("f", symbol))).isOn("f");
    }

    @Test
    void typeNamesPrimitivesArraysAndNested() {
        // The arguments are owner, name, return type, then parameter types. Changing one array
        // dimension or the return type, as in the next two lines, breaks the match.
        assertTrue(on(Symbol.method(SELF + "$Sub", "sizes", "int[]", "long[][]", SELF + "$Base", "char")));
        assertFalse(on(Symbol.method(SELF + "$Sub", "sizes", "int[]", "long[]", SELF + "$Base", "char")));
        assertFalse(on(Symbol.method(SELF + "$Sub", "sizes", "int", "long[][]", SELF + "$Base", "char")));
        // A nested class needs its binary name; the dotted source name is not a class.
        assertTrue(on(Symbol.type("java.util.Map$Entry")));
        assertFalse(on(Symbol.type("java.util.Map.Entry")));
        // Map.entry is matched by its erased signature: it returns Map$Entry and takes two
        // Objects.
        assertTrue(on(Symbol.staticMethod("java.util.Map", "entry", "java.util.Map$Entry",
                "java.lang.Object", "java.lang.Object")));
    }

    @Test
    void staticAndInstanceMustMatch() {
        // Whether a member is static must match in both directions, for methods as well as fields.
        assertTrue(on(Symbol.staticMethod("java.lang.Integer", "parseInt", "int", "java.lang.String")));
        assertFalse(on(Symbol.method("java.lang.Integer", "parseInt", "int", "java.lang.String")));
        assertTrue(on(Symbol.method("java.lang.String", "length", "int")));
        assertFalse(on(Symbol.staticMethod("java.lang.String", "length", "int")));
        assertTrue(on(Symbol.field(SELF + "$Base", "count", "int")));
        assertFalse(on(Symbol.staticField(SELF + "$Base", "count", "int")));
        assertTrue(on(Symbol.staticField(SELF + "$Base", "LIMIT", "int")));
        assertFalse(on(Symbol.field(SELF + "$Base", "LIMIT", "int")));
        // A field's declared type must match as well as its name.
        assertFalse(on(Symbol.field(SELF + "$Base", "count", "long")));
    }

    @Test
    void inheritedMembersInterfacesAndConstructors() {
        // Instance and static members inherited from Base are found through Sub.
        assertTrue(on(Symbol.field(SELF + "$Sub", "count", "int")));
        assertTrue(on(Symbol.staticField(SELF + "$Sub", "LIMIT", "int")));
        assertTrue(on(Symbol.staticMethod(SELF + "$Sub", "reset", "void")));
        // A covariant override answers to both return types (the bridge keeps the old one).
        assertTrue(on(Symbol.method(SELF + "$Sub", "value", "java.lang.String")));
        assertTrue(on(Symbol.method(SELF + "$Sub", "value", "java.lang.Object")));
        // Base declares only the Object-returning value(), so asking it for String fails.
        assertFalse(on(Symbol.method(SELF + "$Base", "value", "java.lang.String")));
        // Interface owners: abstract and inherited interface methods count.
        assertTrue(on(Symbol.method("java.util.List", "size", "int")));
        // forEach comes from the super-interface Iterable; hashCode is declared on List itself.
        assertTrue(on(Symbol.method("java.util.List", "forEach", "void", "java.util.function.Consumer")));
        assertTrue(on(Symbol.method("java.util.List", "hashCode", "int")));
        // Constructors: public and concrete only.
        assertTrue(on(Symbol.constructor(SELF + "$Base")));
        assertTrue(on(Symbol.constructor("java.util.ArrayList", "int")));
        assertFalse(on(Symbol.constructor(SELF + "$Abstract")));
        assertFalse(on(Symbol.constructor("java.util.List")));
        assertFalse(on(Symbol.constructor(SELF + "$Hidden", "int")));
    }

    @Test
    void missingPiecesSwitchTheirFeatureOffWithoutThrowingOrInitialising() {
        // A missing owner, return type, parameter type, field or method each switches the feature
        // off without an exception.
        assertFalse(on(Symbol.type("no.such.Api")));
        assertFalse(on(Symbol.method("java.lang.String", "length", "no.such.Type")));
        assertFalse(on(Symbol.method("java.lang.String", "indexOf", "int", "no.such.Type")));
        assertFalse(on(Symbol.field("java.lang.String", "nothing", "int")));
        assertFalse(on(Symbol.method("java.lang.String", "nothing", "int")));

        // Both of Loud's members are found, yet the count below stays 0, so resolving does not
        // initialise the class.
        assertTrue(on(Symbol.staticMethod(SELF + "$Loud", "touch", "void")));
        assertTrue(on(Symbol.constructor(SELF + "$Loud")));
        assertEquals(0, initialised);
    }

    @Test
    void essentialFeaturesDecideUsable() {
        Symbol ok = Symbol.type("java.lang.String");
        Symbol missing = Symbol.type("no.such.Api");
        ClassLoader loader = ApiProbeTest.class.getClassLoader();

        // core and c resolve. b has a missing symbol, and a fails because one of its two symbols
        // is missing. Only optional features are off, so the result stays usable.
        ApiProbe.Result optionalOff = ApiProbe.resolve(loader, List.of(Feature.essential("core", ok),
                Feature.optional("b", missing), Feature.optional("c", ok), Feature.optional("a", ok, missing)));
        assertTrue(optionalOff.usable());
        assertTrue(optionalOff.isOn("core") && optionalOff.isOn("c"));
        // Off features are reported in listing order: b before a.
        assertEquals(List.of("b", "a"), optionalOff.offFeatures());
        // A name that was never listed counts as off.
        assertFalse(optionalOff.isOn("unknown"));

        ApiProbe.Result essentialOff = ApiProbe.resolve(loader,
                List.of(Feature.essential("core", ok, missing), Feature.optional("x", ok)));
        // One missing essential symbol makes the whole result unusable, and only core is reported
        // off.
        assertFalse(essentialOff.usable());
        assertEquals(List.of("core"), essentialOff.offFeatures());

        // A name listed twice is on only if every listing resolved, whichever order.
        assertFalse(ApiProbe.resolve(loader, List.of(Feature.essential("core", ok), Feature.optional("core", missing))).usable());
        assertFalse(ApiProbe.resolve(loader, List.of(Feature.optional("core", missing), Feature.essential("core", ok))).usable());
        // With no features at all there is no essential that can fail, so the result is usable.
        assertTrue(ApiProbe.resolve(loader, List.of()).usable());
    }
}
