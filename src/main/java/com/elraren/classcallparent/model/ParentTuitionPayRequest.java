/*
 * Pay body carrying only the invoice id, which the constructor sets.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionPayRequest {
    public long invoice_id;

    public ParentTuitionPayRequest(long invoice_id) {
        this.invoice_id = invoice_id;
    }
}
