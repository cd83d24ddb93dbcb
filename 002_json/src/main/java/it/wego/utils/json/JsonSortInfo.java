package it.wego.utils.json;

/**
 * Ordinamento su una proprieta' (chiave di una Map o proprieta' di un bean), ascendente se non
 * indicato.
 */
public class JsonSortInfo {
	public enum Direction {
		ASC, DESC
	}

	private final String property;
	private final Direction direction;

	public JsonSortInfo(String property) {
		this(property, Direction.ASC);
	}

	public JsonSortInfo(String property, Direction direction) {
		this.property = property;
		this.direction = direction;
	}

	public String getProperty() {
		return property;
	}

	public Direction getDirection() {
		return direction;
	}
}
