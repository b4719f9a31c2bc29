/*
 * Holds its work in l as an a_2 task, whose b and a hand a result or error to this future's A or
 * B. E first adapts a Runnable to return the given result. Both run and m clear l, so a second run
 * does nothing and x falls back to the parent's text.
 */
package com.google.common.util.concurrent;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.RunnableFuture;

/**
 * 将 Callable 包装为可运行的 Future。
 */
class x_2 extends i_2.a_2 implements RunnableFuture {
    /**
     * Each method reads this into a local once, so the null check and the call use the same task
     * even if another thread clears the field in between.
     */
    private volatile q_2 l;

    x_2(Callable callable) {
        this.l = new a_2(callable);
    }

    static x_2 E(Runnable runnable, Object result) {
        return new x_2(Executors.callable(runnable, result));
    }

    static x_2 F(Callable callable) {
        return new x_2(callable);
    }

    @Override
    protected void m() {
        super.m();
        if (D()) {
            q_2 localTask = l;
            if (localTask != null) {
                localTask.c();
            }
        }
        l = null;
    }

    @Override
    public void run() {
        q_2 localTask = l;
        if (localTask != null) {
            localTask.run();
        }
        l = null;
    }

    @Override
    protected String x() {
        q_2 localTask = l;
        if (localTask != null) {
            return ("task=[" + localTask + "]");
        }
        return super.x();
    }

    private final class a_2 extends q_2 {
        private final Callable g;

        a_2(Callable callable) {
            this.g = (Callable) com.google.common.base.m_2.n(callable);
        }

        @Override
        void a(Throwable error) {
            x_2.this.B(error);
        }

        @Override
        void b(Object result) {
            x_2.this.A(result);
        }

        @Override
        final boolean d() {
            return x_2.this.isDone();
        }

        @Override
        Object e() {
            try {
                return g.call();
            } catch (Throwable thrown) {
                // Checked throwables pass through unwrapped, because the cast to T is unchecked
                // after erasure; the RuntimeException return type only lets this line be written
                // as a throw.
                throw sneakyThrow(thrown);
            }
        }

        @Override
        String f() {
            return g.toString();
        }

        // 不包装地重新抛出受检异常
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
