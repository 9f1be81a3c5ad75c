// Stand-in for DataFixerUpper's K1 marker: a type constructor witness.
package com.mojang.datafixers.kinds;

public interface K1 {
}
