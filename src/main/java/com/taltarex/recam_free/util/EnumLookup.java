package com.taltarex.recam_free.util;

import com.taltarex.recam_free.model.NamedItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Treats a class's public static final fields of its own type as the values of an enum.
 */
public class EnumLookup {

    /**
     * A new mutable list of the class's constants, in declaration order.
     */
    public static <T> List<T> valuesOf(Class<T> type) {
        List<T> values = new ArrayList<>();
        for (Field field : type.getDeclaredFields()) {
            int mod = field.getModifiers();
            if (Modifier.isPublic(mod) && Modifier.isStatic(mod) && Modifier.isFinal(mod) && field.getType() == type) {
                try {
                    values.add(type.cast(field.get(null)));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }

    /**
     * The constant whose getId() equals id, or null when there is none.
     */
    public static <T extends NamedItem> T find(Class<T> type, Integer id) {
        for (T value : valuesOf(type)) {
            if (value.getId().equals(id))
                return value;
        }
        return null;
    }
}
