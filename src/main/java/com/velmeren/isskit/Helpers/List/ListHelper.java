/*
 * Most helpers walk a collection once in iteration order and call one delegate per item, treating
 * a null collection as empty; convert, toMap, distinct, maxInt, minInt, getSafeLastElementsOfList
 * and containsKeywordFromList instead need non-null input. A predicate keeps an item only on a
 * non-null TRUE, so a delegate returning null rejects it. Results are new ArrayLists or
 * LinkedHashMaps, which keep the input order. The cursor readers advance with moveToNext from the
 * cursor's current position, so a cursor already moved past some rows yields only the rest.
 */
package com.velmeren.isskit.Helpers.List;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Small list operations over delegates (filter, map, group, sum, join) and cursor reading.
 */
public class ListHelper {

    /**
     * Maps an item to a value; each helper uses it as a predicate, key, projection or number
     * source.
     */
    public interface ItemDelegate<T, R> {
        R getItem(T item);
    }

    /**
     * Returns a comparator-style sign; orderBy treats a null result as a tie.
     */
    public interface ItemCompareDelegate<T> {
        Integer compare(T left, T right);
    }

    /**
     * Fills an entity that has already been created from the cursor's current row.
     */
    public interface ICursorMapper<T> {
        void mapEntity(T entity, Cursor cursor);
    }

    /**
     * Builds an item from the cursor's current row, or returns null to leave that row out.
     */
    public interface ICursorItemMapper<T> {
        T map(Cursor cursor);
    }

    /**
     * Unboxes a predicate result so that a null Boolean counts as false instead of throwing
     * NullPointerException.
     */
    private static boolean isTrue(Boolean value) {
        return value != null && value;
    }

