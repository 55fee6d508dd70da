/*
 * Keeps a set of child agents under hierarchical string keys built from this agent's own key, on
 * top of the async actor. The synchronous add reserves the key in children before the cluster
 * call. The async add records the key only once the reply reports success. Removal first checks
 * membership in children, then goes to Nami locally or through the cluster. Unnamed children get
 * names from a counter rendered in base Key.base, and the set is created on first use by every add
 * and remove entry point.
 */
package lab.mars.m2m.nami.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lab.mars.m2m.nami.util.registry.HierarchyKey;
import lab.mars.m2m.nami.util.registry.Key;
import lab.mars.m2m.nami.util.registry.StringKey;
import lab.mars.util.async.AsyncStream;
import lab.mars.util.async.action.ThenOnEventFunction;

/**
 * children acts as a set of child keys, and PRESENT is only a marker value. The map stays null
 * until enable_hierarchy runs.
 */
public class MAsyncHierarchicalAgent extends MAsyncAgent {
    public static final short Init_Child_SIZE = 16;
    protected Map<String, Object> children = null;
    private static Object PRESENT = new Object();
    private boolean hierarchy_enabled = false;
    /**
     * Counter for generated child names. It only increases and is shared by the sync and async
     * adds, so a number is never generated twice.
     */
    private int count = 0;

    @Override
    public boolean isIdleNow() {
        return super.isIdleNow();
    }

    private void enable_hierarchy() {
        if (!hierarchy_enabled) {
            hierarchy_enabled = true;
            children = new ConcurrentHashMap<>(Init_Child_SIZE);
        }
    }

    protected final Agent get(Key key) {
        if (key instanceof StringKey) return get((StringKey) key);
        return null;
    }

    protected final Agent get(StringKey skey) {
        if (!hierarchy_enabled) return null;
        // Membership is checked by skey.idx, and the agent is then fetched from Nami's local
        // registry.
        return (children.containsKey(skey.idx)) ? Nami.__local_get__(skey) : null;
    }

    private Agent remove(StringKey skey) {
        if (!hierarchy_enabled) return null;
        if (children.containsKey(skey.idx)) {
            children.remove(skey.idx);
            // Drops the child entry first, then returns whatever Nami.removeLocal returns.
            return Nami.removeLocal(new AgentID(skey));
        } else return null;
    }

    private Agent remove(Key key) {
        if (key instanceof StringKey) return remove((StringKey) key);
        return null;
    }

    /**
     * children holds full keys: "c" under "p" is "p/c".
     */
    private String childKey(String skey) {
        return new HierarchyKey(myID.key, new StringKey(skey)).toString();
    }

    protected final Boolean addHierarchy(Agent toCreate, String skey) {
        enable_hierarchy();
        // A key already present, even one still pending, gives false without contacting the
        // cluster.
        if (children.containsKey(childKey(skey))) return false;
        final String _key = childKey(skey);
        children.put(_key, PRESENT);
        // A null return means the cluster outcome is still pending. A refused key is not kept.
        final Boolean added = Nami.addToCluster(null, -1, _key, toCreate);
        if (Boolean.FALSE.equals(added)) children.remove(_key);
        return added;
    }

    protected final Boolean addHierarchy(Agent toCreate) {
        enable_hierarchy();
        String skey;
        do {
            // Pre-increments, so the first generated name is 1 in base Key.base. Taken names are
            // skipped: if 1 and 2 exist, the child gets 3.
            skey = Integer.toString(++count, Key.base);
        } while (children.containsKey(childKey(skey)));
        return addHierarchy(toCreate, skey);
    }

    /**
     * Removal here is local only, through Nami.removeLocal. It returns null for an ID that is
     * unknown or whose key is not a StringKey.
     */
    protected final Agent removeHierarchy(AgentID toRemove) {
        enable_hierarchy();
        if (toRemove.key instanceof StringKey) {
            StringKey hkey = (StringKey) toRemove.key;
            if (children.containsKey(hkey.idx)) {
                // Nami.removeLocal posts onDying to the removed agent's own queue.
                return remove(hkey);
            } else return null;
        }
        return null;
    }

    protected final AsyncStream addHierarchyAsync(Agent toCreate, String skey) {
        enable_hierarchy();
        // Here an existing child gives an instant stream holding Result(false, null) rather than
        // false.
        if (children.containsKey(childKey(skey))) return AsyncStream.instantAsync(new Result<>(false, null));
        final String _key = childKey(skey);
        return addToClusterAsync(_key, toCreate)
                .then((ThenOnEventFunction) reply -> {
                    // The reply is a Message wrapping a Result. The key is recorded only on
                    // success.
                    Result result = (Result) ((Message) reply).data;
                    if (result.success) children.put(_key, PRESENT);
                    return result;
                });
    }

    protected final AsyncStream addHierarchyAsync(Agent toCreate) {
        enable_hierarchy();
        String skey;
        do {
            skey = Integer.toString(++count, Key.base);
        } while (children.containsKey(childKey(skey)));
        return addHierarchyAsync(toCreate, skey);
    }

    protected final AsyncStream removeHierarchyAsync(AgentID toRemove) {
        enable_hierarchy();
        if (toRemove.key instanceof StringKey) {
            StringKey hkey = (StringKey) toRemove.key;
            if (children.containsKey(hkey.idx)) {
                return removeFromClusterAsync(toRemove)
                        .then((ThenOnEventFunction) reply -> {
                            Result result = (Result) ((Message) reply).data;
                            // The child leaves the set only after the cluster confirms removal.
                            if (result.success) children.remove(hkey.idx);
                            return result;
                        });
            }
        }
        // Any ID whose key is not a StringKey, or that is not in children, gets an instant failed
        // Result.
        return AsyncStream.instantAsync(new Result<>(false, null));
    }


}
