package com.lorsalor.upnp.description;

/**
 * Tells the description binder which element type a list field holds.
 */
public interface CollectionTypeProvider {
    /**
     * @return the element type of the named list field, or null when it is not a list
     */
    Class<?> getCollectionType(String fieldName);
}
