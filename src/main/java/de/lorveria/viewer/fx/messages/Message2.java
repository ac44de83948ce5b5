/*
 * Holds one application message as JavaFX properties so table columns can bind to them: time in
 * epoch milliseconds, level, category, title and detail. An untyped payload is kept as a plain
 * field with no property. Messages are ordered by time alone. compareTo compares the stored
 * millisecond values and treats two messages with the same time as equal.
 */
package de.lorveria.viewer.fx.messages;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

public class Message2 implements Comparable {
	
	/**
	 * Each constant carries a display label that toString returns, so for example WEATHER_FILE
	 * shows as "Grib Data".
	 */
	public enum Category {
		SYSTEM ("System"),
		LICENSE ("License"),
		VOYAGE_WEATHER ("Weather"),
		WEATHER_FILE ("Grib Data"),
		ROUTING ("Routing"),
		WOD ("WoD");
		
		private String label = null;
		
		private Category(String label) {
			this.label = label;
		}
		
		public String toString() {
			return label;
		}
	}
	
	public enum Level2 {
		INFO, WARNING, ERROR
	}
	
	
	
	
	
	private SimpleObjectProperty<Long> time;
	private SimpleObjectProperty<Level2> level;
	private SimpleObjectProperty<Category> category;
	private SimpleStringProperty title;
	private SimpleStringProperty detail;
	private Object payload;

	public Message2(Date time, Level2 level, Category category, String title, String detail, Object payload) {
		// Converts the Date to epoch milliseconds, so a null time throws here.
		this.time = new SimpleObjectProperty<Long> ( time.getTime() );
		this.level = new SimpleObjectProperty<Level2> (level);
		this.category = new SimpleObjectProperty<Category> (category);
		this.title = new SimpleStringProperty(title);
		this.detail = new SimpleStringProperty(detail);
		this.payload = payload;
	}
	
	public StringProperty titleProperty() { return title;}
	public String getTitle() {return title.get(); }
	public void setTitle (String t) {title.set(t);}
	public StringProperty detailProperty() { return detail;}
	public String getDetail() {return detail.get(); }
	public void setDetail (String t) {detail.set(t);}
	/**
	 * Exposes time only as a read-only ObservableValue, though setTime can still change it.
	 */
	public ObservableValue<Long> timeProperty() { return time;}
	public Long getTime() {return time.get(); }
	public void setTime (Long t) {time.set(t);}
	public ObjectProperty<Level2> levelProperty() { return level;}
	public Level2 getLevel() {return level.get(); }
	public void setLevel (Level2 t) {level.set(t);}
	public ObjectProperty<Category> categoryProperty() { return category;}
	public Category getCategory() {return category.get(); }
	public void setCategory(Category t) {category.set(t);}
	public Object getPayload() {return payload; }
	
	
	@Override
	public int compareTo(Object o) {
		
		// A null or non-Message2 argument returns 1, ranking this message after it.
		if (o == null || !(o instanceof Message2)) return 1;
		if (this == o) return 0;
		Message2 compare = (Message2)o;

		// The less-than unboxes both values; the equality test uses longValue because == on two
		// Long objects would compare references. Example: 1000 against 2000 gives -1, and 2000
		// against 2000 gives 0.
		if (getTime() < compare.getTime()) {
			return -1;
		} else if (getTime().longValue() == compare.getTime().longValue()) {
			return 0;
		}
		return 1;
	}
	
}
