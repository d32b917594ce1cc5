/* Stand-in for CityEngine's com.procedural.cestreet.algos.StreetHeightFixerAttributes (host API, not published): the
 * settings of the Generate Bridges tool, which this stand-in does not rebuild; it has none. */
package com.procedural.cestreet.algos;

public class StreetHeightFixerAttributes {
}
