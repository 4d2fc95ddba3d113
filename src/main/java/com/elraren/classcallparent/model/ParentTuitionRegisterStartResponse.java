/*
 * Reply to the start of card registration, holding the mode, a customer key, customer contact
 * details, and PortOne store and channel keys.
 */
package com.elraren.classcallparent.model;

public class ParentTuitionRegisterStartResponse {
    public boolean ok;
    public String error;
    public String message;

    public String mode;

    public String provider_customer_key;

    public String customer_name;
    public String customer_email;
    public String customer_phone;

    /**
     * Null if the JSON has no portone object.
     */
    public PortOne portone;

    public static class PortOne {
        public String store_id;
        public String channel_key;
    }
}
