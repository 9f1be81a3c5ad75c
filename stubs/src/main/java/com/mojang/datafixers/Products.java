// Stand-in for DataFixerUpper's Products: the field groups RecordCodecBuilder collects.
package com.mojang.datafixers;

import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.datafixers.util.Function14;
import java.util.List;

public interface Products {
    final class P14<F extends K1, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> {
        private final List<App<F, ?>> args;

        public P14(App<F, T1> t1, App<F, T2> t2, App<F, T3> t3, App<F, T4> t4,
                App<F, T5> t5, App<F, T6> t6, App<F, T7> t7, App<F, T8> t8,
                App<F, T9> t9, App<F, T10> t10, App<F, T11> t11, App<F, T12> t12,
                App<F, T13> t13, App<F, T14> t14) {
            this.args = List.of(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14);
        }

        @SuppressWarnings("unchecked")
        public <R> App<F, R> apply(Applicative<F> instance,
                Function14<T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14, R> function) {
            // DataFixerUpper chains the fourteen boxed values through ap14; this stub instead
            // hands them to applyAll as one list and casts each back by its index.
            return instance.applyAll(v -> function.apply(
                    (T1) v.get(0), (T2) v.get(1), (T3) v.get(2), (T4) v.get(3),
                    (T5) v.get(4), (T6) v.get(5), (T7) v.get(6), (T8) v.get(7),
                    (T9) v.get(8), (T10) v.get(9), (T11) v.get(10), (T12) v.get(11),
                    (T13) v.get(12), (T14) v.get(13)), args);
        }
    }
}
