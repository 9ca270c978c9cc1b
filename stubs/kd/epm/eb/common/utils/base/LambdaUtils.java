// Stand-in, not the real class: only what this project calls. Given behaviour (plain list and
// lambda helpers) because the rule jobs run through it.
package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;

public class LambdaUtils {

    public static void run(Runnable runnable) {
        runnable.run();
    }

    /** Runs the action; a failure goes to the handler instead of the caller. */
    public static void run(Runnable runnable, Consumer<Throwable> consumer) {
        try {
            runnable.run();
        } catch (Throwable e) {
            consumer.accept(e);
        }
    }

    public static void runWithError(Runnable runnable) {
        runnable.run();
    }

    public static <T> T get(Supplier<T> supplier) {
        return supplier.get();
    }

    public static <T, R> R ifPresent(T value, Function<? super T, ? extends R> function) {
        return value == null ? null : function.apply(value);
    }

    public static void doNothing() {
    }

    public static void doNothing(Throwable e) {
    }

    /** The first element that matches, or null. */
    public static <T> T getTarget(Collection<T> collection, Predicate<? super T> predicate) {
        if (collection == null) {
            return null;
        }
        for (T item : collection) {
            if (predicate.test(item)) {
                return item;
            }
        }
        return null;
    }

    /** The index of the first element that matches, or null. */
    public static <T> Integer getTargetIndexInteger(List<T> list, Predicate<? super T> predicate) {
        if (list == null) {
            return null;
        }
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(list.get(i))) {
                return i;
            }
        }
        return null;
    }

    /** The elements that match, given their index and the element. */
    public static <T> List<T> getTargetList(List<T> list, BiPredicate<Integer, ? super T> predicate) {
        List<T> result = new ArrayList<>(16);
        if (list == null) {
            return result;
        }
        for (int i = 0; i < list.size(); i++) {
            if (predicate.test(i, list.get(i))) {
                result.add(list.get(i));
            }
        }
        return result;
    }

    /** Each element with its index. */
    public static <T> List<TargetPojo<T>> getTargetPojoList(List<T> list) {
        List<TargetPojo<T>> result = new ArrayList<>(16);
        if (list == null) {
            return result;
        }
        for (int i = 0; i < list.size(); i++) {
            result.add(new TargetPojo<>(i, list.get(i)));
        }
        return result;
    }

    /** The list of the given size whose element i is function(i). */
    public static <R> List<R> getList(int size, IntFunction<? extends R> function) {
        List<R> result = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            result.add(function.apply(i));
        }
        return result;
    }

    public static <T> void forEach(List<T> list, BiConsumer<Integer, ? super T> biConsumer) {
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            biConsumer.accept(i, list.get(i));
        }
    }

    /** Left: the elements that match; right: the others (both keep the order). */
    public static <T> Pair<List<T>, List<T>> getMatchedAndNotMatchedListPair(Collection<T> collection, Predicate<? super T> predicate) {
        List<T> matched = new ArrayList<>(16);
        List<T> notMatched = new ArrayList<>(16);
        if (collection != null) {
            for (T item : collection) {
                (predicate.test(item) ? matched : notMatched).add(item);
            }
        }
        return Pair.of(matched, notMatched);
    }

    public static <T> Function<T, T> selfFunction() {
        return item -> item;
    }

    /** A filter that lets through only the first element of each key. */
    public static <T> Predicate<T> distinct(Function<? super T, ?> keyFunction) {
        Set<Object> seen = ConcurrentHashMap.newKeySet();
        return item -> seen.add(keyFunction.apply(item));
    }

    public static <T, K, V> Collector<T, ?, LinkedHashMap<K, V>> toLinkedHashMap(Function<? super T, ? extends K> keyFunction,
                                                                                Function<? super T, ? extends V> valueFunction) {
        return Collectors.toMap(keyFunction, valueFunction, (v1, v2) -> v2, LinkedHashMap::new);
    }

    /** An element with its index in the list it came from. */
    public static class TargetPojo<T> {
        private final Integer indexInteger;
        private final T target;

        public TargetPojo(Integer indexInteger, T target) {
            this.indexInteger = indexInteger;
            this.target = target;
        }

        public Integer getIndexInteger() {
            return indexInteger;
        }

        public T getTarget() {
            return target;
        }
    }
}
