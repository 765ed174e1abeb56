// AndroidAsync 2.2.1's SelectorWrapper (com.koushikdutta.async:androidasync, Apache License 2.0, by
// Koushik Dutta), patched; the build compiles it over the library's class. The change: wakeupOnce() also
// sets wakeupPending, and select() then only polls. AsyncServer's loop calls selectNow(), which clears a
// wakeup, between its last look at the queue and select(); a runnable that another thread posted in that gap
// (Ion's DNS result, say) otherwise waited for the next timed item, the request's 30 s timeout.
package com.koushikdutta.async;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Created by koush on 2/13/14.
 */
public class SelectorWrapper {
    private Selector selector;
    boolean isWaking;
    Semaphore semaphore = new Semaphore(0);
    final AtomicBoolean wakeupPending = new AtomicBoolean();
    public Selector getSelector() {
        return selector;
    }

    public SelectorWrapper(Selector selector) {
        this.selector = selector;
    }

    public int selectNow() throws IOException {
        return selector.selectNow();
    }

    public void select() throws IOException {
        select(0);
    }

    public void select(long timeout) throws IOException {
        try {
            semaphore.drainPermits();
            if (wakeupPending.getAndSet(false))
                selector.selectNow();
            else
                selector.select(timeout);
        }
        finally {
            semaphore.release(Integer.MAX_VALUE);
        }
    }

    public Set<SelectionKey> keys() {
        return selector.keys();
    }

    public Set<SelectionKey> selectedKeys() {
        return selector.selectedKeys();
    }

    public void close() throws IOException {
        selector.close();
    }

    public boolean isOpen() {
        return selector.isOpen();
    }

    public void wakeupOnce() {
        // see if it is selecting, ie, can't acquire a permit
        boolean selecting = !semaphore.tryAcquire();
        wakeupPending.set(true);
        selector.wakeup();
        // if it was selecting, then the wakeup definitely worked.
        if (selecting)
            return;

        // now, we NEED to wait for the select to start to forcibly wake it.
        synchronized (this) {
            // check if another thread is already waiting
            if (isWaking) {
//                System.out.println("race wakeup already progressing");
                return;
            }
            isWaking = true;
        }

        try {
//            System.out.println("performing race wakup");
            // try to wake up 10 times
            for (int i = 0; i < 100; i++) {
                try {
                    if (semaphore.tryAcquire(10, TimeUnit.MILLISECONDS)) {
//                        System.out.println("race wakeup success");
                        return;
                    }
                }
                catch (InterruptedException e) {
                }
                selector.wakeup();
            }
        }
        finally {
            synchronized (this) {
                isWaking = false;
            }
        }
    }
}
