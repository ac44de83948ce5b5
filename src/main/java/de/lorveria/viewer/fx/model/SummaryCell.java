/*
 * Formats one cell of a voyage summary for display, chosen by Mode. The constructor builds locale
 * number formats from bundle patterns, a UTC date format, and two fixed English labels for the
 * mode. refresh() reads the voyage again and stores the primary, secondary and date texts in their
 * properties. It then tells each change listener, passing the cell itself as the new value.
 */
package de.lorveria.viewer.fx.model;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;

import javafx.beans.InvalidationListener;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;

public class SummaryCell implements ObservableValue<SummaryCell> {

	public static enum Mode {
		DISTANCE, TIME, SPEED, HFO, LSFO, COSTS
	}

	private ResourceBundle bundle = null;
	/**
	 * ktsFormat also formats distances and the base speed; tonsFormat formats fuel amounts and
	 * costsFormat money.
	 */
	private DecimalFormat ktsFormat, tonsFormat, costsFormat = null;
	/**
	 * Replaced in the constructor by the bundle pattern with the UTC zone, so dates show the same
	 * whatever the local zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat();

	private Voyage voyage = null;
	private Mode mode = null;
	private SimpleStringProperty firstLabel = new SimpleStringProperty();
	private SimpleStringProperty primaryValue = new SimpleStringProperty();
	private SimpleStringProperty secondaryValue = new SimpleStringProperty();
	private SimpleStringProperty dateValue = new SimpleStringProperty();
	private SimpleStringProperty secondLabel = new SimpleStringProperty();

	private ArrayList<ChangeListener<SummaryCell>> listeners = new ArrayList<ChangeListener<SummaryCell>>();

	public SummaryCell(ResourceBundle bundle, Mode mode, Voyage voyage) {
		this.mode = mode;
		this.bundle = bundle;
		this.voyage = voyage;

		ktsFormat = (DecimalFormat) DecimalFormat.getNumberInstance(bundle.getLocale());
		ktsFormat.applyPattern(bundle.getString("others.kts.pattern"));

		tonsFormat = (DecimalFormat) DecimalFormat.getNumberInstance(bundle.getLocale());
		tonsFormat.applyPattern(bundle.getString("others.tons.pattern"));

		costsFormat = (DecimalFormat) DecimalFormat.getNumberInstance(bundle.getLocale());
		costsFormat.applyPattern(bundle.getString("others.costs.pattern"));

		String pattern = bundle.getString("others.date.format");
		dateFormat = new SimpleDateFormat(pattern, bundle.getLocale());
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		String sTMP = null;
		if (mode == Mode.DISTANCE) {
			sTMP = "Distance:";
		} else if (mode == Mode.TIME) {
			sTMP = "Voyage Time:";
		} else if (mode == Mode.SPEED) {
			sTMP = "Average SOG:";
		} else if (mode == Mode.HFO) {
			sTMP = "Consumption | Costs HFO:";
		} else if (mode == Mode.LSFO) {
			sTMP = "Consumption | Costs LSFO:";
		} else if (mode == Mode.COSTS) {
			sTMP = "Costs (Bunker + Operation Cost):";
		}
		firstLabel.set(sTMP == null ? new String() : sTMP);
		sTMP = null;

		// secondLabel names what dateText() yields for the same mode. That is the base speed for
		// DISTANCE, departure for TIME, ETA for SPEED, the last report date for HFO, the HFO
		// amount for LSFO and the MGO amount for COSTS.
		if (mode == Mode.DISTANCE) {
			sTMP = "Base Speed:";
		} else if (mode == Mode.TIME) {
			sTMP = "Departure:";
		} else if (mode == Mode.SPEED) {
			sTMP = "ETA:";
		} else if (mode == Mode.HFO) {
			sTMP = "Last Report:";
		} else if (mode == Mode.LSFO) {
			sTMP = "BROB HFO:";
		} else if (mode == Mode.COSTS) {
			sTMP = "BROB LSFO:";
		}
		secondLabel.set(sTMP == null ? new String() : sTMP);
		sTMP = null;
	}

	public SimpleStringProperty firstLabelProperty() {
		return firstLabel;
	}

	public SimpleStringProperty primaryValueProperty() {
		return primaryValue;
	}

	public SimpleStringProperty secondaryValueProperty() {
		return secondaryValue;
	}

	public SimpleStringProperty dateValueProperty() {
		return dateValue;
	}

	public SimpleStringProperty secondLabelProperty() {
		return secondLabel;
	}

	/**
	 * SPEED and COSTS show "---" when their value is null. HFO and LSFO join an amount and a cost
	 * with a bar, and each half falls back to "---" on its own, so one side can be missing while
	 * the other shows a value.
	 */
	private String primaryText() {
		if (mode == Mode.DISTANCE) {
			return ktsFormat.format(voyage.getTotalDistance()) + " " + bundle.getString("others.sm");
		} else if (mode == Mode.TIME) {
			return voyage.formatDuration(bundle);
		} else if (mode == Mode.SPEED) {
			if (voyage.getNextAverageSpeed() != null) {
				return ktsFormat.format(voyage.getNextAverageSpeed()) + " " + bundle.getString("parameter.unit.knots");
			}
			return "---";
		} else if (mode == Mode.HFO) {
			Double costs = voyage.getHfoBunkerCost();
			Double cons = voyage.getHfoConsumption();
			StringBuilder ret = new StringBuilder();
			if (cons != null) {
				ret.append(tonsFormat.format(cons) + " " + bundle.getString("unit.consumption"));
			} else {
				ret.append("---");
			}
			ret.append("  |  ");
			if (costs != null) {
				ret.append(costsFormat.format(costs) + " " + bundle.getString("unit.costs"));
			} else {
				ret.append("---");
			}
			return ret.toString();

		} else if (mode == Mode.LSFO) {
			Double costs = voyage.getMgoBunkerCost();
			// The amount half comes from getMgoCost() and the cost half from getMgoBunkerCost().
			Double cons = voyage.getMgoCost();
			StringBuilder ret = new StringBuilder();
			if (cons != null) {
				ret.append(tonsFormat.format(cons) + " " + bundle.getString("unit.consumption"));
			} else {
				ret.append("---");
			}
			ret.append("  |  ");
			if (costs != null) {
				ret.append(costsFormat.format(costs) + " " + bundle.getString("unit.costs"));
			} else {
				ret.append("---");
			}
			return ret.toString();
		} else if (mode == Mode.COSTS) {
			Double costs = voyage.getTotalCosts();
			if (costs != null) {
				return costsFormat.format(costs) + " " + bundle.getString("unit.costs");
			}
			return "---";
		}
		return "";
	}

