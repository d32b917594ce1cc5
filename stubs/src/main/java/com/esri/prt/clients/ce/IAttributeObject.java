/* Stand-in for CityEngine's com.esri.prt.clients.ce.IAttributeObject (procedural runtime client API, not published):
 * a scene object that carries attributes (kept in the scene's CEObjectAttributeMap). */
package com.esri.prt.clients.ce;

public interface IAttributeObject {
}
