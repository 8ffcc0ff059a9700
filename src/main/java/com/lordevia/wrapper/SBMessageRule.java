package com.lordevia.wrapper;

/**
 * A message's delivery rule as the database stores it: type "1" caps the vouchers a device gets,
 * type "4" is a counter "count,limit".
 */
public class SBMessageRule {
    private String rule_type;
    private String value;

    public String getRule_type() {
        return rule_type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
