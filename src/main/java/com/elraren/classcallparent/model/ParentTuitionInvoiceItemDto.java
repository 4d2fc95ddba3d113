/*
 * One invoice line with quantity, unit price and amount, all held as ints.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionInvoiceItemDto {
    public String student_name;
    public String item_type;
    public String item_name;
    public int qty;
    public int unit_price;
    public int amount;
}
