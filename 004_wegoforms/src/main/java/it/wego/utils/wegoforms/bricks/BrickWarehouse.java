package it.wego.utils.wegoforms.bricks;

import com.google.common.collect.Maps;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * The storage for <code>Brick</code>s.
 */
public class BrickWarehouse {

    /**
     * The bricks stored by id.
     */
    private final Map<String, Brick> bricksById = Maps.newHashMap();
    
    /**
     * Returns a brick corresponding to the given id,
     * or <code>null</code> if non-existing.
     * @param brickId the id of the brick to return.
     * @return a brick corresponding to the given id,
     * or <code>null</code> if non-existing..
     */
    public @Nullable Brick getBrick(String brickId) {
        return (bricksById.get(brickId));
    }
    
    /**
     * A later put under the same id replaces the earlier brick. Keys are the absolute ids set by
     * BrickStove.
     */
    public void putBrick(String brickId, Brick brick) {
        bricksById.put(brickId, brick);
    }
    
    public void clearWarehouse() {
        bricksById.clear();
    }
    
}
