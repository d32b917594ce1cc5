package com.esri.formats.tpk;

import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.ui.EnumToolBar;
import org.corebounce.ui.Managed;
import org.corebounce.ui.WizardUtilities;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * Manages the mapping between the ui and the preference store.
 * 
 */
public final class PreferenceManager {

	/**
	 * The runtime type of getValue decides how a value is stored and loaded. Only String, Boolean,
	 * Integer and Enum are handled.
	 */
	private interface DefaultablePreference<T> {

		void setDefault();

		void setValue(T value);

		T getValue();
	}

	/**
	 * Name of the scene's preference store (the wizard page's class).
	 */
	private String className;

	/**
	 * Creates a new preference manager.
	 * 
	 * @param className
	 *            - name of the scene's preference store.
	 */
	public PreferenceManager(String className) {
		// className names the store within the current model, so each scene keeps its own values.
		this.className = className;
	}

	/**
	 * Preference: key, value with default
	 */
	HashMap<String, DefaultablePreference<?>> entries = new HashMap<>();

	/**
	 * Adds a default provider supporting value validation and preferences.
	 * 
	 * @param key
	 *            - key
	 * @param value
	 *            - value, shall have a default provider
	 */
	public void addPreference(String key, DefaultablePreference<?> value) {
		// A second preference under the same key replaces the first.
		entries.put(key, value);
	}

	/**
	 * Copies all data into preference store.
	 */
	public void storeFieldsToPreferences() {
		storeFields(getPreferenceStore());
	}

	/**
	 * Stores all fields into the preferences.
	 * 
	 * @param store
	 *            - preference store.
	 */
	private void storeFields(IPreferenceStore store) {
		// HashMap order, so the entries are written in no fixed order. Each key is independent.
		for (Map.Entry<String, DefaultablePreference<?>> pair : entries.entrySet()) {
			Object value = pair.getValue().getValue();
			storeValue(store, pair.getKey(), value);
		}

	}

