/*
 * Request body pairing a phone string with a purpose, both set by the constructor.
 */
package com.elraren.classcallparent.model;

public class ParentAuthSendOtpRequest {
    public String phone;
    public String purpose;

    public ParentAuthSendOtpRequest(String phone, String purpose) {
        this.phone = phone;
        this.purpose = purpose;
    }
}
