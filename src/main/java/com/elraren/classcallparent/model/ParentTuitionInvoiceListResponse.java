/*
 * Invoice list response: an ok flag, error and message text, the parent id and one
 * InvoiceSummaryDto per invoice.
 */
package com.elraren.classcallparent.model;

import java.util.ArrayList;
import java.util.List;

public class ParentTuitionInvoiceListResponse {
    public boolean ok;
    public String error;
    public String message;

    public long parent_id;

    /**
     * Empty by default, so a response without an items key gives an empty list, not null.
     */
    public List<InvoiceSummaryDto> items = new ArrayList<>();

    public static class InvoiceSummaryDto {

        /**
         * id and invoice_id are separate keys. Whichever one the JSON omits reads as 0.
         */
        public long id;
        public long invoice_id;

        public int tenant_id;
        public long parent_id;
        public int student_id;

        public String student_name;

        public String invoice_no;
        public String title;

        public String service_start;
        public String service_end;

        public int amount_total;
        public String currency;

        public String invoice_status;

        public String due_at;
        public String paid_at;

        public String created_at;

        public String public_token;
    }
}
