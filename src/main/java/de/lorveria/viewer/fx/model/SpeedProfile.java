/*
 * Turns a direction and a wave value into a speed factor, from one table or from several combined.
 * In single mode, the inherited DataTable rows, columns and data are read by bilinear
 * interpolation. In composite mode, set by the two constructors that take children, the factors of
 * the child profiles are multiplied. The deletable and editable flags treat null as true, and a
 * user-default profile is neither deletable nor editable by the user. asJSONObject() writes the
 * form that the JsonObject constructors read back.
 */
package de.lorveria.viewer.fx.model;

import java.util.ArrayList;
import java.util.ResourceBundle;

import de.lorveria.viewer.common.json.JsonArray;
import de.lorveria.viewer.common.json.JsonObject;
import de.lorveria.viewer.common.model.DataTable;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.ObservableList;

public class SpeedProfile extends DataTable {

	public static final String KEY_PROFILE_CHILDREN = "children";
	public static final String KEY_PROFILE_NAME = "name";

	public static final String KEY_DELETABLE = "deletable";
	public static final String KEY_EDITABLE = "editable";

	private SimpleStringProperty nameProperty = new SimpleStringProperty();
	/**
	 * When true, row headers are directions, and the direction is folded into 0 to 180 before
	 * lookup.
	 */
	private boolean rowAsDirection = false;
	private Boolean deletable = true;
	private Boolean editable = true;
	private Boolean userDefault = false;

	private boolean singleProfile = true;

	/**
	 * Child tables, read only when singleProfile is false.
	 */
	protected ArrayList<SpeedProfile> profiles = new ArrayList<SpeedProfile>();

	public SpeedProfile(int _vesselType, int rows, int cols, Object[] header_rows, Object[] header_columns,
			boolean rowAsDirection) {
		super(_vesselType, rows, cols, header_rows, header_columns);
		this.rowAsDirection = rowAsDirection;
		singleProfile = true;
		nameProperty.set(null);
	}

	public SpeedProfile(JsonObject jo, boolean rowAsDirection) {
		super(jo);
		this.rowAsDirection = rowAsDirection;
		nameProperty.set((String) jo.getValue(KEY_PROFILE_NAME));
		deletable = (Boolean) jo.getValue(KEY_DELETABLE);
		editable = (Boolean) jo.getValue(KEY_EDITABLE);
		singleProfile = true;
	}

	/**
	 * Composite form: each entry of "children" becomes a single-mode child with rowAsDirection
	 * false, since this class writes no rowAsDirection key.
	 */
	public SpeedProfile(JsonObject jo) {
		nameProperty.set((String) jo.getValue(KEY_PROFILE_NAME));
		deletable = (Boolean) jo.getValue(KEY_DELETABLE);
		editable = (Boolean) jo.getValue(KEY_EDITABLE);

		for (JsonObject joTMP : (ArrayList<JsonObject>) ((JsonArray) jo.getValue(KEY_PROFILE_CHILDREN))
				.getValues()) {
			profiles.add(new SpeedProfile(joTMP, false));
		}
		this.rowAsDirection = false;
		singleProfile = false;
	}

	public SpeedProfile(ArrayList<SpeedProfile> profiles) {
		this.profiles = profiles;
		singleProfile = false;
	}

	public SimpleStringProperty nameProperty() {
		return nameProperty;
	}

	public Boolean isDeletable() {
		return deletable == null || deletable;
	}

	public Boolean isDeletableByUser() {
		return userDefault ? false : deletable == null || deletable;
	}

	public void setDeletable(Boolean bAllow) {
		this.deletable = bAllow;

	}

	public Boolean isEditable() {
		return editable == null || editable;
	}

	public Boolean isEditableByUser() {
		return userDefault ? false : editable == null || editable;
	}

	public void setEditable(Boolean bAllow) {
		this.editable = bAllow;
	}

	public Boolean isUserDefault() {
		return userDefault;
	}

	public void setUserDefault(Boolean userDefault) {
		this.userDefault = userDefault;
	}

	public void setName(String name) {
		this.nameProperty.set(name);
	}

	public String getName() {
		return nameProperty.get();
	}

	public double getSpeedDownFactor(double direction, double wave) {
		if (singleProfile) {
			return getSingleSpeedDownFactor(direction, wave);
		}
		// A composite with no children returns 1.0. For example, children giving 0.9 and 0.8 yield
		// 0.72.
		double f = 1.0;
		for (int i = 0; i < profiles.size(); i++) {
			f *= profiles.get(i).getSingleSpeedDownFactor(direction, wave);
		}
		return f;

	}

