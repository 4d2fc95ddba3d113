/*
 * Payment method status for one parent and tenant: whether a method exists, whether auto charge is
 * on, and the stored card details in MethodDto.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionPaymentMethodStatusResponse {
    public boolean ok;
    public String error;
    public String message;

    public int tenant_id;
    public long parent_id;

    public boolean has_payment_method;
    public boolean auto_charge_enabled;

    /**
     * Stays null when the JSON has no method object, whatever has_payment_method says.
     */
    public MethodDto method;

    public static class MethodDto {
        public long id;
        public String provider;
        public String method_type;
        public String status;
        public String card_label;

        public String card_holder_name;
        public String card_company;
        public String card_number_masked;
        public String card_exp_month;
        public String card_exp_year;

        public String issued_at;
        /**
         * is_default is an int flag rather than a boolean.
         */
        public int is_default;
    }
}
