/*
 * Requests one invoice's details by notification, invoice and delivery id.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionInvoiceViewRequest {
    public long notification_id;
    public long invoice_id;
    public long delivery_id;
}
