// The project's own SelectorWrapper for AndroidAsync 2.2.1 (under Ion), with just the members that the library calls; the build
// compiles it over the library's class so that a wakeup that AsyncServer's selectNow() used up still ends its next select().
package com.koushikdutta.async;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class SelectorWrapper {
    private static final String TAG = SelectorWrapper.class.getSimpleName();

    private final Selector mSelector;
    private final AtomicBoolean mWakeupPending = new AtomicBoolean();

    public SelectorWrapper(Selector selector) {
        mSelector = selector;
    }

    public Selector getSelector() {
        return mSelector;
    }

    public int selectNow() throws IOException {
        return mSelector.selectNow();
    }

    public void select() throws IOException {
        select(0);
    }

    // Polls instead of waiting when wakeupOnce() ran since the last select: its Selector.wakeup() may have been
    // used up by a selectNow() in between.
    public void select(long timeout) throws IOException {
        if (mWakeupPending.getAndSet(false)) {
            mSelector.selectNow();
        } else {
            mSelector.select(timeout);
        }
    }

    public Set<SelectionKey> keys() {
        return mSelector.keys();
    }

    public Set<SelectionKey> selectedKeys() {
        return mSelector.selectedKeys();
    }

    public void close() throws IOException {
        mSelector.close();
    }

    public boolean isOpen() {
        return mSelector.isOpen();
    }

    public void wakeupOnce() {
        mWakeupPending.set(true);
        mSelector.wakeup();
    }
}
