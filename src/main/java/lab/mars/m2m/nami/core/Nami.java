/*
 * Nami holds process-wide static state: a fork/join pool, a wheel timer, a registry of agents and
 * a running flag. init sets all of these, so it must run before any other call, because every
 * field starts null. send hands a message to Phone when its target key is not local; otherwise
 * sendLocal resolves it in the registry, looking up plain keys directly and walking nested agents
 * for hierarchy keys. addLocal enrolls an agent under an AgentID and queues onBirth, while
 * removeLocal queues onDying. start starts Phone and the timer and, once the Phone stream fires,
 * runs onBirth on every registered agent. shutdown waits until the agents are idle, stops the
 * pool, calls onDying on each agent, then stops the timer and Phone.
 */
package lab.mars.m2m.nami.core;

import java.util.LinkedList;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import lab.mars.m2m.nami.core.cluster.Phone;
import lab.mars.m2m.nami.core.cluster.remote.RemoteAddAgentOperation;
import lab.mars.m2m.nami.core.cluster.remote.RemoteRemoveAgentOperation;
import lab.mars.m2m.nami.core.thread.DefaultForkJoinWorkerThreadFactory;
import lab.mars.m2m.nami.core.thread.DefaultUncaughtExceptionHandler;
import lab.mars.m2m.nami.util.registry.ConcurrentHashMapRegistry;
import lab.mars.m2m.nami.util.registry.HierarchyKey;
import lab.mars.m2m.nami.util.registry.Key;
import lab.mars.m2m.nami.util.registry.Registry;
import lab.mars.m2m.nami.util.registry.StringKey;
import lab.mars.util.async.action.ThenOnEventAction;
import lab.mars.util.timer.HashedWheelTimer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton Nami
 */
public class Nami {

    /**
     * Slf4J logger for Nami instance
     */
    public final static Logger log = LoggerFactory.getLogger(Nami.class);

    /**
     * Number of core
     */
    public final static int NCPU = Runtime.getRuntime().availableProcessors();

    /**
     * a timer
     */
    protected static HashedWheelTimer timer;

    /**
     * fork/join pool
     */
    private static ForkJoinPool executor;

    /**
     * registered agents in this phone
     */
    private static Registry<Agent> agents;

    /**
     * Nami is running or not.
     */
    private static AtomicBoolean running;

    /**
     * Built-in {@link RemoteManager} key
     */
    private final static Key managerKey = new StringKey("manager");

    /**
     * Cluster this phone
     */
    public static void cluster(String clusterSetting) {
        Phone.cluster(clusterSetting);
    }

    /**
     * Initialize
     */
    public static void init() {
        // The default pool has one worker per available processor, named threads, the shared
        // uncaught-exception handler and asyncMode true, which gives FIFO order for forked tasks
        // that are never joined.
        init(new ForkJoinPool(NCPU, new DefaultForkJoinWorkerThreadFactory("nami"), DefaultUncaughtExceptionHandler.INSTANCE, true));
    }

    /**
     * Initialize
     */
    public static void init(ForkJoinPool executor) {
        // initialize cluster module
        Phone.init();

        // Each call replaces the timer, the executor, the running flag and the registry, so
        // calling init again drops every agent registered before it.
        timer = new HashedWheelTimer();
        Nami.executor = executor;
        running = new AtomicBoolean(false);

        agents = new ConcurrentHashMapRegistry<>();

        // The manager goes in under the key "manager" through staticAddLocal, which runs no
        // onBirth; start later runs onBirth for it along with the other agents.
        RemoteManager manager = new RemoteManager();
        staticAddLocal(managerKey.toString(), manager);
    }

    /**
     * @return the fork/join pool
     */
    public static ForkJoinPool __executor__() {
        return executor;
    }

    /**
     * Interfaces for client
     */
    public static boolean send(AgentID from, int from_seq, AgentID to, int to_seq, Object data) {
        // The parts are packed into one Message and routed by send(Message).
        return send(new Message()
                .from(from).fromSeq(from_seq)
                .to(to).toSeq(to_seq)
                .data(data));
    }

    // interfaces for child

