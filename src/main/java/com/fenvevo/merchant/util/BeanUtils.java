package com.fenvevo.merchant.util;

import java.lang.reflect.Method;
import java.util.Map;

public class BeanUtils {
    private static final String TAG = BeanUtils.class.getSimpleName();
    private static final String SETTER_PREFIX = "set";

    /**
     * Populates the object with values of the map, searches for setters in the object
     * based on the map keys.
     * @param object The object to populate
     * @param properties The map with all the fields
     * @param <T> The object type
     * @return the object itself.
     */
    public static <T> T populate(T object, Map<String, Object> properties) {
        for (String key : properties.keySet()) {
            tryToSetProperty(object, key, properties.get(key));
        }
        return object;
    }

    /**
     * Sets the property with the passed value on the given object, if it exists.
     * @param object The object which has this setter
     * @param propertyName The name of the property
     * @param propertyValue The value to set the property in first parameter
     */
    private static void tryToSetProperty(Object object, String propertyName, Object propertyValue) {
        try {
            String setterName = SETTER_PREFIX + StringUtils.convertToCamelCase(propertyName);
            // getMethod needs an exact parameter type, so only public setters taking the value's
            // own runtime class match. A null value throws here and is skipped.
            Method setter = object.getClass().getMethod(setterName, propertyValue.getClass());
            setter.invoke(object, propertyValue);
        } catch (Exception e) {
        }
    }
}
