/* Stand-in for CityEngine's org.corebounce.util.IntPair (host API, not published): a pair of ints usable as a map key. */
package org.corebounce.util;

public record IntPair(int first, int second) {
}
