package androidx.work;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for WorkManager's Data: a worker's input values by key.
 */
public final class Data {
    private final Map<String, Object> mValues;

    private Data(Map<String, Object> values) {
        mValues = values;
    }

    public String getString(String key) {
        Object value = mValues.get(key);
        return value instanceof String ? (String) value : null;
    }

    public int getInt(String key, int defaultValue) {
        Object value = mValues.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public static final class Builder {
        private final Map<String, Object> mValues = new HashMap<>();

        public Builder putString(String key, String value) {
            mValues.put(key, value);
            return this;
        }

        public Builder putInt(String key, int value) {
            mValues.put(key, value);
            return this;
        }

        /**
         * WorkManager rejects data whose serialized size passes its limit; this build makes no
         * size check.
         */
        public Data build() {
            return new Data(new HashMap<>(mValues));
        }
    }
}
