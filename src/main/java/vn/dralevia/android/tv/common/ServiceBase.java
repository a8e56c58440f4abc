package vn.dralevia.android.tv.common;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Base of the services that work through their start intents one at a time on a worker thread.
 * Each onStartCommand queues a Command on the worker the subclass hands out; the worker runs the
 * commands in order and stops the service once its queue is drained.
 */
public abstract class ServiceBase extends Service {

	/**
	 * Returns the worker that takes the next command. Subclasses keep one worker and hand out a
	 * new, started one only when the last one has finished.
	 */
	protected abstract Worker getWorker();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Worker worker = getWorker();
		worker.enqueue(this, new Command(intent, startId));
		// Not restarted with a null intent: the workers read the action of every intent.
		return START_NOT_STICKY;
	}

	/**
	 * One start request: the intent given to onStartCommand and its start id.
	 */
	public static final class Command {
		public final Intent intent;
		public final int startId;

		public Command(Intent intent, int startId) {
			this.intent = intent;
			this.startId = startId;
		}
	}

	/**
	 * Thread that runs the queued commands. The queue is guarded by this worker's monitor, which
	 * is notified whenever a command is added.
	 */
	public static class Worker extends Thread {
		protected Service service;
		protected Context context;
		protected final Queue<Command> queue = new LinkedList<Command>();
		protected volatile boolean stopped = false;
		private volatile boolean finished = false;

		public Worker(Service service) {
			this.service = service;
			Context appContext = service.getApplicationContext();
			this.context = appContext != null ? appContext : service;
		}

		/**
		 * True once the worker has stopped its service or its thread has ended; such a worker
		 * takes no more commands.
		 */
		public boolean isFinished() {
			return finished || stopped;
		}

		/**
		 * Adds a command and wakes the worker. The service is the one the command came to, so
		 * tryStop stops the service instance that holds the start id.
		 */
		final void enqueue(Service service, Command command) {
			synchronized (this) {
				this.service = service;
				queue.add(command);
				notifyAll();
			}
		}

		/**
		 * Handles one start intent on this thread. By default it hands the intent to doWork.
		 */
		protected void handleIntent(Intent intent) {
			doWork(intent);
		}

		protected void doWork(Intent intent) {
		}

		/**
		 * Called when the queue is empty after the given command, the last one handled. Stops the
		 * service if no newer start is pending and returns true when it did.
		 */
		protected boolean tryStop(Command command) {
			synchronized (this) {
				if (!queue.isEmpty() || command == null) {
					return false;
				}
				if (service.stopSelfResult(command.startId)) {
					stopped = true;
					return true;
				}
			}
			return false;
		}

		@Override
		public void run() {
			Command last = null;
			try {
				while (!stopped) {
					Command command;
					synchronized (this) {
						command = queue.poll();
					}
					if (command != null) {
						last = command;
						try {
							handleIntent(command.intent);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						continue;
					}
					if (last != null && tryStop(last)) {
						break;
					}
					// Nothing handled yet, or a newer start has not been queued yet: wait for it.
					synchronized (this) {
						if (queue.isEmpty() && !stopped) {
							try {
								wait(250L);
							} catch (InterruptedException ignored) {
							}
						}
					}
				}
			} finally {
				finished = true;
			}
		}
	}

	/**
	 * Worker under the name some services extend; it works as Worker does.
	 */
	public static class WorkerThread extends Worker {
		public WorkerThread(Service service) {
			super(service);
		}
	}
}
