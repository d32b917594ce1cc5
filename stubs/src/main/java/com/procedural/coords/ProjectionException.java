/* Stand-in for CityEngine's com.procedural.coords.ProjectionException (the host's API, not published): a coordinate system could not be built, written or used. */
package com.procedural.coords;

public class ProjectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProjectionException(String message, Throwable cause) {
		super(message, cause);
	}
}
