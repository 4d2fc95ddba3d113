/*
 * Completes card registration. The constructor sets the billing key, and the card details and
 * provider keys start null, so under Gson defaults they are omitted unless set.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionRegisterCompleteRequest {
    public String billing_key;
    public String card_holder_name;
    public String card_company;
    public String card_number_masked;
    public String card_exp_month;
    public String card_exp_year;

    public String provider_customer_key;
    public String provider_method_key;

    public ParentTuitionRegisterCompleteRequest(String billing_key) {
        this.billing_key = billing_key;
    }
}
