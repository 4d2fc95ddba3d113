/*
 * Invoice detail response holding the notification, invoice and delivery ids, a pay URL, the
 * invoice header and its line items.
 */
package com.elraren.classcallparent.model;

import java.util.ArrayList;
import java.util.List;

public class ParentTuitionInvoiceViewResponse {
    public boolean ok;
    public String message;

    public long invoice_id;
    public long notification_id;
    public long delivery_id;

    public String pay_url;

    /**
     * invoice stays null if absent, while items starts empty. InvoiceDto repeats the id and
     * invoice_id pair found in the list summary.
     */
    public InvoiceDto invoice;
    public List<ParentTuitionInvoiceItemDto> items = new ArrayList<>();

    public static class InvoiceDto {
        public long id;
        public long invoice_id;

        public long parent_id;
        public String parent_name;
        public String parent_phone;

        public String invoice_no;
        public String title;

        public String service_start;
        public String service_end;

        public int amount_total;

        public String invoice_status;
        public String due_at;
    }
}
