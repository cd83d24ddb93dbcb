package it.wego.utils.wegoforms.bricks;

import javax.annotation.Nullable;

/**
 * Represents a generic supplier of brick objects.
 */
public interface BrickSupplier {
    
    /**
     * Returns a brick corresponding to the given id.
     * @param brickId the id of the brick to return.
     * @return the brick corresponding to the given id or <code>null</code> if not found.
     */
    public @Nullable Brick getBrick(String brickId);
    
    /**
     * Returns a brick corresponding to the given id, or
     * raise an exception if not found.
     * @param brickId the id of the brick to return.
     * @return a brick corresponding to the given id.
     * or raise an exception if not found.
     */
    public Brick requireBrick(String brickId);

}
