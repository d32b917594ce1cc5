/*
 * Base for generators whose output is JSON written with a Jackson streaming generator. Subclasses
 * return a root JsonElement tree, and generateSchema walks it once, depth first. Each element
 * emits its own start token, its children and its end token. JsonElement has two forms: a bare
 * value for the root and for array items, and a named field inside an enclosing object. These two
 * forms let objects, arrays and NULL nest in either position.
 */
package com.esri.formats.tpk.metadata;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

public abstract class TpkJsonSchemaGenerator extends TpkSchemaGenerator {

	protected abstract JsonElement getRoot();

	@Override
	public void generateSchema(final OutputStream stream) throws IOException {
		// Text is encoded as UTF-8. The generator is flushed first so its buffered JSON reaches
		// the writer, and then the writer is flushed so its encoded bytes reach the stream.
		// Neither is closed, which leaves the caller's stream open.
		OutputStreamWriter writer = new OutputStreamWriter(stream,
				StandardCharsets.UTF_8);
		JsonGenerator generator = new JsonFactory().createGenerator(writer);
		getRoot().fillContent(generator);
		generator.flush();
		writer.flush();
	}

	protected static abstract class JsonElement {

		public abstract void fillContent(JsonGenerator generator)
				throws IOException;

		public abstract void fillContent(JsonGenerator generator, String name)
				throws IOException;

	}

	protected static abstract class JsonObject extends JsonElement {

		private JsonGenerator generator;

		@Override
		public final void fillContent(final JsonGenerator generator)
				throws IOException {
			generator.writeStartObject();
			innerFillContent(generator);
		}

		@Override
		public void fillContent(final JsonGenerator generator, final String name)
				throws IOException {
			generator.writeObjectFieldStart(name);
			innerFillContent(generator);
		}

		private final void innerFillContent(final JsonGenerator generator)
				throws IOException {
			// The generator is stored before the subclass fillContent runs, because the
			// createElement and createNull helpers write through this field. A nested object sets
			// its own copy when its parent calls createElement(name, element).
			this.generator = generator;
			fillContent();
			this.generator.writeEndObject();
		}

		protected abstract void fillContent() throws IOException;

		protected void createElement(final String name,
				final JsonElement element) throws IOException {
			element.fillContent(generator, name);
		}

		protected void createElement(final String name, final boolean value)
				throws IOException {
			generator.writeBooleanField(name, value);
		}

		protected void createElement(final String name, final int value)
				throws IOException {
			generator.writeNumberField(name, value);
		}

		protected void createElement(final String name, final long value)
				throws IOException {
			generator.writeNumberField(name, value);
		}

		protected void createElement(final String name, final double value)
				throws IOException {
			generator.writeNumberField(name, value);
		}

		protected void createElement(final String name, final String value)
				throws IOException {
			generator.writeStringField(name, value);
		}

		protected void createNull(final String name) throws IOException {
			generator.writeNullField(name);
		}

	}

	/**
	 * Stands for JSON null, both as a bare array item and as a named field.
	 */
	protected static class NULL extends JsonElement {

		@Override
		public void fillContent(final JsonGenerator generator)
				throws IOException {
			generator.writeNull();
		}

		@Override
		public void fillContent(final JsonGenerator generator, final String name)
				throws IOException {
			generator.writeNullField(name);
		}

	}

	protected class JsonArray extends JsonElement {

		Object[] children;

		public JsonArray(final Object... children) {
			this.children = children;
		}

		@Override
		public void fillContent(final JsonGenerator generator)
				throws IOException {
			generator.writeStartArray();
			innerFillContent(generator);
		}

		@Override
		public void fillContent(final JsonGenerator generator, final String name)
				throws IOException {
			generator.writeArrayFieldStart(name);
			innerFillContent(generator);
		}

		private void innerFillContent(final JsonGenerator generator)
				throws IOException {
			// Children are dispatched on their runtime type. Nested elements recurse, and Boolean,
			// Integer, Float and Double become JSON literals. Anything else is written as its
			// toString text, so a Long 5 becomes "5". A null child fails with a
			// NullPointerException at toString, and an empty array yields [].
			for (Object o : children)
				if (o instanceof JsonElement) {
					((JsonElement) o).fillContent(generator);
				} else if (o instanceof Boolean) {
					generator.writeBoolean((Boolean) o);
				} else if (o instanceof Integer) {
					generator.writeNumber((Integer) o);
				} else if (o instanceof Float) {
					generator.writeNumber((Float) o);
				} else if (o instanceof Double) {
					generator.writeNumber((Double) o);
				} else {
					generator.writeString(o.toString());
				}
			generator.writeEndArray();
		}

	}

}