	/**
	 * @param store
	 * @param key
	 * @param value
	 */
	private void storeValue(IPreferenceStore store, String key, Object value) {
		// A null value matches no branch and throws IllegalArgumentException, like any other
		// unsupported type.
		if (value instanceof String) {
			store.setValue(key, (String) value);
		} else if (value instanceof Boolean) {
			store.setValue(key, (Boolean) value);
		} else if (value instanceof Integer) {
			store.setValue(key, (Integer) value);
		} else if (value instanceof Enum<?>) {
			// Enums are saved by ordinal, so reordering their constants changes what stored values
			// mean.
			store.setValue(key, ((Enum<?>) value).ordinal());
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Copies all data from preference store into input fields.
	 */
	public void loadFieldsFromPreferences() {
		loadFields(getPreferenceStore());
	}

	/**
	 * Loads all fields from the preference store.
	 * 
	 * @param store
	 *            - preference store
	 */
	private void loadFields(IPreferenceStore store) {
		for (Map.Entry<String, DefaultablePreference<?>> pair : entries.entrySet()) {
			// Keys never stored take the field's default instead.
			if (store.contains(pair.getKey())) {
				setValue(store, pair.getKey(), pair.getValue());
			} else {
				pair.getValue().setDefault();
			}
		}
	}

	/**
	 * Loads the value with the given key from store into the preference value.
	 * 
	 * @param store
	 * @param key
	 * @param value
	 */
	@SuppressWarnings("unchecked")
	private void setValue(IPreferenceStore store, String key,
			DefaultablePreference<?> value) {
		// The type is taken from the control's current value, not from the store. A null current
		// value therefore throws IllegalArgumentException.
		Object entry = value.getValue();

		if (entry instanceof String) {
			// empty strings fall back to the default
			String string = store.getString(key);
			if (string != null && string.length() > 0) {
				((DefaultablePreference<String>) value).setValue(string);
			} else {
				value.setDefault();
			}
		} else if (entry instanceof Boolean) {
			((DefaultablePreference<Boolean>) value).setValue(store
					.getBoolean(key));
		} else if (entry instanceof Integer) {
			((DefaultablePreference<Integer>) value)
					.setValue(store.getInt(key));
		} else if (entry instanceof Enum<?>) {
			// A stored ordinal outside the constants throws ArrayIndexOutOfBoundsException, for
			// example 3 for an enum with three constants.
			int ordinal = store.getInt(key);
			Class<? extends Enum<?>> declaringClass = ((Enum<?>) entry)
					.getDeclaringClass();
			Enum<?>[] enumConstants = declaringClass.getEnumConstants();
			((DefaultablePreference<Enum<?>>) value)
					.setValue(enumConstants[ordinal]);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * @return preference store
	 */
	private IPreferenceStore getPreferenceStore() {
		// With no current model this throws NullPointerException.
		CEModel model = CEModelProvider.getDefault().getCurrentModel();
		return model.getStore(className);
	}

	/**
	 * Preference field encapsulating managed control, having a default value.
	 * 
	 * @param <M>
	 *            type of the control
	 * @param <T>
	 *            input type of the control
	 * 
	 */
	public static abstract class DefaultedManaged<M, T> implements
			DefaultablePreference<T> {

		private final T defaultValue;

		protected final Managed<M> managed;

		/**
		 * setDefault applies defaultValue through the subclass's setValue.
		 */
		public DefaultedManaged(Managed<M> managed, T defaultValue) {
			this.managed = managed;
			this.defaultValue = defaultValue;
		}

		@Override
		final public void setDefault() {
			setValue(defaultValue);
		}
	}

	/**
	 * Preference field that is backed by managed buttons check box value with a
	 * default setting.
	 * 
	 * @see DefaultedManaged
	 */
	public static final class DefaultedManagedBool extends
			DefaultedManaged<Button, Boolean> {

		public DefaultedManagedBool(Managed<Button> managed, boolean defaultValue) {
			super(managed, defaultValue);
		}

		@Override
		public void setValue(Boolean value) {
			this.managed.get().setSelection(value);
		}

		@Override
		public Boolean getValue() {
			return this.managed.get().getSelection();
		}

	}

	/**
	 * Preference field that is backed by a managed combo box with a default
	 * setting.
	 * 
	 * @see DefaultedManaged
	 */
	public static final class DefaultedManagedCombo extends
			DefaultedManaged<Combo, Integer> {

		public DefaultedManagedCombo(Managed<Combo> combo, int defaultValue) {
			super(combo, defaultValue);
		}

		@Override
		public void setValue(Integer value) {
			// SWT ignores an index out of range, so a stored -1 leaves nothing selected.
			this.managed.get().select(value);
		}

		@Override
		public Integer getValue() {
			// Returns -1 when nothing is selected, and -1 is stored as is.
			return this.managed.get().getSelectionIndex();
		}
	}

	/**
	 * Preference field that is backed by a managed combo box with a default
	 * setting.
	 * 
	 * @see DefaultedManaged
	 */
	public static class DefaultedManagedEnumCombo<T extends Enum<?>> implements
			DefaultablePreference<T> {

		private final Managed<WizardUtilities.EnumCombo<T>> combo;

		private final T defaultValue;

		public DefaultedManagedEnumCombo(Managed<WizardUtilities.EnumCombo<T>> combo,
				T defaultValue) {
			this.combo = combo;
			this.defaultValue = defaultValue;
		}

		@Override
		public void setDefault() {
			setValue(defaultValue);
		}

		@Override
		public void setValue(T value) {
			this.combo.get().setSelected(value);
		}

		@Override
		public T getValue() {
			return this.combo.get().getSelected();
		}
	}

	/**
	 * Preference field that is backed by a managed text field with a default
	 * setting.
	 * 
	 * @see DefaultedManaged
	 */
	public static final class DefaultedManagedText extends DefaultedManaged<Text, String> {

		public DefaultedManagedText(Managed<Text> text, String defaultValue) {
			super(text, defaultValue);
		}

		@Override
		public String getValue() {
			return this.managed.get().getText();
		}

		@Override
		public void setValue(String value) {
			this.managed.get().setText(value);
		}
	}

	/**
	 * Preference field that is backed by a managed tool bar with a wizard tab
	 * selection and a default setting.
	 * 
	 * @see DefaultedManaged
	 */
	public static final class DefaultedManagedToolBar<T extends Enum<?>> extends DefaultedManaged<EnumToolBar<T>, Integer> {
		public DefaultedManagedToolBar(Managed<EnumToolBar<T>> toolBar, Integer defaultValue) {
			super(toolBar, defaultValue);
		}

		@Override
		public void setValue(Integer value) {
			this.managed.get().setSelected(value);
		}

		@Override
		public Integer getValue() {
			return this.managed.get().getSelected();
		}
	}

}
