/*
 * Behavior-log action codes; the one constant, VAR_2, stores "2", read through getValue.
 */
package kd.eafc.common.constant.fm;

/**
 * 行为日志常量
 */
public interface FpyBehaviorLogConstant {

    /**
     * 行为
     */
    enum Behavior {
        /**
         * 人工复核
         */
        VAR_2("2");

        private final String value;

        Behavior(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
