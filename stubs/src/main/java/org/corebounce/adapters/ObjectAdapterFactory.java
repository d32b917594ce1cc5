/* Stand-in for CityEngine's org.corebounce.adapters.ObjectAdapterFactory (host API, not published): makes input fields
 * for an object's @AdaptableField values: a text for a String, four numbers and an anchor for a RECTANGLE double[]. */
package org.corebounce.adapters;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.Flags;
import org.corebounce.ui.WidgetFactory.Location;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public final class ObjectAdapterFactory {
	private ObjectAdapterFactory() {
	}

	/** Adds a label and an input field per value to the composite (of two columns), ordered by prefix. */
	public static void createInputFields(Composite composite, Object object) {
		Method[] getters = Arrays.stream(object.getClass().getMethods())
				.filter(m -> m.isAnnotationPresent(AdaptableField.class) && m.getParameterCount() == 0)
				.sorted(Comparator.comparing(m -> m.getAnnotation(AdaptableField.class).prefix())).toArray(Method[]::new);
		for (Method getter : getters) {
			AdaptableField field = getter.getAnnotation(AdaptableField.class);
			Method setter = Arrays.stream(object.getClass().getMethods()).filter(m -> m.getParameterCount() == 1
					&& m.isAnnotationPresent(AdaptableField.class) && m.getAnnotation(AdaptableField.class).name().equals(field.name())).findFirst().orElseThrow();
			Label label = new Label(composite, SWT.NONE);
			label.setText(field.name());
			Composite fields = new Composite(composite, SWT.NONE);
			fields.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			boolean rectangle = Arrays.asList(field.flags()).contains(Flags.Flag.RECTANGLE);
			Text[] texts = new Text[rectangle ? 4 : 1];
			fields.setLayout(new GridLayout(texts.length + (rectangle ? 1 : 0), true));
			for (int i = 0; i < texts.length; i++) {
				texts[i] = new Text(fields, SWT.BORDER);
				texts[i].setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			}
			Combo anchor = rectangle ? new Combo(fields, SWT.READ_ONLY) : null;
			if (anchor != null)
				for (Location l : Location.values())
					anchor.add(l.name());
			AbstractAdapter<?> adapter = new FieldAdapter(object, getter, setter, texts, anchor, label, fields);
			if (object instanceof AdaptableHelper helper)
				helper.adapters.add(adapter);
		}
	}

	/** Shows the value in the texts (and anchor); writes it back as the user edits them. */
	private static final class FieldAdapter extends AbstractAdapter<Object> {
		private final Object object;
		private final Method getter, setter;
		private final Text[] texts;
		private final Combo anchor;
		private boolean updating;

		FieldAdapter(Object object, Method getter, Method setter, Text[] texts, Combo anchor, Control... controls) {
			super(controls);
			this.object = object;
			this.getter = getter;
			this.setter = setter;
			this.texts = texts;
			this.anchor = anchor;
			for (Text t : texts)
				t.addModifyListener(e -> store());
			if (anchor != null)
				anchor.addModifyListener(e -> store());
			update();
		}

		@Override
		public void update() {
			if (texts[0].isDisposed())
				return;
			updating = true;
			Object value = invoke(getter);
			if (anchor == null)
				texts[0].setText(String.valueOf(value));
			else {
				double[] r = (double[]) value;
				for (int i = 0; i < 4; i++)
					texts[i].setText(Double.toString(r[i]));
				anchor.select((int) r[4]);
			}
			updating = false;
		}

		private void store() {
			if (updating)
				return;
			try {
				if (anchor == null)
					invoke(setter, texts[0].getText());
				else {
					double[] r = new double[5];
					for (int i = 0; i < 4; i++)
						r[i] = Double.parseDouble(texts[i].getText().trim());
					r[4] = anchor.getSelectionIndex();
					invoke(setter, r);
				}
				changed();
			} catch (NumberFormatException e) {
				// not a number (yet): the value stays
			}
		}

		private Object invoke(Method m, Object... args) {
			try {
				return m.invoke(object, args);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
