/*
 * Map key that compares and hashes up to three Class values, the third being optional.
 */
package app.util;

import androidx.annotation.NonNull;

/**
 * A lookup key class for use in maps, made of two or three classes.
 */
public class MultiClassKey {
        public Class<?> first;
        public Class<?> second;
        public Class<?> third;

        public MultiClassKey(Class<?> first, Class<?> second, Class<?> third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }

        /**
         * Leaves all fields null; first and second must be set before equals or hashCode, which
         * dereference them, while third may stay null.
         */
        public MultiClassKey() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || MultiClassKey.class != o.getClass()) {
                return false;
            }

            final MultiClassKey that = (MultiClassKey) o;

            return first.equals(that.first)
                    && second.equals(that.second)
                    && java.util.Objects.equals(third, that.third);
        }

        @Override
        public int hashCode() {
            // Computes ((h1 * 31) + h2) * 31 + h3, with h3 = 0 for a null third; e.g. hashes 1, 2
            // and 3 give (31 + 2) * 31 + 3 = 1026.
            int result = first.hashCode();
            result *= 31;
            result = 31 * (result + second.hashCode());
            result = result + (third != null ? third.hashCode() : 0);
            return result;
        }

        @NonNull
        @Override
        public String toString() {
            return "MultiClassKey{" + "first=" + first + ", second=" + second + '}';
        }
    }
