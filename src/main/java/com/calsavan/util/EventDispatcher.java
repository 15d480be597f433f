/*
 * A fixed pool of daemon threads drains one shared FIFO queue of Runnables. put appends under the
 * dispatcher's monitor and wakes a waiting thread. Each executor loops on take, runs the task
 * outside the lock and prints any throwable, so a failing task does not end the thread. shutdown
 * interrupts the executors. listIterator exposes the live queue, so callers hold the dispatcher's
 * monitor while using it, as EventHost does.
 */
package com.calsavan.util;

import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Provides thread-safe event notifications to EventListeners.  If an
 * exception is thrown while the event is firing, then it is logged.
 */
public class EventDispatcher {
  private LinkedList queue;
  private final ThreadGroup threadGroup;
  Thread[] executors;
  private final String name;

  public EventDispatcher(int numberOfThreads, String name) {
    this.queue = new LinkedList();
    this.name = name;
    threadGroup = new ThreadGroup("Daemons: EventDispatcher executors for " + name);
    startup(numberOfThreads);
  }

  void startup(int numberOfThreads) {
    if (executors == null) {
      executors = new Thread[numberOfThreads];
      for (int i = 0; i < executors.length; i++) {
        executors[i] = newExecutor(name + " executor " + i);
        executors[i].start();
      }
    }
  }

  void shutdown() {
    if (executors != null) {
      for (int i = 0; i < executors.length; i++) {
        executors[i].interrupt();
      }
      executors = null;
    }
  }

  synchronized void put(Runnable target) {
    queue.add(target);
    notify();
  }

  private synchronized Runnable take() throws InterruptedException {
    while (queue.isEmpty()) {
      wait();
    }
    Runnable target = (Runnable)queue.removeFirst();
    // Passes the wake-up on, since another waiting executor may still have queued work to pick up.
    notify();
    return target;
  }

  synchronized ListIterator listIterator() {
    return queue.listIterator();
  }

  private Thread newExecutor(String name) {
    Runnable executor = new Runnable() {
      public void run() {
        for (;;) {
          Runnable target = null;
          try {
            // An interrupt during a wait ends the loop. An interrupt that arrives while a task
            // runs is only noticed when take next has to wait.
            target = take();
          } catch (InterruptedException e) {
            // EventDispatcher is shut down, finish the run() method
            break;
          }
          try {
            target.run();
          } catch (Throwable all) {
            System.err.println(Thread.currentThread().getName() +
                               " caught a throwable:");
            all.printStackTrace();
          }
        }
      }
    };
    Thread executorThread = new Thread(threadGroup, executor, "Daemon: " + name);
    // Daemon threads do not keep the JVM running once other threads finish.
    executorThread.setDaemon(true);
    return executorThread;
  }

}
