package com.galvano.platform.billing;

import com.galvano.platform.GalvanoConfig;

/**
 * The bill server's URLs, on GalvanoConfig's billing server as it is when billing is first used
 * (after the server info arrived).
 */
public class GalvanoIabAPI {
    /**
     * Static finals are computed once, when this class is first loaded, so a billing server set
     * after that is not seen by these URLs.
     */
    public static final String GALVANO_BILL_MARKETINFO_API = GalvanoConfig.getBillingServer() + "/marketinfo";
    public static final String GALVANO_BILL_TOKEN_API = GalvanoConfig.getBillingServer() + "/payment/token";
    public static final String GALVANO_BILL_RECEIPT_API = GalvanoConfig.getBillingServer() + "/receipt";
    public static final String GALVANO_BILL_RESTORE_API = GalvanoConfig.getBillingServer() + "/payment/restore";
}
