/*
 * Abstract callback with a single package-private hook, onQueueIsEmpty, for subclasses to
 * implement.
 */
package de.garbenor.farmpilot.app.service;

public abstract class QueueEmptyCallBack {
    abstract void onQueueIsEmpty();
}
