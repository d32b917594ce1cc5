/* Stand-in for the FileGDB API's com.esri.filegdb.util.FieldMetadata (Esri's API, not published): a field as a dataset definition describes it. */
package com.esri.filegdb.util;

import com.esri.filegdb.IFieldInfo;

public class FieldMetadata {

	private final String name, alias;

	private final IFieldInfo.FieldType type;

	private final int length;

	private final Domain domain;

	FieldMetadata(String name, String alias, IFieldInfo.FieldType type, int length, Domain domain) {
		this.name = name;
		this.alias = alias;
		this.type = type;
		this.length = length;
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public IFieldInfo.FieldType getType() {
		return type;
	}

	public int getLength() {
		return length;
	}

	/** The field's attribute domain, or null. */
	public Domain getDomain() {
		return domain;
	}

	@Override
	public String toString() {
		return name + (alias.equals(name) ? "" : " (" + alias + ")") + ": " + type.name().substring("esriFieldType".length());
	}
}
