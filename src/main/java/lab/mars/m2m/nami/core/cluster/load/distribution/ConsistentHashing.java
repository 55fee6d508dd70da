/*
 * Maps an int hash to a node id by cutting the int range into consecutive slices, one per node,
 * each sized by that node's share of the total load. The constructor fixes each slice's upper
 * bound once. hash binary-searches those bounds, and next hashes a random int, so nodes are picked
 * in proportion to load.
 */
package lab.mars.m2m.nami.core.cluster.load.distribution;

import java.util.Map;
import java.util.Random;

import lab.mars.m2m.nami.core.cluster.setting.Node;

public class ConsistentHashing {
    private Random rand;
    private bucket[] ring;

    class bucket {
        int nodeIdx;            //收集器的编号
        int positionInRing;     //位置
        int load;               //分配的负载
    }

    /**
     * Prints 2 * Integer.MAX_VALUE computed in long, 4294967294, the same widening the constructor
     * relies on to avoid int overflow.
     */
    public static void main(String[] args) {
        int i = 2;
        long result = i * (long) Integer.MAX_VALUE;
        System.out.println(result);
    }

    public ConsistentHashing(Map<Integer, Node> nodes) {
        ring = new bucket[nodes.size()];
        int i = 0;
        long sum = 0;
        // Ring order follows the map's iteration order. The map must be non-empty and the loads
        // must sum above zero, or the last-bucket indexing or the later division throws.
        for (Map.Entry<Integer, Node> node : nodes.entrySet()) {
            ring[i] = new bucket();
            ring[i].nodeIdx = node.getKey();
            ring[i].load = node.getValue().load;
            sum += ring[i].load;
            i++;
        }

        //乘2是因为哈希环覆盖整个int域；按负载比例划分，分配并非绝对均匀
        long idxRing = Integer.MIN_VALUE - 1L;
        for (bucket b : ring) {
            // The width is this node's load over the sum, times 2*MAX_VALUE in long arithmetic,
            // and is at least 1. With loads 1 and 3 the first bound is MIN_VALUE-1 + 1073741823 =
            // -1073741826.
            idxRing += Math.max(1, b.load * 2L * Integer.MAX_VALUE / sum);
            b.positionInRing = (int) idxRing;
        }
        //整除留下的余数归最后一个节点，哈希环止于Integer.MAX_VALUE
        ring[ring.length - 1].positionInRing = Integer.MAX_VALUE;

        // Seeded from nanoTime, so the sequence that next produces differs from run to run.
        rand = new Random(System.nanoTime());
    }

    //通过二分法在哈希环上查找所属节点
    public int hash(int hashcode) {
        int low = 0;
        int high = ring.length - 1;
        while (low <= high) {
            int mid = (low + high) / 2;
            int result = test(mid, hashcode);
            if (result == 0)
                return ring[mid].nodeIdx;
            if (result > 0)
                low = mid + 1;
            else
                high = mid - 1;
        }
        return -1;
    }

    //测试某个哈希值是否落在一个合理范围内
    private int test(int i, int pos) {
        //在本范围之外，比边界点大
        if (pos > ring[i].positionInRing) {
            return 1;
        }
        //在本范围内，比边界最小值点大
        else if (i == 0 || pos > ring[i - 1].positionInRing) {
            // Bucket 0 has no lower bound, so every hash at or below its bound lands there.
            return 0;
        }
        //在本范围之外，比边界最小值点小
        else {
            return -1;
        }
    }

    public int next() {
        int slot = rand.nextInt();
        return hash(slot);
    }
}