    public static boolean send(Message m) {
        // For a key on another phone this returns true as soon as Phone has the message, so the
        // result never says whether the remote agent exists; only local delivery can return false.
        if (!Phone.isLocal(m.to.toString())) {
            Phone.send(m.to.toString(), m);
            return true;
        }
        return sendLocal(m);
    }

    public static boolean sendLocal(Message m) {
        Key key = m.to.key;

        // A null result covers both an unknown plain key and a hierarchy path that breaks before
        // its end.
        Agent toAgent = __local_get__(key);

        // if local agent can't be resolved, return false
        if (toAgent == null) {
            if (log.isErrorEnabled()) {
                log.error(m.to + " doesn't exist locally");
            }
            return false;
        }

        toAgent.recv(m);
        // The log line is built only after recv has accepted the message, and a null payload is
        // printed as "null".
        if (log.isInfoEnabled())
            log.info(m.from + " send from " + "【" + m.from + ":" + m.from_seq + ", data=" + (m.data != null ? m.data.getClass().getSimpleName() : "null") + "】" + " to " + "【" + m.to + ":" + m.to_seq + "】");

        return true;
    }

    public static Agent __local_get__(Key key) {
        Agent toAgent;
        // handle hierarchy key
        if (key instanceof HierarchyKey) {
            // generate a key
            LinkedList<Key> path = ((HierarchyKey) key).path();
            // get the last agent in sequence
            toAgent = getLastAgentInHierarchy(path);
        }
        // handle traditional key
        else {
            // A plain key is a single registry lookup, with null returned when the key is absent.
            toAgent = agents.get(key);
        }
        return toAgent;
    }

    static void cycle(Runnable runnable) {
        // The task returned by submit is not kept, so an exception thrown by the runnable stays
        // inside that discarded task.
        executor.submit(runnable);
    }

    /**
     * Adds the agent on this phone, under a key that the registry picks.
     */
    static Boolean addToCluster(AgentID from, int from_seq, Agent toCreate) {
        // from and from_seq are ignored here; the agent is always added on this phone.
        return addLocal(toCreate);
    }

    static Boolean addToCluster(AgentID from, int from_seq, String key, Agent toCreate) {
        // For a key that belongs to another phone, the add goes as a RemoteAddAgentOperation to
        // that phone's manager, and null is returned in place of a Boolean; the outcome comes back
        // later as a message to from and from_seq.
        if (!Phone.isLocal(key)) {
            Phone.send(key, new Message<>()
                    .from(from).fromSeq(from_seq)
                    .to(new AgentID(managerKey))
                    .data(new RemoteAddAgentOperation(key, toCreate)));
            return null;
        }
        return addLocal(key, toCreate);
    }

    static Agent removeFromCluster(AgentID from, int from_seq, AgentID toRemove) {
        // The string form of the AgentID is the key Phone uses to pick the owning phone.
        String key = toRemove.toString();
        if (!Phone.isLocal(key)) {
            Phone.send(key, new Message<>()
                    .from(from).fromSeq(from_seq)
                    .to(new AgentID(managerKey))
                    .data(new RemoteRemoveAgentOperation(toRemove)));
            return null;
        }
        return removeLocal(toRemove);
    }

    public static boolean addLocal(String key, Agent toCreate) {
        Key idx = new StringKey(key);
        // When the registry's put returns false, the agent is neither enrolled nor started.
        if (!agents.put(idx, toCreate))
            return false;

        // The agent gets its AgentID only after the registry has accepted the key, and only then
        // is onBirth queued on it.
        toCreate.enroll(new AgentID(idx));
        // cycle the born event
        toCreate.runAsync(toCreate::onBirth);
        return true;
    }

    public static boolean addLocal(Agent toCreate) {
        // The registry picks the key itself; null means the agent was not added.
        Key idx = agents.add(toCreate);

        if (idx == null)
            return false;

        toCreate.enroll(new AgentID(idx));
        // cycle the born event
        toCreate.runAsync(toCreate::onBirth);
        return true;
    }

    public static Agent removeLocal(AgentID toRemove) {
        Agent removed = null;
        Key key = toRemove.key;
        if (key instanceof HierarchyKey) {
            // agents addressed by a hierarchy key are not removed
            return null;
        } else {
            // onDying is queued only when an entry was really removed, so a missing key returns
            // null and runs no callback.
            removed = agents.remove(toRemove.key);
            if (removed != null) {
                removed.runAsync(removed::onDying);
            }
        }
        return removed;
    }

