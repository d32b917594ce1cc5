/* Stand-in for CityEngine's com.procedural.cestreet.algos.CurveStraightGraphAttributes (host API, not published): the
 * settings of the Simplify Graph tool, which this stand-in does not rebuild; it has none. */
package com.procedural.cestreet.algos;

public class CurveStraightGraphAttributes {
}
