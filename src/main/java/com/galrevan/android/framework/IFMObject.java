package com.galrevan.android.framework;

/**
 * Common base of the value objects (DataObject, RequestObject), as IFMHandler is of the handlers.
 */
public abstract class IFMObject {
}
