package com.kk.kkpicbook.library.network;

import a.a.a.b.a_2;
import a.a.l_2;
import a.a.m.b_2;
import a.a.r;

public class RxTransformers {
    /**
     * Each call returns a new transformer. schedule chains c and then a on the upstream, in that
     * order.
     */
    public static <T> r<T, T> applySchedulers() {
        return new r<T, T>() {

            @Override
            public org.c.b_2 b(l_2<T> upstream) {
                return schedule(upstream);
            }

            public l_2<T> schedule(l_2<T> upstream) {
                l_2<T> observable = upstream
                        .c(b_2.b())
                        .a(a_2.a());
                return observable;
            }
        };
    }

}
