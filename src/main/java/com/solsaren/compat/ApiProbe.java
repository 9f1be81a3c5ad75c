package com.solsaren.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Checks another mod's API by reflection before an adapter links against it.
 * Symbols are spelled as strings (primitive names, or binary class names with
 * {@code $} for nested classes), looked up with the class loader that will
 * later link the adapter, without initialising any class and without throwing:
 * whatever fails to resolve only switches its feature off.
 */
public final class ApiProbe {

    private ApiProbe() {
    }

    /**
     * Resolves every feature's symbols with {@code loader}. A feature is on when
     * all of its symbols resolve.
     */
    public static Result resolve(ClassLoader loader, List<Feature> features) {
        Map<String, Boolean> states = new LinkedHashMap<>();
        List<String> essential = new ArrayList<>();
        for (Feature feature : features) {
            boolean on = true;
            for (Symbol symbol : feature.symbols())
                if (!symbol.resolves(loader)) {
                    on = false;
                    break;
                }
            // A name listed twice is on only if every listing resolved.
            states.merge(feature.name(), on, Boolean::logicalAnd);
            if (feature.essential())
                essential.add(feature.name());
        }
        return new Result(states, essential);
    }

    /** A named group of symbols; essential ones decide whether the adapter is usable at all. */
    public record Feature(String name, boolean essential, List<Symbol> symbols) {

        public Feature {
            symbols = List.copyOf(symbols);
        }

        public static Feature essential(String name, Symbol... symbols) {
            return new Feature(name, true, Arrays.asList(symbols));
        }

        public static Feature optional(String name, Symbol... symbols) {
            return new Feature(name, false, Arrays.asList(symbols));
        }
    }

    /** What one feature needs: a type, or a public member of a type, with exact types. */
    public static final class Symbol {

        private enum Kind { TYPE, METHOD, FIELD, CONSTRUCTOR }

        private final Kind kind;
        private final boolean isStatic;
        private final String owner;
        private final String name;
        /** Return type of a method, type of a field; null otherwise. */
        private final String type;
        private final List<String> params;

        private Symbol(Kind kind, boolean isStatic, String owner, String name, String type, String... params) {
            this.kind = kind;
            this.isStatic = isStatic;
            this.owner = owner;
            this.name = name;
            this.type = type;
            this.params = List.of(params);
        }

        /** The class or interface {@code owner} exists. */
        public static Symbol type(String owner) {
            return new Symbol(Kind.TYPE, false, owner, null, null);
        }

        /** A public instance method, declared or inherited. */
        public static Symbol method(String owner, String name, String returnType, String... params) {
            return new Symbol(Kind.METHOD, false, owner, name, returnType, params);
        }

        /** A public static method, declared or inherited. */
        public static Symbol staticMethod(String owner, String name, String returnType, String... params) {
            return new Symbol(Kind.METHOD, true, owner, name, returnType, params);
        }

        /** A public instance field, declared or inherited. */
        public static Symbol field(String owner, String name, String type) {
            return new Symbol(Kind.FIELD, false, owner, name, type);
        }

        /** A public static field, declared or inherited. */
        public static Symbol staticField(String owner, String name, String type) {
            return new Symbol(Kind.FIELD, true, owner, name, type);
        }

        /** A public constructor of {@code owner}. */
        public static Symbol constructor(String owner, String... params) {
            return new Symbol(Kind.CONSTRUCTOR, false, owner, "<init>", null, params);
        }

        /** True when the symbol exists as spelled; never throws. */
        boolean resolves(ClassLoader loader) {
            try {
                Class<?> cls = load(owner, loader);
                return switch (kind) {
                    case TYPE -> true;
                    case METHOD -> hasMethod(cls, loader);
                    case FIELD -> {
                        Field field = cls.getField(name);
                        yield matchesStatic(field) && field.getType() == load(type, loader);
                    }
                    case CONSTRUCTOR -> {
                        // A constructor of an abstract class or an interface can't be called.
                        if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers()))
                            yield false;
                        cls.getConstructor(types(loader));
                        yield true;
                    }
                };
            } catch (ReflectiveOperationException | LinkageError | RuntimeException missing) {
                // ClassNotFoundException, NoSuchMethod/FieldException, and a signature that names a
                // class that is not there (NoClassDefFoundError) all mean: not available.
                return false;
            }
        }

        private boolean hasMethod(Class<?> cls, ClassLoader loader) throws ClassNotFoundException {
            Class<?>[] wanted = types(loader);
            Class<?> returns = load(type, loader);
            // getMethods covers inherited public methods, interfaces included, and lists a
            // covariant override next to its bridge, so the exact return type can be chosen.
            for (Method method : cls.getMethods())
                if (method.getName().equals(name) && method.getReturnType() == returns
                        && Arrays.equals(method.getParameterTypes(), wanted) && matchesStatic(method))
                    return true;
            return false;
        }

        private boolean matchesStatic(Member member) {
            return Modifier.isStatic(member.getModifiers()) == isStatic;
        }

        private Class<?>[] types(ClassLoader loader) throws ClassNotFoundException {
            Class<?>[] types = new Class<?>[params.size()];
            for (int i = 0; i < types.length; i++)
                types[i] = load(params.get(i), loader);
            return types;
        }

        private static Class<?> load(String name, ClassLoader loader) throws ClassNotFoundException {
            // Array types are spelled with trailing brackets, e.g. "int[]".
            if (name.endsWith("[]"))
                return load(name.substring(0, name.length() - 2), loader).arrayType();
            return switch (name) {
                case "void" -> void.class;
                case "boolean" -> boolean.class;
                case "byte" -> byte.class;
                case "short" -> short.class;
                case "char" -> char.class;
                case "int" -> int.class;
                case "long" -> long.class;
                case "float" -> float.class;
                case "double" -> double.class;
                // false: look the class up without running its static initialiser.
                default -> Class.forName(name, false, loader);
            };
        }
    }

    /** The outcome of {@link #resolve}: which features are on. */
    public static final class Result {

        /** Feature name to whether it is on, in declaration order. */
        private final Map<String, Boolean> states;
        private final List<String> essential;

        private Result(Map<String, Boolean> states, List<String> essential) {
            this.states = Collections.unmodifiableMap(states);
            this.essential = List.copyOf(essential);
        }

        /** True when every essential feature is on. */
        public boolean usable() {
            for (String name : essential)
                if (!isOn(name))
                    return false;
            return true;
        }

        /** The features that are off, in declaration order. */
        public List<String> offFeatures() {
            List<String> off = new ArrayList<>();
            states.forEach((name, on) -> {
                if (!on)
                    off.add(name);
            });
            return List.copyOf(off);
        }

        /** Whether the named feature resolved; unknown names are off. */
        public boolean isOn(String feature) {
            return states.getOrDefault(feature, false);
        }
    }

    /** Thrown by an adapter's constructor when an essential feature of its mod's API is missing. */
    public static final class Unavailable extends RuntimeException {

        public Unavailable(List<String> missing) {
            super("missing " + String.join(", ", missing));
        }
    }
}
