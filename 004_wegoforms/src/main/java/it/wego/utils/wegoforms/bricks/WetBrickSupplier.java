package it.wego.utils.wegoforms.bricks;

import javax.annotation.Nullable;

/**
 * A supplier of wet (ie: not yet cooked) brick objects, addressed by id.
 */
public interface WetBrickSupplier<E> {

    /**
     * Ids here are relative to the repository namespace. BrickRepository strips the prefix before
     * lookup and adds it back in getBricks().
     */
    public @Nullable E getWetBrick(String brickId);
    public Iterable<E> getWetBricks();
    public Iterable<String> getWetBrickIds();
    
}
