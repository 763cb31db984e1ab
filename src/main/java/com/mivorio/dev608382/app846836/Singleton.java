/*
 * Holder idiom: Holder's class initialization creates the one instance, and the private
 * constructor stops outside construction.
 */
package com.mivorio.dev608382.app846836;

public final class Singleton {
    static final class Holder {
        public static final Singleton instance;

        static {
            instance = new Singleton();
        }
    }

    private Singleton() {
    }
}
