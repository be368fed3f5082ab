package dsl;

/**
 * How long a command waits: immediately, or within a timeout.
 * A null or non-positive timeout means "immediate".
 */
sealed interface WaitPolicy permits WaitPolicy.Immediate, WaitPolicy.Within {

    /**
     * One shared companion; parse is the way to turn an optional timeout into a policy.
     */
    Companion COMPANION = Companion.INSTANCE;

    final class Immediate implements WaitPolicy {
        public static final Immediate INSTANCE = new Immediate();

        private Immediate() {
        }

        @Override
        public String toString() {
            return "Immediate";
        }

        @Override
        public int hashCode() {
            // Constant hash, because every Immediate equals every other Immediate.
            return -1949714565;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Immediate)) {
                return false;
            }
            // Any Immediate is equal to any other, which matches the constant hash above.
            return true;
        }
    }

    final class Within implements WaitPolicy {
        private final long timeoutMs;

        /**
         * The constructor accepts any value, zero and negatives included; only parse filters
         * those out.
         */
        public Within(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public final long getTimeoutMs() {
            return timeoutMs;
        }

        @Override
        public String toString() {
            return "Within(timeoutMs=" + timeoutMs + ")";
        }

        @Override
        public int hashCode() {
            return Long.hashCode(timeoutMs);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Within other)) {
                return false;
            }
            // Equality rests on the timeout alone, matching the hash.
            if (timeoutMs != other.timeoutMs) {
                return false;
            }
            return true;
        }
    }

    final class Companion {
        static final Companion INSTANCE = new Companion();

        private Companion() {
        }

        public final WaitPolicy parse(Long timeoutOrNullMs) {
            // A null, 0 or -5 timeout gives Immediate; 5000 gives Within(5000).
            return timeoutOrNullMs != null && timeoutOrNullMs > 0L ? (WaitPolicy) new Within(timeoutOrNullMs) : (WaitPolicy) Immediate.INSTANCE;
        }
    }
}