    /**
     * The path must be non-empty, because pop on an empty LinkedList throws
     * NoSuchElementException. The first key is looked up in the top-level registry, and each next
     * segment under the full key of its parent ("p/c"). Descent stops at the first agent that is
     * not an MAsyncHierarchicalAgent, and that agent is returned even if keys remain.
     */
    private static Agent getLastAgentInHierarchy(LinkedList<Key> path) {
        Agent toAgent = agents.get(path.pop());
        Key hkey;
        while (!path.isEmpty() && toAgent instanceof MAsyncHierarchicalAgent) {
            // The child is looked up with a flat StringKey built from the HierarchyKey's string
            // form, not with the HierarchyKey itself.
            hkey = new StringKey(new HierarchyKey(toAgent.ID().key, path.pop()).toString());
            toAgent = ((MAsyncHierarchicalAgent) toAgent).get(hkey);
        }
        return toAgent;
    }

    // static method about agent manipulation (add/remove)

    public static synchronized void staticAddLocal(String key, Agent toCreate) {
        // Unlike addLocal, these methods run no onBirth and ignore the registry's put result.
        // Being static synchronized, they lock the Nami class only against one another, not
        // against addLocal or removeLocal.
        if (key == null || toCreate == null)
            return;
        Key idx = new StringKey(key);
        agents.put(idx, toCreate);
        toCreate.enroll(new AgentID(idx));
    }

    public static synchronized void staticAddLocal(Agent... toCreate) {
        if (toCreate == null)
            return;
        for (Agent agent : toCreate) {
            Key idx = agents.add(agent);
            if (idx != null)
                agent.enroll(new AgentID(idx));
        }
    }

    public static synchronized void staticRemoveLocal(AgentID... toRemove) {
        if (toRemove == null)
            return;

        for (AgentID agentID : toRemove) {
            // No onDying is run here, unlike removeLocal, and hierarchy keys go straight to the
            // registry.
            agents.remove(agentID.key);
        }
    }

    /**
     * create the overlay network for agents
     */
    public static void start() {
        // The compare-and-set makes a second start without a shutdown in between throw; calling
        // start before init fails with a NullPointerException, because running is still null.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("nami is already running");
        }

        Phone.start();
        timer.start();

        // onBirth is queued only when the Phone stream delivers its event, and it reaches every
        // agent registered at that moment, the manager included.
        Phone.stream().then((ThenOnEventAction) e -> {
            agents.simpleIterate(a -> {
                a.runAsync(a::onBirth);
            });
        }).end();
    }

    /**
     * Shutdown the entire cluster
     */
    public static void shutdown() {
        if (log.isInfoEnabled()) {
            log.info("await all agents to be quiescent...");
        }
        try {
            // The single-element array lets the lambda write the flag, and the callback returns
            // false at the first busy agent it meets.
            boolean[] isIdleNow = new boolean[1];
            do {
                isIdleNow[0] = true;
                agents.simpleIterate(a -> {
                    if (!a.isIdleNow()) {
                        isIdleNow[0] = false;
                        return false;
                    }
                    return true;
                });
                if (isIdleNow[0])
                    break;

                // The check repeats every 2 seconds with no upper limit; an interrupt prints the
                // stack trace and skips straight to the pool shutdown.
                Thread.sleep(2000);
            } while (true);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (log.isInfoEnabled()) {
            log.info("Nami is about to shutdown fork/join pool! ");
        }

        // shutdown stops the pool from taking new tasks, and awaitTermination waits at most 10
        // seconds; its boolean result is ignored, so onDying runs even if tasks are still active.
        executor.shutdown();
        try {
            executor.awaitTermination(10, TimeUnit.SECONDS);
            if (log.isInfoEnabled()) {
                log.info("Fork/join pool has been shutdown!! ");
            }
            // onDying is called directly on this thread, not through runAsync, because the pool
            // has already been shut down.
            agents.simpleIterate(Agent::onDying);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            // The running flag is cleared whether or not the wait was interrupted.
            running.set(false);
        }

        timer.stop();
        Phone.shutdown();
    }
}