    public static <T> List<T> filter(Collection<T> list, ItemDelegate<? super T, Boolean> delegate) {
        List<T> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                if (isTrue(delegate.getItem(item))) {
                    result.add(item);
                }
            }
        }
        return result;
    }

    /**
     * A null return means either that no item matched or that the first match was itself null.
     */
    public static <T> T firstOrDefault(Collection<T> list, ItemDelegate<? super T, Boolean> delegate) {
        if (list != null) {
            for (T item : list) {
                if (isTrue(delegate.getItem(item))) {
                    return item;
                }
            }
        }
        return null;
    }

    /** The first item the delegate accepts, or defaultValue. */
    public static <T> T firstOrDefault(Collection<T> list, ItemDelegate<? super T, Boolean> delegate, T defaultValue) {
        // Because a null match also comes back as null, a matching null item is replaced by
        // defaultValue.
        T item = firstOrDefault(list, delegate);
        return item != null ? item : defaultValue;
    }

    public static <T> boolean contains(Collection<T> list, ItemDelegate<? super T, Boolean> delegate) {
        // Built on firstOrDefault, so a list whose only matching item is null reports false.
        return firstOrDefault(list, delegate) != null;
    }

    public static <T> boolean containsLong(Long value, Collection<T> list, ItemDelegate<? super T, Long> delegate) {
        if (list != null) {
            for (T item : list) {
                // Objects.equals compares the boxed values, so 5L matches a delegate's 5L even in
                // a different box, and a null value matches a null result.
                if (Objects.equals(value, delegate.getItem(item))) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean containsAny(Collection<?> list, Collection<?> values) {
        if (list == null || values == null) {
            return false;
        }
        for (Object value : values) {
            if (list.contains(value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean containsKeywordFromList(String text, List<String> keywords) {
        for (String keyword : keywords) {
            // The substring test is case-sensitive; null keywords are skipped, but a null text or
            // keyword list throws.
            if (keyword != null && text.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    public static <T, R> List<R> select(Collection<T> list, ItemDelegate<? super T, R> delegate) {
        List<R> result = new ArrayList<>();
        if (list != null) {
            for (T item : list) {
                result.add(delegate.getItem(item));
            }
        }
        return result;
    }

    // The objects of a JSON array; an item that is not an object fails with JSONException.
    public static <R> List<R> select(JSONArray array, ItemDelegate<? super org.json.JSONObject, R> delegate) throws JSONException {
        List<R> result = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                result.add(delegate.getItem(array.getJSONObject(i)));
            }
        }
        return result;
    }

    public static <T, R> List<R> map(Collection<T> list, ItemDelegate<? super T, R> delegate) {
        return select(list, delegate);
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> convert(Class<T> itemClass, Collection<?> list) {
        List<T> result = new ArrayList<>();
        for (Object item : list) {
            // The cast is unchecked: an item of another type is added as it is and fails with
            // ClassCastException only where a caller reads it as T.
            result.add((T) item);
        }
        return result;
    }

    public static <T, K> Map<K, List<T>> groupBy(Collection<T> list, ItemDelegate<? super T, K> delegate) {
        Map<K, List<T>> result = new LinkedHashMap<>();
        if (list != null) {
            for (T item : list) {
                // A null key is allowed and forms its own group; groups keep the order their first
                // items came in, e.g. keys a, b, a for items 1, 2, 3 give {a=[1,3], b=[2]}.
                K key = delegate.getItem(item);
                List<T> group = result.get(key);
                if (group == null) {
                    group = new ArrayList<>();
                    result.put(key, group);
                }
                group.add(item);
            }
        }
        return result;
    }

    public static <T, K> Map<K, T> toMap(Collection<T> list, ItemDelegate<? super T, K> delegate) {
        Map<K, T> result = new LinkedHashMap<>();
        for (T item : list) {
            // A later item with the same key replaces the earlier one, but the key keeps its first
            // position in the map.
            result.put(delegate.getItem(item), item);
        }
        return result;
    }

    public static <T> List<T> distinct(Collection<T> list) {
        // LinkedHashSet drops duplicates by equals and keeps the first occurrences in order, e.g.
        // [3,1,3,2] gives [3,1,2].
        return new ArrayList<>(new LinkedHashSet<>(list));
    }

    /**
     * Sorts the list in place by the first delegate; ties go to the next one.
     */
    @SafeVarargs
    public static <T> void orderBy(List<T> list, final ItemCompareDelegate<T>... delegates) {
        // Collections.sort is stable, so items that tie under every delegate keep their relative
        // order.
        Collections.sort(list, (left, right) -> {
            for (ItemCompareDelegate<T> delegate : delegates) {
                Integer result = delegate.compare(left, right);
                // A null result counts as a tie and falls through to the next delegate.
                if (result != null && result != 0) {
                    return result;
                }
            }
            return 0;
        });
    }

    public static <T> List<T> getSafeLastElementsOfList(List<T> list, int count) {
        // Both ends are clamped: a negative count gives an empty list and a count above the size
        // gives the whole list; e.g. size 5 and count 3 give from = 2, the last three items,
        // copied so the result is independent of list.
        int from = Math.max(0, list.size() - Math.max(0, count));
        return new ArrayList<>(list.subList(from, list.size()));
    }

    public static <T> double sumDouble(Collection<T> list, ItemDelegate<? super T, Double> delegate) {
        double sum = 0;
        if (list != null) {
            for (T item : list) {
                Double value = delegate.getItem(item);
                sum += value != null ? value : 0;
            }
        }
        return sum;
    }

    public static <T> int sumInt(Collection<T> list, ItemDelegate<? super T, Integer> delegate) {
        int sum = 0;
        if (list != null) {
            for (T item : list) {
                Integer value = delegate.getItem(item);
                // A null value adds 0; the int sum wraps around on overflow without an exception.
                sum += value != null ? value : 0;
            }
        }
        return sum;
    }

    public static <T> long sumLong(Collection<T> list, ItemDelegate<? super T, Long> delegate) {
        long sum = 0;
        if (list != null) {
            for (T item : list) {
                Long value = delegate.getItem(item);
                sum += value != null ? value : 0;
            }
        }
        return sum;
    }

    /** The largest value; 0 for an empty list. Null values are skipped. */
    public static <T> int maxInt(Collection<T> list, ItemDelegate<? super T, Integer> delegate) {
        Integer max = null;
        for (T item : list) {
            Integer value = delegate.getItem(item);
            if (value != null && (max == null || value > max)) {
                max = value;
            }
        }
        // A list holding only null values also returns 0, the same as a real maximum of 0.
        return max != null ? max : 0;
    }

    /** The smallest value; 0 for an empty list. Null values are skipped. */
    public static <T> int minInt(Collection<T> list, ItemDelegate<? super T, Integer> delegate) {
        Integer min = null;
        for (T item : list) {
            Integer value = delegate.getItem(item);
            if (value != null && (min == null || value < min)) {
                min = value;
            }
        }
        return min != null ? min : 0;
    }

    /** The items separated by commas, as in an SQL IN list. */
    public static String join(Collection<?> list) {
        return join(list, ",");
    }

    public static String join(Collection<?> list, String separator) {
        // The identity delegate appends each item's own toString, or "null" for a null item.
        return join(list, separator, item -> item);
    }

    /** The delegate's values of the items, separated by commas. */
    public static <T> String join(Collection<T> list, ItemDelegate<? super T, Object> delegate) {
        return join(list, ",", delegate);
    }

    public static <T> String join(Collection<T> list, String separator, ItemDelegate<? super T, Object> delegate) {
        StringBuilder builder = new StringBuilder();
        if (list != null) {
            for (T item : list) {
                // Checks the builder's length rather than the position, so an empty text at the
                // start adds no separator, e.g. items "" and "a" give "a", not ",a".
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(delegate.getItem(item));
            }
        }
        return builder.toString();
    }

    /**
     * Maps every row of the cursor; rows mapped to null are left out. The cursor is closed when
     * closeCursor is set.
     */
    public static <T> List<T> processCursor(Cursor cursor, ICursorItemMapper<T> mapper, boolean closeCursor) {
        List<T> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        try {
            // A fresh cursor sits before its first row, so the first moveToNext lands on row one.
            while (cursor.moveToNext()) {
                T item = mapper.map(cursor);
                if (item != null) {
                    result.add(item);
                }
            }
        } finally {
            // In a finally block so that the cursor is also closed when the mapper throws.
            if (closeCursor) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Creates one instance of itemClass a row and lets the mapper fill it; closes the cursor.
     */
    public static <T> List<T> processCursor(final Class<T> itemClass, Cursor cursor, final ICursorMapper<T> mapper) {
        return processCursor(cursor, rowCursor -> {
            try {
                // itemClass needs a no-argument constructor; setAccessible lets a private one be
                // used.
                java.lang.reflect.Constructor<T> constructor = itemClass.getDeclaredConstructor();
                constructor.setAccessible(true);
                T item = constructor.newInstance();
                mapper.mapEntity(item, rowCursor);
                return item;
            } catch (ReflectiveOperationException e) {
                // Wrapped as unchecked because ICursorItemMapper.map declares no checked
                // exceptions; the finally in processCursor still closes the cursor.
                throw new RuntimeException(e);
            }
        }, true);
    }
}
