/* Stand-in for CityEngine's com.procedural.cemodel.ICELayerObject (host API, not published): an object a layer holds,
 * such as a shape, a street segment or a street node. */
package com.procedural.cemodel;

public interface ICELayerObject {
}
