/*
 * Mutable holder of one decoded T store plugin answer; result and its product list start non-null
 * and empty.
 */
package com.galvano.platform.billing.tstoreutil.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer of the T store plugin.
 */
public class Response {

    public String identifier;

    public Result result = new Result();

    public static class Result {
        public String code;
        public String message;
        public String txid;
        public String receipt;
        public List<Product> product = new ArrayList<Product>();
    }

    public static class Product {
        public String id;
        public String name;
        public String kind;
        public String type;
        /**
         * Whole numbers, set to 0 by ConverterFactory when absent.
         */
        public int price;
        public int validity;
    }
}
