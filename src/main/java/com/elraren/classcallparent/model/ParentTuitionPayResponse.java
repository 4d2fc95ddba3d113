/*
 * Pay result with ok, error and message text, payment details, a nested bill result, and flags for
 * already paid and card registration needed.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionPayResponse {
    public boolean ok;
    public String error;
    public String message;

    public long invoice_id;
    public boolean already_paid;

    public long payment_id;
    public String payment_no;
    public int amount;
    public String paid_at;

    public BillResult bill_result;

    public static class BillResult {
        public boolean mock;
        public String mode;
        public String provider_payment_id;
    }

    /**
     * Primitive boolean, so a missing key reads as false.
     */
    public boolean need_card_registration;
}
