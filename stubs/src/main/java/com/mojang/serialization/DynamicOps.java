// Stand-in for DataFixerUpper's DynamicOps: builds and reads one serialized format.
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.Stream;

/**
 * Real DynamicOps declares many more operations; only these are kept here.
 */
public interface DynamicOps<T> {
    T createInt(int value);

    T createFloat(float value);

    T createDouble(double value);

    T createString(String value);

    T createList(Stream<T> input);

    T createMap(Map<T, T> map);

    DataResult<Number> getNumberValue(T input);

    DataResult<String> getStringValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<MapLike<T>> getMap(T input);
}
