package com.galvano.platform.billing.tstoreutil.pdu;

/**
 * The T store plugin's command methods.
 */
public enum Command {
    request_product_info, request_purchase_history, change_product_properties, check_purchasability;

    /**
     * The method sent is the constant's name, so renaming a constant changes the command.
     */
    public String method() {
        return name();
    }
}
