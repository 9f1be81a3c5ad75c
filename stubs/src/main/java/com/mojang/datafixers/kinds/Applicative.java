// Stand-in for DataFixerUpper's Applicative: combines boxed values with a function.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1> {
    <R> App<F, R> applyAll(Function<List<Object>, R> function, List<App<F, ?>> args);
}
