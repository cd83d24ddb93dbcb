/*
 * Null-object supplier used by BrickRepository when no parent supplier is given, so lookups find
 * nothing and requirements fail.
 */
package it.wego.utils.wegoforms.bricks;

/**
 * Dumb <code>BrickSupplier</code> implementation supplying no bricks.
 */
public enum NullBrickSupplier implements BrickSupplier {

    INSTANCE;
    
    @Override
    public Brick getBrick(String brickId) {
        return (null);
    }
    
    @Override
    public Brick requireBrick(String brickId) {
        throw new NullPointerException("No brick available for id = " + brickId);
    }

}
