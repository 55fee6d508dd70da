package lab.mars.m2m.nami.core;

import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.jctools.queues.QueueFactory;

/**
 * Readers run concurrently up to parallelism, and a writer runs with nothing else. Only the thread
 * holding decider dispatches from the mailbox, in queue order.
 */
public class ReadWriteLockAgent extends Agent {

	/**
	 * message queue
	 */
	private final Queue<Message> mailbox;
	
	/**
	 * the number of parallel dispatcher
	 */
	private int parallelism = Nami.NCPU;

	/**
	 * atomic counter representing the number of agents currently processing
	 * messages
	 */
	private AtomicInteger runningCount;

	/**
	 * atomic boolean to confirm the exclusive operation of the decider
	 */
	private AtomicBoolean decider;

	/**
	 * whether a writer is currently running
	 */
	private volatile boolean writer;

	public ReadWriteLockAgent() {
		super();
		this.runningCount = new AtomicInteger(0);
		this.decider = new AtomicBoolean(false);
		this.writer = false;
		this.mailbox = QueueFactory.newUnboundedMpsc();
	}

	@SuppressWarnings("unchecked")
	@Override
	public void recv(Message msg) {
		// encapsulate write task to rwoperation;
		if (!(msg.data instanceof RWOperation)) {
			// Untagged data is wrapped in place as a writer, so the caller's message is changed.
			msg.data = new RWOperation<Object>(RWOperation.operation.Writer, msg.data);
		}
		// offer event to mailbox
		mailbox.offer(msg);

		// try to dispatch queued messages
		decide();
	}

	/**
	 * to decide and notify acquirer
	 */
	private void decide() {
		// only one caller at a time may act as the decider
		if (decider.compareAndSet(false, true)) {
			Message msg = checkPeekMsgNotNull();
			while (msg != null) {
				RWOperation rwop = (RWOperation) msg.data;
				switch (rwop.op) {
				case Reader:
					msg = readerLock();
					break;
				case Writer:
					msg = writerLock();
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Determine the presence of peek : se normal return msg else return null
	 * 
	 * @return null or the first msg in the msg queue
	 */
	private Message checkPeekMsgNotNull() {
		// The decider is released before giving up on an empty queue. The emptiness recheck
		// catches a message offered in between, whose sender may have failed the CAS while this
		// thread still held decider. Without it, that message would sit until the next recv.
		while (mailbox.isEmpty()) {
			decider.set(false);
			if (mailbox.isEmpty())
				return null;
			if (!decider.compareAndSet(false, true))
				return null;
		}
		return mailbox.peek();
	}

	/**
	 * Yielding execution rules 1. There is no decider in this moment 2.
	 * Condition is satisfied
	 *
	 */
	private boolean decider_release_condition_satisfied(Supplier<Boolean> condition) {
		// This is the same release-then-recheck pattern, but for a blocking condition. It returns
		// true when the caller must stop dispatching.
		while (condition.get()) {
			decider.set(false);
			// enter this loop if condition is satisfied while decider is
			// working;
			if (condition.get())
				return true;
			// double check , if there is a decider , exit;
			if (!decider.compareAndSet(false, true)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * reader decide to enter or exit until decide invoke again
	 * 
	 * @return null for giving up
	 */
	private Message readerLock() {
		// 如果存在writer , 就放弃一切（打破原则）
		if (decider_release_condition_satisfied(() -> writer))
			return null;

		// Incrementing first reserves a slot. For example, with parallelism 8 and 8 readers
		// running, the count becomes 9 and the reservation is undone.
		if (runningCount.incrementAndGet() <= parallelism) {
			Message _msg = mailbox.poll();
			if (_msg == null) {
				runningCount.decrementAndGet();
			} else {
				Nami.cycle(() -> {
					processMessage(_msg);
				});
			}
			return checkPeekMsgNotNull();
		} else {
			decider.set(false);
			// When the count stays at or above parallelism, a finishing reader will call decide,
			// so this thread can leave.
			if (runningCount.decrementAndGet() >= parallelism)
				return null;

			if (!decider.compareAndSet(false, true))
				return null;

			return checkPeekMsgNotNull();
		}
	}

	/**
	 * writer decides whether entering is okay; gives up if any reader or
	 * writer is running
	 * 
	 * @return null
	 */
	private Message writerLock() {
		// 如果存在其余writer or reader --> 放弃
		if (decider_release_condition_satisfied(() -> runningCount.get() > 0))
			return null;

		// enter the queue
		runningCount.incrementAndGet();

		// Once a writer is submitted, decider is released and dispatch stops. The writer's own
		// processMessage calls decide to resume.
		Message _msg = mailbox.poll();

		if (_msg == null) {
			runningCount.decrementAndGet();
		} else {
			writer = true;
			Nami.cycle(() -> {
				processMessage(_msg);
			});
		}

		decider.set(false);
		return null;
	}

	@SuppressWarnings("unchecked")
	public void processMessage(Message msg) {
		RWOperation rwop = (RWOperation) msg.data;
		// rerecognize msg.data . if rwop type is writer
		boolean isWriter = (rwop.op == RWOperation.operation.Writer);
		// executing writer and reader operation;
		try {
			// A Runnable is only run directly for writers. Readers always go through listen.
			if (isWriter && rwop.data instanceof Runnable)
				((Runnable) rwop.data).run();
			else
				listen(msg);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// running count cannot be zero until runningcount has been added by 1;
		if (isWriter)
			writer = false;

		runningCount.decrementAndGet();
		decide();
	}
}
