/*
 * Groups values into disjoint components by following parent links from each value up to a root
 * that points to itself. union looks up both roots with find, and find registers a value it has
 * not seen before as a root of size one. Only roots have an entry in size, so the number of size
 * entries equals the number of components. getComponents runs find once per known value and puts
 * each value into the set of its root.
 */
package kd.fi.calx.algox.diff.helper;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 并查集：把相互关联的元素合并为连通分量。
 * An element becomes known on its first union. Finding a root compresses the path, and the smaller
 * set is always hung under the larger one.
 *
 * @param <T> 元素类型
 */
public class UnionFind<T> {

    /**
     * 元素 - 父元素
     */
    private final Map<T, T> parent = new HashMap<>(100);

    /**
     * 根元素 - 分量大小
     */
    private final Map<T, Integer> size = new HashMap<>(100);

    /**
     * 合并两个元素所在的分量
     */
    public void union(T a, T b) {
        T rootA = find(a);
        T rootB = find(b);
        // Values already in the same component leave both maps unchanged, so repeated or self
        // unions do nothing.
        if (rootA.equals(rootB)) {
            return;
        }
        int sizeA = size.get(rootA);
        int sizeB = size.get(rootB);
        // The smaller root is hung under the larger, and equal sizes hang rootB under rootA; for
        // sizes 2 and 3 the size-2 root gets the size-3 root as parent, the total becomes 5, and
        // the old root loses its size entry.
        if (sizeA < sizeB) {
            parent.put(rootA, rootB);
            size.put(rootB, sizeA + sizeB);
            size.remove(rootA);
        } else {
            parent.put(rootB, rootA);
            size.put(rootA, sizeA + sizeB);
            size.remove(rootB);
        }
    }

    /**
     * 连通分量
     *
     * @return key-分量的根元素，value-分量内的全部元素（含根元素）
     */
    public Map<T, Set<T>> getComponents() {
        // size holds one entry per root, which is the number of components.
        Map<T, Set<T>> components = new HashMap<>(size.size());
        for (T element : parent.keySet()) {
            // find here only re-points keys that are already in parent and never adds one, so the
            // key set keeps its membership during the loop.
            components.computeIfAbsent(find(element), k -> new LinkedHashSet<>()).add(element);
        }
        return components;
    }

    private T find(T element) {
        T root = element;
        T next = parent.get(root);
        if (next == null) {
            // 首次出现的元素自成一个分量
            parent.put(element, element);
            size.put(element, 1);
            return element;
        }
        // A root is the only value whose parent is itself.
        while (!next.equals(root)) {
            root = next;
            next = parent.get(root);
        }
        // 路径压缩
        T current = element;
        // This loop points every value on the walked path straight at the root; for a chain a→b→c
        // it leaves both a and b pointing to c.
        while (!current.equals(root)) {
            T up = parent.get(current);
            parent.put(current, root);
            current = up;
        }
        return root;
    }
}
