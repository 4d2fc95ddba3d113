/*
 * Reply to a tuition notification open, giving the invoice id, a pay URL and the delivery id.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionNotificationOpenResponse {

    public boolean ok;
    public String message;

    public long invoice_id;

    public String pay_url;

    public long delivery_id;
}