	// Bilinear interpolation between the table cells surrounding (direction, wave), result as a fraction of 100
	protected double getSingleSpeedDownFactor(double direction, double wave) {
		double c = direction;

		// Folds the direction: -200 becomes 200 and then 160, while 400 becomes 40.
		if (rowAsDirection) {
			c = Math.abs(direction);
			c = c > 360.0 ? c - 360.0 : c;
			c = c > 180.0 ? 360.0 - c : c;
		}

		double a = 0.0;
		boolean bFound = false;
		int s = 0;
		// Finds the first row header whose integer part exceeds c. With ascending headers, this
		// gives rows[s-1] <= c < rows[s]. s ends at rows.length when c is at or past the last
		// header.
		while (!bFound && s < rows.length) {
			if (((Double) this.rows[s]).intValue() > c) {
				bFound = true;
			} else {
				s++;
			}
		}

		double b = 0.0;
		bFound = false;
		int t = 0;
		while (!bFound && t < columns.length) {
			if (((Double) this.columns[t]).intValue() > wave) {
				bFound = true;
			} else {
				t++;
			}
		}

		int i = 0;
		int j = 0;
		// At either end, i equals s, which makes a equal 1.0 and uses that edge row alone. Values
		// outside the table are therefore clamped, not extrapolated.
		if (s == 0) {
			i = 0;
		} else if (s == rows.length) {
			s = rows.length - 1;
			i = rows.length - 1;
		} else {
			i = s - 1;
		}
		if (t == 0) {
			j = 0;
		} else if (t == columns.length) {
			t = columns.length - 1;
			j = columns.length - 1;
		} else {
			j = t - 1;
		}

		// Example: rows 0, 30, 60 and c = 45 give i = 1, s = 2 and a = 15 / 30 = 0.5. With b = 1.0
		// and cells 80 and 90 in those rows, f = (90·0.5 + 80·0.5) / 100 = 0.85. Headers and cells
		// are cut to integers, so 12.7 counts as 12.
		a = s == i ? 1.0
				: (c - ((Double) this.rows[i]).intValue()) / (((Double) this.rows[s]).intValue() - ((Double) this.rows[i]).intValue());
		b = t == j ? 1.0
				: (wave - ((Double) this.columns[j]).intValue()) / (((Double) this.columns[t]).intValue() - ((Double) this.columns[j]).intValue());
		double f = (((Double) this.data[s][t]).intValue() * a * b + ((Double) this.data[i][t]).intValue() * (1.0 - a) * b
				+ ((Double) this.data[s][j]).intValue() * a * (1.0 - b) + ((Double) this.data[i][j]).intValue() * (1.0 - a) * (1.0 - b))
				/ 100.0;

		return f;

	}

	public boolean getRowIsDirection() {
		return rowAsDirection;
	}

	@Override
	public String toString() {
		return asJSONObject().toJsonString();
	}

	@Override
	public JsonObject asJSONObject() {
		// Single mode adds the name and flags to the DataTable JSON; a null flag is written as
		// true.
		if (singleProfile) {
			JsonObject jo = super.asJSONObject();
			jo.putValue(KEY_PROFILE_NAME, this.nameProperty.get());
			jo.putValue(KEY_DELETABLE, isDeletable());
			jo.putValue(KEY_EDITABLE, isEditable());
			return jo;
		}
		JsonObject jo = new JsonObject();
		JsonArray ja = new JsonArray();
		for (int i = 0; i < profiles.size(); i++) {
			ja.getValues().add(profiles.get(i).asJSONObject());
		}
		jo.putValue(KEY_PROFILE_CHILDREN, ja);
		jo.putValue(KEY_PROFILE_NAME, this.nameProperty.get());
		jo.putValue(KEY_DELETABLE, isDeletable());
		jo.putValue(KEY_EDITABLE, isEditable());

		return jo;
	}

	/**
	 * In single mode only index 0 returns this; in composite mode the child at that index is
	 * returned; other indices give null.
	 */
	public SpeedProfile getProfile(int current) {
		if (this.singleProfile && current == 0) {
			return this;
		}
		if (!this.singleProfile && current < profiles.size()) {
			return profiles.get(current);
		}
		return null;
	}

	public void setRowAsDirection(boolean rowIsDirection) {
		this.rowAsDirection = rowIsDirection;
	}

	public static String getName(ResourceBundle bundle, ObservableList<SpeedProfile> profiles) {
		return getName(null, bundle.getString("speedProfile.name.new"), profiles);
	}

	/**
	 * Same scheme as Route.getName: rawName if free, else rawName-001, rawName-002 and so on,
	 * compared ignoring case and skipping refTo.
	 */
	public static String getName(SpeedProfile refTo, String rawName, ObservableList<SpeedProfile> list) {
		if (!containsName(refTo, rawName, list)) {
			return rawName;
		}
		int cnt = 1;
		String name = null;
		boolean contains = true;
		while (contains) {
			name = String.format("%s-%03d", rawName, cnt++);
			contains = containsName(refTo, name, list);
		}
		return name;
	}

	private static boolean containsName(SpeedProfile refVal, String name, ObservableList<SpeedProfile> list) {
		boolean contains = false;
		for (SpeedProfile r : list) {
			if (r != refVal) {
				if (name.equalsIgnoreCase(r.getName())) {
					contains = true;
					break;
				}
			}
		}
		return contains;
	}

}
