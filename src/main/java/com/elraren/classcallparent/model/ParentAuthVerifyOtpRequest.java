package com.elraren.classcallparent.model;

public class ParentAuthVerifyOtpRequest {
    public String phone;
    public String code;
    public String purpose;

    /**
     * All values are stored as given; the constructor does not check them.
     */
    public ParentAuthVerifyOtpRequest(String phone, String code, String purpose) {
        this.phone = phone;
        this.code = code;
        this.purpose = purpose;
    }
}
