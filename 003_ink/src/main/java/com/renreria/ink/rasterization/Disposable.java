package com.renreria.ink.rasterization;

/**
 * Provides a mechanism for releasing object's resources.
 */
public interface Disposable {
    /**
     * Performs release of the object's resources.
     * @throws DisposableException if for some reason the release was illegal.
     */
    void dispose() throws DisposableException;
    /**
     * Checks if the object was marked as disposed i.e. whether its resources were released. More precisely: whether dispose() method was called before.
     * @return True if dispose was called before on this object, false otherwise.
     */
    boolean isDisposed();
}