	/**
	 * HFO and LSFO show the open-sea and ECA values with the tons format and consumption unit, or
	 * an empty string when null; COSTS has no secondary text.
	 */
	private String secondaryText() {
		if (mode == Mode.DISTANCE) {
			return ktsFormat.format(voyage.getRemainingDistance()) + " " + bundle.getString("others.sm");
		} else if (mode == Mode.TIME) {
			return voyage.formatRemainingDuration(bundle);
		} else if (mode == Mode.SPEED) {
			return ktsFormat.format(voyage.getAverageSpeed()) + " " + bundle.getString("parameter.unit.knots");
		} else if (mode == Mode.HFO) {
			Double cost = voyage.getOpenSeaCost();
			return cost == null ? "" : tonsFormat.format(cost) + " " + bundle.getString("unit.consumption");
		} else if (mode == Mode.LSFO) {
			Double cost = voyage.getEcaCost();
			return cost == null ? "" : tonsFormat.format(cost) + " " + bundle.getString("unit.consumption");
		} else {
			return "";
		}
	}

	private String dateText() {
		FeaturedWaypoint lastReport = voyage.getLastReportWaypoint();
		if (mode == Mode.DISTANCE) {
			return ktsFormat.format(voyage.getBaseSpeed()) + " " + bundle.getString("parameter.unit.knots");
		} else if (mode == Mode.TIME) {
			FeaturedWaypoint start = null;
			Long time = voyage.getDepartureTime();
			// A start waypoint's timestamp, when present, overrides the voyage departure time.
			if ((start = voyage.getStartWaypoint()) != null) {
				if (start.getTimestamp() != null) {
					time = start.getTimestamp();
				}
			}
			return time == null ? "" : dateFormat.format(new Date(time));
		} else if (mode == Mode.SPEED) {
			Long time = voyage.getEndTimestamp();
			FeaturedWaypoint end = null;
			// Once an end waypoint exists, its timestamp replaces getEndTimestamp() even when
			// null, which then gives an empty string.
			if ((end = voyage.getEndWaypoint()) != null) {
				time = end.getTimestamp();
			}
			return time == null ? "" : dateFormat.format(new Date(time));
		} else if (mode == Mode.HFO) {
			Long lastTS = null;
			if (lastReport != null) {
				lastTS = lastReport.getTimestamp();
			}
			return lastTS == null ? "" : dateFormat.format(new Date(lastTS));

		} else if (mode == Mode.LSFO) {
			FeaturedWaypoint base = null;
			Double hfo = null;
			Long ts = null;

			// Amount and time come from the origin of the HFO waypoint, cast to FeaturedWaypoint.
			// Without that waypoint or an amount, the text is empty.
			if ((base = voyage.getHfoWaypoint()) != null) {
				hfo = ((FeaturedWaypoint) base.getOrigin()).getHfo();
				ts = ((FeaturedWaypoint) base.getOrigin()).getTimestamp();
			}
			if (hfo == null) {
				return "";
			}
			// The report date is added in brackets only when the amount comes from a waypoint
			// other than the last report.
			if (base == lastReport) {
				return tonsFormat.format(hfo) + " " + bundle.getString("unit.consumption");
			}
			return tonsFormat.format(hfo) + " " + bundle.getString("unit.consumption") + " ("
					+ dateFormat.format(new Date(ts)) + ")";
		} else if (mode == Mode.COSTS) {
			FeaturedWaypoint base = null;
			Double mgo = null;
			Long ts = null;

			// Same as the LSFO branch above, using the MGO waypoint and its amount.
			if ((base = voyage.getMgoWaypoint()) != null) {
				mgo = ((FeaturedWaypoint) base.getOrigin()).getMgo();
				ts = ((FeaturedWaypoint) base.getOrigin()).getTimestamp();
			}
			if (mgo == null) {
				return "";
			}
			if (base == lastReport) {
				return tonsFormat.format(mgo) + " " + bundle.getString("unit.consumption");
			}
			return tonsFormat.format(mgo) + " " + bundle.getString("unit.consumption") + " ("
					+ dateFormat.format(new Date(ts)) + ")";
		}
		return "";
	}

	/**
	 * All three properties are set before any listener is told, so a listener reading them sees
	 * the new texts.
	 */
	public void refresh() {
		primaryValue.set(primaryText());
		secondaryValue.set(secondaryText());
		dateValue.set(dateText());
		fireChange();
	}

	protected void fireChange() {
		for (ChangeListener<SummaryCell> listener : listeners) {
			listener.changed(this, null, this);
		}
	}

	/**
	 * Invalidation listeners are not kept; refresh() notifies only change listeners.
	 */
	@Override
	public void addListener(InvalidationListener listener) {
	}

	@Override
	public void removeListener(InvalidationListener listener) {
	}

	@Override
	public void addListener(ChangeListener listener) {
		listeners.add(listener);
	}

	@Override
	public void removeListener(ChangeListener listener) {
		listeners.remove(listener);
	}

	@Override
	public SummaryCell getValue() {
		return this;
	}
}
