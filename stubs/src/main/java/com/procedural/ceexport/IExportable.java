/* Stand-in for CityEngine's com.procedural.ceexport.IExportable (host API, not published): a scene object that an
 * export can take, such as a shape or a street segment. */
package com.procedural.ceexport;

public interface IExportable {
}
