/*
 * Returns ids from a process-wide atomic counter, 1, 2, 3 and so on, each handed out once even
 * when several threads ask at the same time.
 */
package com.elvezo.oldiesmusicringtonesoffline;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out increasing ids, such as PendingIntent request codes that must not repeat.
 */
public final class IdGenerator {

  private static final AtomicInteger sLastId = new AtomicInteger();

  private IdGenerator() {
  }

  public static int nextId() {
    return sLastId.incrementAndGet();
  }
}
