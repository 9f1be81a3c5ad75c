// Stand-in for DataFixerUpper's RecordCodecBuilder: builds a record codec from getter-bound field codecs.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.Products;
import com.mojang.datafixers.kinds.App;
import com.mojang.datafixers.kinds.Applicative;
import com.mojang.datafixers.kinds.K1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

public final class RecordCodecBuilder<O, F> implements App<RecordCodecBuilder.Mu<O>, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> Codec<O> create(Function<Instance<O>, ? extends App<Mu<O>, O>> builder) {
        return ((RecordCodecBuilder<O, O>) builder.apply(new Instance<>())).codec.codec();
    }

    public static final class Mu<O> implements K1 {
    }

    public static final class Instance<O> implements Applicative<Mu<O>> {
        /**
         * Only the fourteen-field group exists here, while DataFixerUpper's Instance has group
         * overloads for one to sixteen fields.
         */
        public <T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> Products.P14<Mu<O>, T1, T2, T3, T4, T5, T6, T7, T8, T9, T10, T11, T12, T13, T14> group(
                App<Mu<O>, T1> t1, App<Mu<O>, T2> t2, App<Mu<O>, T3> t3,
                App<Mu<O>, T4> t4, App<Mu<O>, T5> t5, App<Mu<O>, T6> t6,
                App<Mu<O>, T7> t7, App<Mu<O>, T8> t8, App<Mu<O>, T9> t9,
                App<Mu<O>, T10> t10, App<Mu<O>, T11> t11, App<Mu<O>, T12> t12,
                App<Mu<O>, T13> t13, App<Mu<O>, T14> t14) {
            return new Products.P14<>(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <R> App<Mu<O>, R> applyAll(Function<List<Object>, R> function, List<App<Mu<O>, ?>> args) {
            List<RecordCodecBuilder<O, Object>> fields = new ArrayList<>();
            for (App<Mu<O>, ?> arg : args) fields.add((RecordCodecBuilder<O, Object>) arg);
            return new RecordCodecBuilder<>(null, new MapCodec<R>() {
                @Override
                public <T> DataResult<R> decode(DynamicOps<T> ops, MapLike<T> input) {
                    List<Object> values = new ArrayList<>();
                    List<String> errors = new ArrayList<>();
                    for (RecordCodecBuilder<O, Object> field : fields) {
                        Optional<Object> value = field.codec.decode(ops, input).resultOrPartial(errors::add);
                        if (value.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
                        values.add(value.get());
                    }
                    R result = function.apply(values);
                    return errors.isEmpty() ? DataResult.success(result)
                            : DataResult.error(() -> String.join("; ", errors), result);
                }

                @Override
                public <T> DataResult<Map<T, T>> encode(R input, DynamicOps<T> ops, Map<T, T> prefix) {
                    for (RecordCodecBuilder<O, Object> field : fields) {
                        DataResult<Map<T, T>> written = field.codec.encode(field.getter.apply((O) input), ops, prefix);
                        if (written instanceof DataResult.Error<Map<T, T>>) return written;
                    }
                    return DataResult.success(prefix);
                }
            });
        }
    }
}
