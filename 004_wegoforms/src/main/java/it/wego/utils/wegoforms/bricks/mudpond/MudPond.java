/*
 * Stores items ("wet bricks") by string id in a LinkedHashMap. Lookups by id return null for
 * unknown ids. getWetBricks and getWetBrickIds are live views of the map in first-insertion order.
 * Putting an existing id replaces the item but keeps its original position.
 */
package it.wego.utils.wegoforms.bricks.mudpond;

import com.google.common.collect.Maps;

import it.wego.utils.wegoforms.bricks.WetBrickSupplier;

import java.util.Map;

public class MudPond<E> implements WetBrickSupplier<E> {

	private final Map<String, E> wetBricksById = Maps.newLinkedHashMap();

	public void putWetBrick(String brickId, E wetBrick) {
		wetBricksById.put(brickId, wetBrick);
	}

	@Override
	public E getWetBrick(String brickId) {
		return wetBricksById.get(brickId);
	}

	@Override
	public Iterable<E> getWetBricks() {
		return wetBricksById.values();
	}

	@Override
	public Iterable<String> getWetBrickIds() {
		return wetBricksById.keySet();
	}

	public void clearWetBricks() {
		wetBricksById.clear();
	}

}
